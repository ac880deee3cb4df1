/*
 * Vertex stage for 3×3 neighbourhood filters: it passes each vertex's texture coordinate through,
 * together with the eight coordinates one texel step away. A subclass supplies the fragment shader
 * that samples them. onSizeChanged derives the texel step from the output size, and onPreDraw
 * uploads it before each draw.
 */
package com.zenvilin.android.engine.filter;

import android.opengl.GLES20;

public class TexelOffsetFilter extends BaseFilter {

	protected float texelScale = 1.0f;
	protected float texelWidth;
	protected float texelHeight;

	/**
	 * The fragment shader must declare the same varyings by name to read them; top means minus
	 * texelHeight and bottom means plus.
	 */
	public TexelOffsetFilter(String fragmentShaderCode) {
		super(
				"attribute vec4 aPosition;"
						+ "attribute vec4 aTextureCoord;"

						+ "uniform mediump float texelWidth;"
						+ "uniform mediump float texelHeight;"

						+ "varying mediump vec2 textureCoordinate;"
						+ "varying mediump vec2 leftTextureCoordinate;"
						+ "varying mediump vec2 rightTextureCoordinate;"
						+ "varying mediump vec2 topTextureCoordinate;"
						+ "varying mediump vec2 topLeftTextureCoordinate;"
						+ "varying mediump vec2 topRightTextureCoordinate;"
						+ "varying mediump vec2 bottomTextureCoordinate;"
						+ "varying mediump vec2 bottomLeftTextureCoordinate;"
						+ "varying mediump vec2 bottomRightTextureCoordinate;"

						+ "void main() {"
						+ "gl_Position = aPosition;"
						+ "mediump vec2 widthStep = vec2(texelWidth, 0.0);"
						+ "mediump vec2 heightStep = vec2(0.0, texelHeight);"
						+ "mediump vec2 widthHeightStep = vec2(texelWidth, texelHeight);"
						+ "mediump vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);"

						+ "textureCoordinate = aTextureCoord.xy;"
						+ "leftTextureCoordinate = textureCoordinate - widthStep;"
						+ "rightTextureCoordinate = textureCoordinate + widthStep;"
						+ "topTextureCoordinate = textureCoordinate - heightStep;"
						+ "topLeftTextureCoordinate = textureCoordinate - widthHeightStep;"
						+ "topRightTextureCoordinate = textureCoordinate + widthNegativeHeightStep;"
						+ "bottomTextureCoordinate = textureCoordinate + heightStep;"
						+ "bottomLeftTextureCoordinate = textureCoordinate - widthNegativeHeightStep;"
						+ "bottomRightTextureCoordinate = textureCoordinate + widthHeightStep;"
						+ "}", fragmentShaderCode);

	}

	@Override
	public void onPreDraw() {
		GLES20.glUniform1f(findLocation("texelWidth"), texelWidth);
		GLES20.glUniform1f(findLocation("texelHeight"), texelHeight);
	}

	/**
	 * The texel step is texelScale divided by the size, e.g. 1.0 over a width of 720 is about
	 * 0.00139; while dirty is set the previous values are kept.
	 */
	@Override
	public void onSizeChanged(int width, int height) {
		if (!dirty) {
			texelWidth = texelScale / width;
			texelHeight = texelScale / height;
		}
	}

}
