/*
 * Builds a GPU image filter from a fragment shader and five lookup images. Each lookup stage reads
 * a colour value as the x position along the row at y 0.5 of its image, so each image acts as a
 * tone curve. The constructor passes the shader to IFImageFilter and then registers the images
 * those stages sample.
 */
package com.dalmemex.client.image.gpufilter;

import android.content.Context;

import com.dalmemex.R;

public class IFBrannanFilter extends IFImageFilter {

    public IFBrannanFilter(Context context) {
        // Shader steps: a per-channel curve from the process image, then a 3x3 colour matrix, then
        // a blowout curve blended by d, the squared distance from the centre in -1 to 1
        // coordinates, with weight smoothstep(0,1,d), so the centre takes the blowout result and
        // points with d of 1 or more keep the texel. Next come a contrast curve and a
        // half-and-half blend with the luma image looked up by luminance weighted .3, .59, .11. A
        // final screen curve follows, with alpha fixed at 1.
        super(context,
                "\n precision lowp float;\n \n varying highp vec2 textureCoordinate;\n \n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2;  //process\n uniform sampler2D inputImageTexture3;  //blowout\n uniform sampler2D inputImageTexture4;  //contrast\n uniform sampler2D inputImageTexture5;  //luma\n uniform sampler2D inputImageTexture6;  //screen\n \n mat3 saturateMatrix = mat3(\n                            1.105150,\n                            -0.044850,\n                            -0.046000,\n                            -0.088050,\n                            1.061950,\n                            -0.089200,\n                            -0.017100,\n                            -0.017100,\n                            1.132900);\n \n vec3 luma = vec3(.3, .59, .11);\n \n void main()\n {\n     \n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     \n     vec2 lookup;\n     lookup.y = 0.5;\n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture2, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture2, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture2, lookup).b;\n     \n     texel = saturateMatrix * texel;\n     \n     \n     vec2 tc = (2.0 * textureCoordinate) - 1.0;\n     float d = dot(tc, tc);\n     vec3 sampled;\n     lookup.y = 0.5;\n     lookup.x = texel.r;\n     sampled.r = texture2D(inputImageTexture3, lookup).r;\n     lookup.x = texel.g;\n     sampled.g = texture2D(inputImageTexture3, lookup).g;\n     lookup.x = texel.b;\n     sampled.b = texture2D(inputImageTexture3, lookup).b;\n     float value = smoothstep(0.0, 1.0, d);\n     texel = mix(sampled, texel, value);\n     \n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture4, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture4, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture4, lookup).b;\n     \n     \n     lookup.x = dot(texel, luma);\n     texel = mix(texture2D(inputImageTexture5, lookup).rgb, texel, .5);\n\n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture6, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture6, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture6, lookup).b;\n     \n     gl_FragColor = vec4(texel, 1.0);\n }\n"
        );
        addBrannanTextures();
    }

    /**
     * The five calls follow the order of the shader's labelled samplers two to six (process,
     * blowout, contrast, luma, screen); keep both lists in step when editing either.
     */
    private void addBrannanTextures() {
        addInputTexture(
                R.drawable.brannan_process
        );

        addInputTexture(
                R.drawable.brannan_blowout
        );

        addInputTexture(
                R.drawable.brannan_contrast
        );

        addInputTexture(
                R.drawable.brannan_luma
        );

        addInputTexture(
                R.drawable.brannan_screen
        );

    }

}
