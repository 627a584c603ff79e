package com.dalmemex.client.image.gpufilter;

import android.content.Context;

import com.dalmemex.R;

public class IFHefeFilter extends IFImageFilter {

    public IFHefeFilter(Context context) {
        // The Hefe pass applies a multiply with the edge burn texture at the same position, then a
        // curve map.
        super(context,
                "\n precision lowp float;\n \n varying highp vec2 textureCoordinate;\n \n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2; //edge_burn\n uniform sampler2D inputImageTexture3; //hefe_map\n \n const vec3 luma = vec3(.3, .59, .11);\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     vec2 lookup;\n     lookup.y = 0.5;\n     \n     texel *= texture2D(inputImageTexture2, textureCoordinate).rgb;\n     \n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture3, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture3, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture3, lookup).b;\n     \n     gl_FragColor = vec4(texel, 1.0);\n }\n"
        );
        addHefeTextures();
    }

    /**
     * Same order as the samplers inputImageTexture2 onwards in the shader's comments.
     */
    private void addHefeTextures() {
        addInputTexture(
                R.drawable.edge_burn
        );

        addInputTexture(
                R.drawable.hefe_map
        );
    }

}
