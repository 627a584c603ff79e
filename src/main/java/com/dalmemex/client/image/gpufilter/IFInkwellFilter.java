package com.dalmemex.client.image.gpufilter;

import android.content.Context;

import com.dalmemex.R;

public class IFInkwellFilter extends IFImageFilter {

    public IFInkwellFilter(Context context) {
        // The Inkwell pass applies the luma of the texel looked up in a grey ramp.
        super(context,
                "\n precision lowp float;\n \n varying highp vec2 textureCoordinate;\n \n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2; //inkwell_map\n \n const vec3 luma = vec3(.3, .59, .11);\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     vec2 lookup;\n     lookup.y = 0.5;\n     \n     lookup.x = dot(texel, luma);\n     texel = texture2D(inputImageTexture2, lookup).rgb;\n     gl_FragColor = vec4(texel, 1.0);\n }\n"
        );
        addInkwellTextures();
    }

    /**
     * Same order as the samplers inputImageTexture2 onwards in the shader's comments.
     */
    private void addInkwellTextures() {
        addInputTexture(
                R.drawable.inkwell_map
        );
    }

}
