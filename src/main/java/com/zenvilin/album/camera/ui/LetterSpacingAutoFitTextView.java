/*
 * An auto-fitting TextView with adjustable letter spacing. From Lollipop on, the platform letter
 * spacing is used. Below that, a non-breaking space is put between characters and narrowed with
 * ScaleXSpan. The unspaced text is kept in originalText and returned by getText, so callers never
 * see the inserted separators. setText stores the new text and reapplies the current spacing.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

public class LetterSpacingAutoFitTextView extends AutofitTextView {

    /**
     * Initial spacing is BIG (0.1). It is used both as the platform letterSpacing and as the
     * ScaleXSpan factor.
     */
    private float letterSpacing = LetterSpacing.BIG;
    private CharSequence originalText = "";

    public LetterSpacingAutoFitTextView(Context context) {
        super(context);
    }

    public class LetterSpacing {
        public static final float NORMAL = -0.3f;
        public static final float NORMALBIG = 0.01f;
        public static final float BIG = 0.1f;
        public static final float BIGGEST = 0.2f;
    }

    public LetterSpacingAutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run only after the superclass constructor returns. Text set during
        // that constructor is therefore not kept in originalText, so it is read back here before
        // spacing is applied.
        originalText = super.getText();
        setCustomLetterSpacing(letterSpacing);
        invalidate();
    }

    public LetterSpacingAutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        originalText = super.getText();
        setCustomLetterSpacing(letterSpacing);
        invalidate();
    }

    private void applyLetterSpacing() {
        if (originalText == null) {
            return;
        }
        StringBuilder builtString = new StringBuilder();
        for (int i = 0; i < originalText.length(); i++) {
            // Each character is followed by a separator except the last. For example, "AB" becomes
            // three characters, A, separator, B.
            builtString.append("" + originalText.charAt(i));
            if (i + 1 < originalText.length()) {
                builtString.append("\u00A0"); // &nbsp; 특수문자
            }
        }
        SpannableString finalText = new SpannableString(builtString.toString());
        if (builtString.toString().length() > 1) {
            // Separators sit at the odd indexes, so only they are scaled and the letters keep
            // their width.
            for (int i = 1; i < builtString.toString().length(); i += 2) {
                finalText.setSpan(new ScaleXSpan(letterSpacing), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // super.setText is called directly so that the override neither replaces originalText with
        // the spaced string nor re-enters setCustomLetterSpacing.
        super.setText(finalText, BufferType.SPANNABLE);
    }

    @Override
    public float getLetterSpacing() {
        return letterSpacing;
    }

    @Override
    public CharSequence getText() {
        return originalText;
    }

    public void setCustomLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            applyLetterSpacing();
        } else {
            setLetterSpacing(letterSpacing);
        }
    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        super.setText(text, type);
        // Below Lollipop this sets the text a second time, through applyLetterSpacing.
        setCustomLetterSpacing(letterSpacing);
    }
}
