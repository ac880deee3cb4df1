/*
 * Pairs a text label with a Drawable through plain getters and setters. clearDrawable drops the
 * drawable reference but keeps the label.
 */
package com.zenvilin.album.camera.folder;

import android.graphics.drawable.Drawable;

public class LabeledDrawable
{
	private String label;

	private Drawable drawable;

	public Drawable getDrawable()
	{
		return drawable;
	}

	public String getLabel()
	{
		return label;
	}

	public void clearDrawable()
	{
		if (this.drawable != null)
		{
			this.drawable = null;
		}
	}

	public void setDrawable(Drawable drawable)
	{
		this.drawable = drawable;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
