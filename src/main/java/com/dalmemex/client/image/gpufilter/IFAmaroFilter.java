package com.dalmemex.client.image.gpufilter;

import android.content.Context;

import com.dalmemex.R;

public class IFAmaroFilter extends IFImageFilter {

    public IFAmaroFilter(Context context) {
        // The Amaro pass applies an overlay blend with the blowout texture at the same position, then
        // a curve map.
        super(context,
                "\n precision lowp float;\n \n varying highp vec2 textureCoordinate;\n \n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2; //amaro_blowout\n uniform sampler2D inputImageTexture3; //amaro_map\n \n const vec3 luma = vec3(.3, .59, .11);\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     vec2 lookup;\n     lookup.y = 0.5;\n     \n     vec3 blowout = texture2D(inputImageTexture2, textureCoordinate).rgb;\n     texel = mix(2.0 * texel * blowout, 1.0 - 2.0 * (1.0 - texel) * (1.0 - blowout), step(0.5, texel));\n     \n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture3, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture3, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture3, lookup).b;\n     \n     gl_FragColor = vec4(texel, 1.0);\n }\n"
        );
        addAmaroTextures();
    }

    /**
     * Same order as the samplers inputImageTexture2 onwards in the shader's comments.
     */
    private void addAmaroTextures() {
        addInputTexture(
                R.drawable.amaro_blowout
        );

        addInputTexture(
                R.drawable.amaro_map
        );
    }

}
