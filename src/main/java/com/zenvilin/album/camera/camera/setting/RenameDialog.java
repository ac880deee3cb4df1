/*
 * Dialog for typing a name, with an input field, a hint label and a clear button whose visibility
 * swaps with focus and content. Confirm hands the typed text to the ConfirmListener without
 * closing the dialog, while cancel only dismisses it.
 */
package com.zenvilin.album.camera.camera.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvilin.album.camera.R;
import com.zenvilin.base.ui.RippleClickListener;
import com.zenvilin.base.ui.RippleRelativeLayout;

public class RenameDialog extends Dialog {


    private EditText nameInput;
    private TextView hintLabel;
    private ImageView clearButton;

    private RippleRelativeLayout cancelButton;
    private RippleRelativeLayout confirmButton;

    /**
     * Must be set before the confirm button is tapped, because the handler calls it directly.
     */
    private ConfirmListener listener;

    public RenameDialog(Context context) {
        super(context);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views exist only after setContentView, so every lookup below depends on this order.
        setContentView(R.layout.dialog_path);
        nameInput = (EditText) findViewById(R.id.nameInput);
        hintLabel = (TextView) findViewById(R.id.hintLabel);
        clearButton = (ImageView) findViewById(R.id.clearButton);
        cancelButton = (RippleRelativeLayout) findViewById(R.id.cancelButton);
        confirmButton = (RippleRelativeLayout) findViewById(R.id.confirmButton);

        cancelButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View view) {
                dismiss();
            }
        });

        confirmButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                // The text is passed as typed, possibly empty; the dialog stays open afterwards.
                String result = nameInput.getText().toString();
                listener.confirmPathName(result);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing restores the empty look: the clear button is hidden, the hint is shown,
                // focus is dropped and the soft keyboard is requested hidden.
                clearButton.setVisibility(View.INVISIBLE);
                hintLabel.setVisibility(View.VISIBLE);
                nameInput.setText("");
                nameInput.clearFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus hides the hint and shows the clear button. Losing focus restores
                // the hint only when the field is empty, so typed text keeps the clear button
                // visible.
                if(hasFocus) {
                    clearButton.setVisibility(View.VISIBLE);
                    hintLabel.setVisibility(View.INVISIBLE);
                } else {
                    String input = nameInput.getText().toString();
                    if(input.isEmpty()) {
                        clearButton.setVisibility(View.INVISIBLE);
                        hintLabel.setVisibility(View.VISIBLE);
                        nameInput.clearFocus();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            }
        });
    }

    public interface ConfirmListener {
        void confirmPathName(String name);
    }
}
