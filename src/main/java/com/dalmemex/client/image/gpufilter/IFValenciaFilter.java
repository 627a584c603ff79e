package com.dalmemex.client.image.gpufilter;

import android.content.Context;

import com.dalmemex.R;

public class IFValenciaFilter extends IFImageFilter {

    public IFValenciaFilter(Context context) {
        // The Valencia pass applies a curve map, then a 30% gradient looked up by luma.
        super(context,
                "\n precision lowp float;\n \n varying highp vec2 textureCoordinate;\n \n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2; //valencia_map\n uniform sampler2D inputImageTexture3; //valencia_gradient_map\n \n const vec3 luma = vec3(.3, .59, .11);\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     vec2 lookup;\n     lookup.y = 0.5;\n     \n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture2, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture2, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture2, lookup).b;\n     \n     lookup.x = dot(texel, luma);\n     texel = mix(texel, texture2D(inputImageTexture3, lookup).rgb, 0.3);\n     \n     gl_FragColor = vec4(texel, 1.0);\n }\n"
        );
        addValenciaTextures();
    }

    /**
     * Same order as the samplers inputImageTexture2 onwards in the shader's comments.
     */
    private void addValenciaTextures() {
        addInputTexture(
                R.drawable.valencia_map
        );

        addInputTexture(
                R.drawable.valencia_gradient_map
        );
    }

}
