package com.dalmemex.client.image.gpufilter;

import android.content.Context;

import com.dalmemex.R;

public class IFToasterFilter extends IFImageFilter {

    public IFToasterFilter(Context context) {
        // The Toaster pass applies a 20% mix with the metal texture, a curve map, then a colour shift
        // map.
        super(context,
                "\n precision lowp float;\n \n varying highp vec2 textureCoordinate;\n \n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2; //toaster_metal\n uniform sampler2D inputImageTexture3; //toaster_curves\n uniform sampler2D inputImageTexture4; //toaster_color_shift\n \n const vec3 luma = vec3(.3, .59, .11);\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     vec2 lookup;\n     lookup.y = 0.5;\n     \n     texel = mix(texel, texture2D(inputImageTexture2, textureCoordinate).rgb, 0.2);\n     \n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture3, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture3, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture3, lookup).b;\n     \n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture4, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture4, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture4, lookup).b;\n     \n     gl_FragColor = vec4(texel, 1.0);\n }\n"
        );
        addToasterTextures();
    }

    /**
     * Same order as the samplers inputImageTexture2 onwards in the shader's comments.
     */
    private void addToasterTextures() {
        addInputTexture(
                R.drawable.toaster_metal
        );

        addInputTexture(
                R.drawable.toaster_curves
        );

        addInputTexture(
                R.drawable.toaster_color_shift
        );
    }

}
