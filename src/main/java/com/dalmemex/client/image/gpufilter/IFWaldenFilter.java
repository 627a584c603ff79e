package com.dalmemex.client.image.gpufilter;

import android.content.Context;

import com.dalmemex.R;

public class IFWaldenFilter extends IFImageFilter {

    public IFWaldenFilter(Context context) {
        // The Walden pass applies a curve map, then the 2D vignette map.
        super(context,
                "\n precision lowp float;\n \n varying highp vec2 textureCoordinate;\n \n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2; //walden_map\n uniform sampler2D inputImageTexture3; //vignette_map\n \n const vec3 luma = vec3(.3, .59, .11);\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     vec2 lookup;\n     lookup.y = 0.5;\n     \n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture2, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture2, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture2, lookup).b;\n     \n     vec2 tc = (2.0 * textureCoordinate) - 1.0;\n     float d = dot(tc, tc);\n     lookup = vec2(d, texel.r);\n     texel.r = texture2D(inputImageTexture3, lookup).r;\n     lookup.y = texel.g;\n     texel.g = texture2D(inputImageTexture3, lookup).g;\n     lookup.y = texel.b;\n     texel.b = texture2D(inputImageTexture3, lookup).b;\n     \n     gl_FragColor = vec4(texel, 1.0);\n }\n"
        );
        addWaldenTextures();
    }

    /**
     * Same order as the samplers inputImageTexture2 onwards in the shader's comments.
     */
    private void addWaldenTextures() {
        addInputTexture(
                R.drawable.walden_map
        );

        addInputTexture(
                R.drawable.vignette_map
        );
    }

}
