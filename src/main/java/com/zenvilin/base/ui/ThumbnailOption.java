/*
 * Builds text drawables for watermark labels whose typeface, color and text size are chosen by a
 * WatermarkStyle. A ThumbnailOption holds the app context, a FontCache, the line spacing and a
 * display scale; createDrawable makes a LogoRenderer, which splits its text on newlines into
 * TextLine objects that all share the renderer's single Paint. Each TextLine.measure resets that
 * shared paint's text size through resolveTextSize, whose cached value lives on the outer
 * ThumbnailOption, before reading glyph bounds. LogoRenderer.measure then sums the per-line boxes
 * into the intrinsic size, and onBoundsChange derives the draw scale from it.
 */
package com.zenvilin.base.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.zenvilin.base.R;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.FontLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ThumbnailOption {
    private float shadowRadius;
    private int shadowColor;
    private boolean shadowEnabled;
    /**
     * Starts negative so the constructor always resolves it, from the logo_linespace dimension or,
     * if that lookup throws, from 5dp.
     */
    private float lineSpacing = -1;
	private DisplayHelper settings;
	private Context context;
	private FontCache fontCache;
	/**
	 * The display scale ratio capped at 1, e.g. 0.75 stays 0.75 and 1.5 becomes 1; TextLine uses
	 * it to shrink letter-spacing gaps.
	 */
	private float scale;
	/**
	 * Cache for resolveTextSize, valid only while textSizeStyle matches the requesting style.
	 */
	private float textSize;
	private WatermarkStyle textSizeStyle;
	private float sizeScale = 1.0f;
	private int customColor;

	public enum WatermarkStyle {
		DATE,
		SIGNATURE,
        TABTITLE,
		POLAROID_DATE,
		SNAP_DATE,
		DATE_WITH_BORDER
	}
	
	public ThumbnailOption(Context appContext) {
		this.context = appContext.getApplicationContext();
		this.fontCache = new FontCache(context);
		this.settings = DisplayHelper.getInstance(context);
        if(lineSpacing < 0) {
            try {
                lineSpacing = context.getResources().getDimension(R.dimen.logo_linespace);
            } catch (Exception e) {
                lineSpacing = settings.dpToPixel(5);
            }
        }

		if(settings.getScaleRatio() < 1.0f) {
			scale = settings.getScaleRatio();
		} else {
			scale = 1.0f;
		}
	}
	
	/**
	 * A style with no case here, such as DATE_WITH_BORDER, leaves textSize at 0, so the result is
	 * clamped to 1 and the cache check fails on every call, recomputing each time. TABTITLE is
	 * additionally multiplied by sizeScale.
	 */
	private float resolveTextSize(WatermarkStyle style) {
		// The computed size is cached in textSize for the style that asked, and is computed
		// again when another style asks.
		if(textSize == 0 || textSizeStyle != style) {
			textSizeStyle = style;
			textSize = 0;
			switch (style) {
			case DATE: {
				textSize = DisplayHelper.getInstance(context).convertDpIntToPx(12);
				break;
			}
			case SNAP_DATE: {
				textSize = DisplayHelper.getInstance(context).convertDpIntToPx(12);
				break;
			}
			case POLAROID_DATE: {
				textSize = DisplayHelper.getInstance(context).convertDpIntToPx(12);
				break;
			}
			case SIGNATURE: {
				textSize = DisplayHelper.getInstance(context).convertDpIntToPx(32);
				break;
			}
            case TABTITLE: {
                textSize = DisplayHelper.getInstance(context).convertDpIntToPx(12) * sizeScale;
                break;
            }
			}
		}
		return textSize < 1 ? 1 : textSize;
	}
	
	/**
	 * DATE prefers customColor when it is non-zero; styles without a case, such as
	 * DATE_WITH_BORDER, get black.
	 */
	private int resolveColor(WatermarkStyle style) {
		int color = 0;
		switch (style) {
			case DATE: {
                color = customColor != 0 ? customColor : 0xFFE85428;
                break;
			}
			case SNAP_DATE: {
                color = 0xFFFF960E;
				break;
			}
			case POLAROID_DATE: {
                color = 0xFFDE6C49;
                break;
			}
			case SIGNATURE: {
                color = 0xFFFFFFFF;
				break;
			}
            case TABTITLE: {
                color = 0xFFE85428;
                break;
            }
			default: {
                color = Color.BLACK;
			}
		}
		return color;
	}

    /**
     * The renderer receives this option's shadow settings at creation; later changes to them do
     * not reach renderers already made.
     */
    public LogoRenderer createDrawable(String text, WatermarkStyle style, float letterSpacing) {
        return new LogoRenderer(text, style, letterSpacing).setShadow(shadowRadius, shadowColor, shadowEnabled);
    }

    /**
     * typefaces is static, so every FontCache shares one map, created by the first construction.
     */
    public static class FontCache {
		private Context appContext;
		public static HashMap<WatermarkStyle, Typeface> typefaces;

	    public FontCache(Context context) {
	    	this.appContext = context.getApplicationContext();   	
	    	if (typefaces == null) {
	    		typefaces = new HashMap<ThumbnailOption.WatermarkStyle, Typeface>();
	    	}
	    	
	    	loadTypeface(WatermarkStyle.SNAP_DATE, "fonts/signature/lcd.otf");
	    	loadTypeface(WatermarkStyle.POLAROID_DATE, "fonts/signature/lcd.otf");
	    	loadTypeface(WatermarkStyle.DATE, "fonts/signature/lcd.otf");
	    	loadTypeface(WatermarkStyle.SIGNATURE, "fonts/signature/modesty.otf");
            // Unlike the entries loaded through loadTypeface, which are skipped once present, the
            // TABTITLE entry is replaced on every construction.
            typefaces.put(WatermarkStyle.TABTITLE, FontLoader.getRegular(appContext));
	    }
	    
		/**
		 * A font asset that fails to load is stored as Typeface.DEFAULT, so it is not retried on
		 * later constructions.
		 */
		private void loadTypeface(WatermarkStyle style, String fontName) {
			if(!typefaces.containsKey(style)) {
	    		Typeface tf = null;
	    		try {
					tf = Typeface.createFromAsset(appContext.getAssets(), fontName);
				} catch (Exception e) {
					tf = Typeface.DEFAULT;
				}
	    		typefaces.put(style, tf);
	    	}
		}
	    
	    /**
	     * Styles absent from the map, such as DATE_WITH_BORDER, fall back to Typeface.DEFAULT.
	     */
	    public Typeface getTypeface(WatermarkStyle style) {
	    	try {
		        if (typefaces == null || !typefaces.containsKey(style)) {
		            return Typeface.DEFAULT;
		        } else {
		            return typefaces.get(style);
		        }
	    	} catch (Exception e) {
	    		return Typeface.DEFAULT;
	    	}
	    }
	}
	
	/**
	 * Inner class, so it reads the outer lineSpacing, fontCache, context and the text-size cache;
	 * its own scale field is the fit-to-bounds factor, not the display scale.
	 */
	public class LogoRenderer extends Drawable {
		private String text;
        private Paint paint;
        private int defaultColor = 0xFF98DCDA;
		private Rect bounds;
		private float textWidth;
		private float textHeight;
		private float scale = 1.0f;
        private ArrayList<TextLine> lines;
		private WatermarkStyle style;
		private float letterSpacing = 0.0f;

        private float shadowRadius;
        private int shadowColor;
        private boolean shadowEnabled;

		public LogoRenderer(String text, WatermarkStyle style, float letterSpacing) {
			// initPaint must run before setText because each TextLine is built with this
			// renderer's style and paint; letterSpacing is assigned first for the same reason,
			// since TextLines copy it.
			initPaint(style);
			this.letterSpacing = letterSpacing;
			setText(text);
		}

		private void initPaint(WatermarkStyle style) {
            lines = new ArrayList<TextLine>();
			bounds = new Rect();
			this.style = style;
			this.paint = new Paint();
			this.paint.setAntiAlias(true);
			this.paint.setColor(resolveColor(this.style));
			this.paint.setTypeface(fontCache.getTypeface(this.style));
			this.paint.setAlpha(200);
			this.paint.setTextSize(resolveTextSize(this.style));
            // Only the POLAROID_DATE and SNAP_DATE styles get a soft blur; its radius is the 0.7
            // value converted by convertDpToJpPx.
            if (this.style == WatermarkStyle.POLAROID_DATE || this.style == WatermarkStyle.SNAP_DATE) {
                this.paint.setMaskFilter(new BlurMaskFilter(DisplayHelper.getInstance(context).convertDpToJpPx(0.7f), BlurMaskFilter.Blur.NORMAL));
            }
		}

		public float getTextHeight() {
			return textHeight;
		}
		public String getText() {
			return text;
		}
		public float getTextWidth() {
			return textWidth;
		}
		
		/**
		 * Restores the style's color rather than removing the paint's ColorFilter.
		 */
		@Override
		public void clearColorFilter() {
			if (style != null && paint != null) {
				paint.setColor(resolveColor(style));
			}
		}

		@Override
		public void draw(Canvas canvas) {
			try {
                // The shadow is applied or cleared on every draw, so setShadow takes effect at the
                // next draw without other calls.
                if (shadowEnabled && shadowRadius > 0 && shadowColor != 0) {
                    paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
                } else {
                    paint.clearShadowLayer();
                }

				canvas.save();
				canvas.scale(scale, scale);

                // posY is an int, so each compound addition truncates: a line height of 20 with
                // lineSpacing 5.6 moves the next line to 25, not 25.6.
                int posY = 0 + 0;
                for (TextLine line : lines) {
                    line.draw2(canvas, 0, posY);
                    posY += line.getHeight() + lineSpacing;
                }
				
				canvas.restore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        /**
         * Width is the widest line and height the sum of line heights, plus the gaps and
         * shadowRadius only when there are two or more lines; e.g. two lines of height 20 with
         * lineSpacing 5 and shadowRadius 0 give 45.
         */
        public void measure() {
            if(lines != null) {
                int w = 0;
                int h = 0;
                for (TextLine line : lines) {
                    line.measure();
                    w = Math.max(w, line.getWidth());
                    h += line.getHeight();
                }
                if (lines.size() > 1) {
                    h += (lines.size() - 1) * lineSpacing + shadowRadius;
                }

                textWidth = w;
                textHeight = h;
                bounds.left = 0;
                bounds.top = 0;
                bounds.right = (int) textWidth;
                bounds.bottom = (int) textHeight;
                // Extra room below the text for descenders
                if (text.contains("g") || text.contains("j") || text.contains("p") || text.contains("q")) {
                    if(context != null) {
                        int appendToBottom = DisplayHelper.getInstance(context).convertDpIntToPx(1);
                        bounds.bottom += appendToBottom;
                        textHeight += appendToBottom;
                    }
                }
            }
        }

        public void resetColor() {
			if (style != null && paint != null) {
				paint.setColor(defaultColor);
			}
		}

        public LogoRenderer setShadow(float radius, int color, boolean enabled) {
            this.shadowRadius = radius;
            this.shadowColor = color;
            this.shadowEnabled = enabled;
            return this;
        }

		@Override
		public int getIntrinsicWidth() {
			return (int) getTextWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return (int) getTextHeight();
		}

        /**
         * Ignores the color and mode and sets defaultColor through resetColor.
         */
        @Override
        public void setColorFilter(int color, PorterDuff.Mode mode) {
            resetColor();
        }

        @Override
		public int getOpacity() {
			return 0;
		}

		public void restoreOpacity() {
			if (style != null && paint != null) {
				paint.setAlpha(255);
			}
		}

		/**
		 * Alpha levels used here: 200 at creation, 190 from this method and 255 from
		 * restoreOpacity.
		 */
		public void applyDefaultAlpha() {
			configurePaint(190);
		}

		public void configurePaint(int alpha) {
			if (style != null && paint != null) {
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setFilterBitmap(true);
				paint.setAlpha(alpha);
			}
		}

        /**
         * String.split drops trailing empty strings, so "a\n" yields one line; each line's
         * constructor measures it before the whole block is measured here.
         */
        public void setText(String text) {
            this.text = text;
            if(this.text.isEmpty()) {
                this.text = " ";
            }
            lines.clear();
            String[] texts = this.text.split("\n");
            for(int i = 0; i < texts.length; i++) {
                TextLine line = new TextLine(texts[i], style, paint, letterSpacing);
                lines.add(line);
            }
            measure();
        }

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);

			//keep aspect ratio by calculate scale
			final float scaleX = bounds.width() / getTextWidth();
			final float scaleY = bounds.height() / getTextHeight();
	        scale = Math.min(scaleX, scaleY);
	        
			invalidateSelf();
		}

		@Override
		public void setAlpha(int alpha) {
			if (style != null && paint != null) {
				paint.setAlpha(alpha);
			}
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
			invalidateSelf();
		}

		@Override
		public void setDither(boolean dither) {
			if (style != null && paint != null) {
				paint.setDither(dither);
			}
		}

		@Override
		public void setFilterBitmap(boolean filter) {
            if (style != null && paint != null) {
                paint.setFilterBitmap(filter);
            }
		}

	}
	
	/**
	 * Measures and draws one line using the paint it is given, which is shared with its
	 * LogoRenderer and sibling lines.
	 */
	public class TextLine {
		private WatermarkStyle style;
	    private Paint paint;
	    private Rect bounds;
        private String text;
        private float letterSpacing = 0.0f;

        public TextLine(String text, WatermarkStyle style, Paint paint, float letterSpacing) {
            init(text, style, paint);
            this.letterSpacing = letterSpacing;
        }
	    
        private void init(String text, WatermarkStyle style, Paint paint) {
            this.style = style;
            bounds = new Rect();
            this.paint = paint;
            setText(text);
        }
	    
		public int getHeight() {
			return bounds.height();
		}
		
		public int getWidth() {
			return bounds.width();
		}
        
		public void measure() {
			if (style == null || paint == null) {
				return;
			}
	        // Resets the shared paint's size first because the paint may have been changed since
	        // this line was built.
	        paint.setTextSize(resolveTextSize(style));
	        paint.getTextBounds(text, 0, text.length(), bounds);
	        
	        if(text.contains("g") || text.contains("j") || text.contains("p") || text.contains("q")) {
	        	if(context != null) {
	        		int appendToBottom = DisplayHelper.getInstance(context).convertDpIntToPx(1);
	        		bounds.top -= appendToBottom;
		        	bounds.bottom -= appendToBottom;
	        	}
	        }
	        
	        Rect tempRect = new Rect();
	        // Each character advances by its glyph width (twice that for '1', the full advance for
	        // a space) plus gap. With a space 10px wide, letterSpacing 0.5 and scale 1 the gap is
	        // 5, so "12" with glyphs 6 and 9 wide gives 12+5+9+5 = 31.
	        if (letterSpacing > 0.0f) {
	        	int gap = Math.round(paint.measureText(" ") * letterSpacing * scale);
	        	float xOffset = 0.0f;
	        	for (int i = 0; i < text.length(); i++) {
	        		char c = text.charAt(i);
	        		float charWidth = 0.0f;
	        		if (c == ' ') {
	        			charWidth = Math.round(paint.measureText(String.valueOf(c)));
	        		} else {
	        			paint.getTextBounds(text, i, i + 1, tempRect);
	        			charWidth = c == '1' ? tempRect.width() * 2 : tempRect.width();
	        		}
	        		xOffset += charWidth + gap;
	        		// Adjusting right by the difference sets the width to the truncated running
	        		// offset while leaving left in place, so the final width includes the trailing
	        		// gap.
	        		bounds.right += (int) (xOffset - bounds.width());
	        	}
	        }
		}

        /**
         * Subtracting bounds.left and bounds.top places the top-left of the measured text box at
         * (x, y).
         */
        public void draw2(Canvas canvas, float x, float y) {
            if(bounds != null
                    && text != null
                    && paint != null
                    ) {
                if(letterSpacing > 0.0f) {
                    drawSpaced(canvas, text, x + -bounds.left, y + -bounds.top, paint, letterSpacing);
                } else {
                    canvas.drawText(text, x + -bounds.left, y + -bounds.top, paint);
                }
            }
        }

        /**
         * Uses the same per-character advance as measure so the drawn width agrees with the
         * measured bounds.
         */
        private void drawSpaced(Canvas canvas, String text, float posX, float posY, Paint p, float spacing) {
            Rect tempRect = new Rect();
            int gap = Math.round(p.measureText(" ") * spacing * scale);
            for (int i = 0; i < text.length(); i++) {
                if(canvas != null) {
                    canvas.drawText(String.valueOf(text.charAt(i)), posX, posY, p);
                }
                int charWidth;
                if (text.charAt(i) == ' ') {
                    charWidth = Math.round(p.measureText(String.valueOf(text.charAt(i))));
                } else {
                    p.getTextBounds(text, i, i + 1, tempRect);
                    charWidth = text.charAt(i) == '1' ? tempRect.width() * 2 : tempRect.width();
                }
                posX += charWidth + gap;
            }
        }

        /**
         * Null or empty text becomes a single space so getTextBounds has a character to measure.
         */
        private void setText(String text) {
            this.text = text;
            if(this.text == null || this.text.isEmpty()) {
                this.text = " ";
            }
            measure();
        }
	}
}
