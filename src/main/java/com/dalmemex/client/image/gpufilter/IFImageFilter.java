package com.dalmemex.client.image.gpufilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * Base of the Instagram-style filters: one fragment shader over the picture
 * (inputImageTexture) and the lookup drawables given by addInputTexture, bound in call order to
 * the samplers inputImageTexture2, inputImageTexture3 and on.
 */
public class IFImageFilter extends GPUImageFilter {
    /** Texture unit of the first extra texture; unit 0 carries the picture. */
    private static final int FIRST_UNIT = 3;

    private final Context context;
    private final List<Integer> textureResIds = new ArrayList<Integer>();
    private int[] textureIds = new int[0];
    private int[] samplerLocations = new int[0];

    public IFImageFilter(Context context, String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
        this.context = context;
    }

    /** Adds the drawable as the next lookup texture; call before the filter is initialised. */
    public void addInputTexture(int resId) {
        textureResIds.add(resId);
    }

    @Override
    public void onInit() {
        super.onInit();
        int count = textureResIds.size();
        textureIds = new int[count];
        samplerLocations = new int[count];
        for (int i = 0; i < count; i++) {
            samplerLocations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), textureResIds.get(i));
            // loadTexture recycles the bitmap once it is uploaded.
            textureIds[i] = bitmap == null ? OpenGlUtils.NO_TEXTURE : OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, true);
        }
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        for (int i = 0; i < textureIds.length; i++) {
            if (textureIds[i] != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FIRST_UNIT + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                GLES20.glUniform1i(samplerLocations[i], FIRST_UNIT + i);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
        textureIds = new int[0];
    }
}
