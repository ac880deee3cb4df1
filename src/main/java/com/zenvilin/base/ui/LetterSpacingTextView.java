/*
 * A TextView that spaces out its letters while keeping the unspaced text in its own field, which
 * getText returns. Every setText stores the text and then reapplies spacing. Before Lollipop it
 * rebuilds the text with non-breaking spaces; on later versions it uses the platform's
 * setLetterSpacing.
 */
package com.zenvilin.base.ui;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class LetterSpacingTextView extends TextView {

    private float letterSpacing = 0.1f;
    private CharSequence text;


    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TextView constructor's setText call has already stored the text, and field
        // initializers run only after it returns. letterSpacing was therefore still 0 during that
        // call, so spacing is applied again here with 0.1.
        if (this.text == null) this.text = super.getText();

        setCustomLetterSpacing(letterSpacing);
        invalidate();
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (this.text == null) this.text = super.getText();

        setCustomLetterSpacing(letterSpacing);
        invalidate();
    }

    /**
     * For example, "abc" becomes a, NBSP, b, NBSP, c, and each space at an odd index gets
     * ScaleXSpan(letterSpacing), so 0.1 shrinks it to a tenth of its width. Characters are copied
     * one by one, so spans on the original text are dropped.
     */
    private void applySpans() {
        if (this.text == null) return;
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < this.text.length(); i++) {
            builder.append(String.valueOf(this.text.charAt(i)));
            if (i + 1 < this
                    .text.length()) {
                builder.append("\u00A0");
            }
        }

        SpannableString finalText = new SpannableString(builder.toString());;

        if (builder.toString().length() > 1) {
            for (int i = 1; i < builder.toString().length(); i+=2) {
                finalText.setSpan(new ScaleXSpan(letterSpacing), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        super.setText(finalText, BufferType.SPANNABLE);
    }

    @Override
    public float getLetterSpacing() {
        return this.letterSpacing;
    }


    @Override
    public CharSequence getText() {
        return this.text;
    }

    public void setCustomLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            applySpans();
        } else {
            setLetterSpacing(letterSpacing);
        }
    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        super.setText(text, type);
        setCustomLetterSpacing(letterSpacing);
    }

}
