/*
 * Overlays additive sparkle sprites on the base filter's output, drawing one quad per point.
 * Bitmaps given to setBitmaps become GL textures, prepare binds them, and onPostDraw runs after
 * the base draw. It draws the first texture at each point, offset by the centred point position
 * and scaled by the aspect-ratio factor. setEnabled, setPoints and setStrength decide whether and
 * where sparkles appear. When the filter is disabled or has no points, the shader's apply flag is
 * set to 0 and nothing extra is drawn.
 */
package com.zenvilin.android.engine.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.zenvilin.android.engine.core.BitmapTexture;

import java.util.ArrayList;

public class SparkleFilter extends BaseFilter {

	private boolean enabled = false;
	/**
	 * Copy of the last non-null list given to setPoints, so later changes to the caller's list
	 * (though not to its PointF objects) do not move the sparkles.
	 */
	private ArrayList<PointF> points;
	private ArrayList<BitmapTexture> textures;
	private ArrayList<Bitmap> bitmaps;
	private PointF translation;
	private PointF scale;

	/**
	 * Recycles the Bitmap objects in the current list, skipping nulls and ones already recycled;
	 * the GL textures made from them are not released here.
	 */
	public void recycleBitmaps() {
		if (bitmaps != null) {
			for (Bitmap b : bitmaps) {
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
		}
	}

	public static int maxSparkles = 500;
	/**
	 * Points kept for face analysis of preview frames; the camera screen sets it from the texture
	 * limit.
	 */
	public static int faceBufferSize;
	/**
	 * Whether face detection runs on the camera; stopping the preview then stops it too.
	 */
	public static boolean faceDetectionEnabled = false;
	private float strength = 1f;
	private int textureUnit = 2;
	public static String vertexShader = "";
	public static String fragmentShader = "";
	private boolean flipY;

	public SparkleFilter() {
		super(vertexShader, fragmentShader);
		bitmaps = new ArrayList<Bitmap>();
		textures = new ArrayList<BitmapTexture>();
		translation = new PointF();
		scale = new PointF();
		textureEnabled = false;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Brightness of the sparkles, sent to the shader as "strength".
	 */
	public void setStrength(float strength) {
		this.strength = strength;
	}

	public void setPoints(ArrayList<PointF> points) {
		if (points == null) {
			return;
		}
		if (this.points == null) {
			this.points = new ArrayList<PointF>();
		}
		this.points.clear();
		this.points.addAll(points);
	}

	public void setAspectRatio(float aspectRatio) {
		// Horizontal scale is fixed at 16 and vertical scale is divided by the aspect ratio, e.g.
		// an aspect ratio of 2 gives (16, 8); scale stays (0, 0) until this is called.
		scale.set(16f, 16f / aspectRatio);
	}

	/**
	 * Centres a point by subtracting 0.5 on both axes and negates x; y is negated unless flipY is
	 * set. Example: (0.75, 0.25) without flipY gives (-0.25, 0.25).
	 */
	private void updateTranslation(PointF point) {
		float x = point.x - 0.5f;
		float y = point.y - 0.5f;

		if (translation == null) {
			translation = new PointF(-x, (flipY ? 1 : -1) * y);
		} else {
			translation.set(-x, (flipY ? 1 : -1) * y);
		}

	}

	/**
	 * A null list only clears the bitmap reference and keeps the existing textures. Otherwise
	 * every old texture not yet released is released, then one new texture per bitmap is created
	 * in list order, so the first bitmap is the one drawn.
	 */
	public void setBitmaps(ArrayList<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
		if (this.bitmaps != null) {
			for (BitmapTexture texture : textures) {
				if (!texture.isReleased()) {
					texture.release();
				}
			}
			textures.clear();
			for (Bitmap b : this.bitmaps) {
				textures.add(new BitmapTexture(b, false));
			}
		}
	}

	@Override
	protected void onPostDraw() {
		super.onPostDraw();
		if (this.enabled) {

			// Binds the first texture to unit 2 by default and points the sparkleTexture sampler
			// at it; at least one bitmap must have been set, since textures.get(0) is read
			// whenever the filter is enabled.
			GLES20.glActiveTexture(textureUnit + GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.get(0)
					.getTextureId());
			GLES20.glUniform1i(findLocation("sparkleTexture"), textureUnit);
			// One-to-one additive blending, so overlapping sparkles and the underlying image add
			// up in brightness rather than cover each other.
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

			if (points != null && points.size() > 0) {
				GLES20.glUniform1i(findLocation("apply"), 1);
				GLES20.glUniform1f(findLocation("strength"), strength);
				for (int i = 0; i < points.size(); i++) {
					updateTranslation(points.get(i));
					// The translate uniform is the centred point times the scale; with scale (16,
					// 8) the point (0.75, 0.25) gives (-4, 2). Each point costs one four-vertex
					// strip draw.
					GLES20.glUniform2f(findLocation("translate"),
							translation.x * scale.x, translation.y * scale.y);
					GLES20.glUniform2f(findLocation("scale"), scale.x, scale.y);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				}
			} else {
				GLES20.glUniform1i(findLocation("apply"), 0);
			}
		} else {
			GLES20.glUniform1i(findLocation("apply"), 0);
		}
		// Blending is turned off on every path so that later draws are not blended.
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	public void prepare() {
		super.prepare();
		long start = System.currentTimeMillis();
		// Binds every texture after the base preparation, not only the first one used in
		// onPostDraw.
		for (int i = 0; i < textures.size(); i++) {
			textures.get(i).bind();
		}
	}

	@Override
	public SparkleFilter clone() {
		// The copy gets only the points, as a new list; enabled state, strength, scale and bitmaps
		// start from their defaults.
		SparkleFilter r = new SparkleFilter();
		if (points != null) {
			r.setPoints((ArrayList<PointF>) points.clone());
		}

		return r;
	}

	public boolean isEnabled() {
		return this.enabled;
	}
}
