/*
 * Cartoon effect: a fragment shader posterizes each colour channel into a fixed number of levels.
 * It also blacks out pixels where a Sobel edge magnitude, taken on the red channel of the eight
 * neighbours, reaches the threshold. The texel step that spaces those neighbours comes from
 * texelScale and the last size passed to onSizeChanged. onPreDraw uploads threshold, levels and
 * step before every draw. Unlike TexelOffsetFilter, this filter computes the neighbour coordinates
 * in the fragment shader.
 */
package com.zenvilin.android.engine.filter;

import android.opengl.GLES20;

public class ToonFilter extends BaseFilter {

	/**
	 * Last size from onSizeChanged, kept so setTexelScale can recompute the step later; 0 until
	 * the first call.
	 */
	private int width;
	private int height;

	private float texelScale = 1.0f;

	private float threshold = 0.2f;
	private float quantizationLevels = 10.0f;
	/**
	 * Both stay 0 until a size is known or the five-argument constructor sets them; at 0 every
	 * neighbour sample hits the centre pixel, h and v are 0, and no edge is drawn.
	 */
	private float texelWidth;
	private float texelHeight;

	@Override
	public void onPreDraw() {
		GLES20.glUniform1f(findLocation("threshold"), threshold);
		GLES20.glUniform1f(findLocation("quantizationLevels"), quantizationLevels);
		GLES20.glUniform1f(findLocation("texelWidth"), texelWidth);
		GLES20.glUniform1f(findLocation("texelHeight"), texelHeight);
	}

	@Override
	public void onSizeChanged(int width, int height) {
		this.width = width;
		this.height = height;
		// The size is stored even while dirty, but the step is only recomputed when dirty is
		// clear.
		if (!dirty) {
			texelWidth = texelScale / width;
			texelHeight = texelScale / height;
		}
	}

	@Override
	public ToonFilter clone() {
		// Passing the step explicitly keeps it in the copy, whose own width and height are still 0
		// and so could not recompute it.
		ToonFilter m = new ToonFilter(this.texelScale, this.threshold,
				this.quantizationLevels, this.texelWidth, this.texelHeight);
		return m;
	}

	public void setTexelScale(float texelScale) {
		this.texelScale = texelScale;
		// Before onSizeChanged the new scale is only stored; it takes effect at the next size
		// change.
		if (width > 0 && height > 0) {
			texelWidth = texelScale / width;
			texelHeight = texelScale / height;
		}
	}

	public ToonFilter(float texelScale, float threshold,
					  float quantizationLevels) {
		this();
		setTexelScale(texelScale);
		this.threshold = threshold;
		this.quantizationLevels = quantizationLevels;
	}

	public ToonFilter(float texelScale, float threshold,
					  float quantizationLevels, float texelWidth, float texelHeight) {
		// With width and height still 0, setTexelScale here only stores the scale, and the
		// explicit step values that follow are kept.
		this();
		setTexelScale(texelScale);
		this.threshold = threshold;
		this.quantizationLevels = quantizationLevels;
		this.texelWidth = texelWidth;
		this.texelHeight = texelHeight;
	}

	public ToonFilter(float threshold, float quantizationLevels) {
		this();
		this.threshold = threshold;
		this.quantizationLevels = quantizationLevels;
	}

	public ToonFilter() {
		// Only fragments with both coordinates strictly inside 0 to 1 run the effect. h is the
		// bottom row minus the top row and v is the right column minus the left, each weighted 1,
		// 2, 1. Posterizing maps 0.33 with 10 levels to floor(3.8)/10 = 0.3. step makes the colour
		// black once mag is at or above threshold, e.g. mag 0.25 against 0.2.
		super(
				"attribute vec4 aPosition;\n"
						+ "attribute vec4 aTextureCoord;\n"

						+ "varying mediump vec2 vTextureCoord;\n"

						+ "void main() {\n"
						+ "gl_Position = aPosition;\n"

						+ "vTextureCoord = aTextureCoord.xy;\n" + "}\n",

				"precision mediump float;\n"
						+ "varying mediump vec2 vTextureCoord;\n"
						+ "uniform mediump sampler2D sTexture;\n"

						+ "uniform mediump float texelWidth;"
						+ "uniform mediump float texelHeight;"
						+ "mediump vec2 textureCoordinate;\n"
						+ "mediump vec2 leftTextureCoordinate;\n"
						+ "mediump vec2 rightTextureCoordinate;\n"
						+ "mediump vec2 topTextureCoordinate;\n"
						+ "mediump vec2 topLeftTextureCoordinate;\n"
						+ "mediump vec2 topRightTextureCoordinate;\n"
						+ "mediump vec2 bottomTextureCoordinate;\n"
						+ "mediump vec2 bottomLeftTextureCoordinate;\n"
						+ "mediump vec2 bottomRightTextureCoordinate;\n"

						+ "uniform lowp float threshold;"
						+ "uniform lowp float quantizationLevels;"

						+ "void main() {\n"
						+ "if (vTextureCoord.x > 0.0 && vTextureCoord.x < 1.0 && vTextureCoord.y > 0.0 && vTextureCoord.y < 1.0) {"

						+ "mediump vec2 widthStep = vec2(texelWidth, 0.0);"
						+ "mediump vec2 heightStep = vec2(0.0, texelHeight);"
						+ "mediump vec2 widthHeightStep = vec2(texelWidth, texelHeight);"
						+ "mediump vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);"
						+ "leftTextureCoordinate = vTextureCoord - widthStep;"
						+ "rightTextureCoordinate = vTextureCoord + widthStep;"
						+ "topTextureCoordinate = vTextureCoord - heightStep;"
						+ "topLeftTextureCoordinate = vTextureCoord - widthHeightStep;"
						+ "topRightTextureCoordinate = vTextureCoord + widthNegativeHeightStep;"
						+ "bottomTextureCoordinate = vTextureCoord + heightStep;"
						+ "bottomLeftTextureCoordinate = vTextureCoord - widthNegativeHeightStep;"
						+ "bottomRightTextureCoordinate = vTextureCoord + widthHeightStep;"

						+ "mediump vec4 textureColor = texture2D(sTexture, vTextureCoord);"

						+ "float bottomLeftIntensity = texture2D(sTexture, bottomLeftTextureCoordinate).r;"
						+ "float topRightIntensity = texture2D(sTexture, topRightTextureCoordinate).r;"
						+ "float topLeftIntensity = texture2D(sTexture, topLeftTextureCoordinate).r;"
						+ "float bottomRightIntensity = texture2D(sTexture, bottomRightTextureCoordinate).r;"
						+ "float leftIntensity = texture2D(sTexture, leftTextureCoordinate).r;"
						+ "float rightIntensity = texture2D(sTexture, rightTextureCoordinate).r;"
						+ "float bottomIntensity = texture2D(sTexture, bottomTextureCoordinate).r;"
						+ "float topIntensity = texture2D(sTexture, topTextureCoordinate).r;"

						+ "float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;"
						+ "float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;"

						+ "float mag = length(vec2(h, v));"
						+ "mediump vec3 posterizedImageColor = floor((textureColor.rgb * quantizationLevels) + 0.5) / quantizationLevels;"
						+ "float thresholdTest = 1.0 - step(threshold, mag);"
						+ "gl_FragColor = vec4(posterizedImageColor * thresholdTest, textureColor.a);}"
						+ "}");
	}

}
