package com.dalmemex.client.image.gpufilter;

import android.content.Context;

import com.dalmemex.R;

public class IFSierraFilter extends IFImageFilter {

    public IFSierraFilter(Context context) {
        // The Sierra pass applies a half-weight overlay looked up by luma, a multiply with the
        // vignette texture, then a curve map.
        super(context,
                "\n precision lowp float;\n \n varying highp vec2 textureCoordinate;\n \n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2; //sierra_vignette\n uniform sampler2D inputImageTexture3; //overlay_map\n uniform sampler2D inputImageTexture4; //sierra_map\n \n const vec3 luma = vec3(.3, .59, .11);\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     vec2 lookup;\n     lookup.y = 0.5;\n     \n     lookup.x = dot(texel, luma);\n     texel = mix(texel, texture2D(inputImageTexture3, lookup).rgb, 0.5);\n     \n     texel *= texture2D(inputImageTexture2, textureCoordinate).rgb;\n     \n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture4, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture4, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture4, lookup).b;\n     \n     gl_FragColor = vec4(texel, 1.0);\n }\n"
        );
        addSierraTextures();
    }

    /**
     * Same order as the samplers inputImageTexture2 onwards in the shader's comments.
     */
    private void addSierraTextures() {
        addInputTexture(
                R.drawable.sierra_vignette
        );

        addInputTexture(
                R.drawable.overlay_map
        );

        addInputTexture(
                R.drawable.sierra_map
        );
    }

}
