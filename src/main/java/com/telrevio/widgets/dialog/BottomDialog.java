/*
 * Shows a dialog docked to the bottom of the window, built from the dialog_bottom layout; the
 * constructor looks up its four views once and the setters only fill them in. Both buttons dismiss
 * the dialog, and the confirm button then hands the click to the caller's listener.
 */
package com.telrevio.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrevio.abroad.R;

/**
 * A dialog at the bottom of the screen: title, message, a cancel button and a confirm button.
 */
public class BottomDialog extends Dialog {
    private final TextView title;
    private final TextView message;
    private final Button cancel;
    private final Button confirm;

    public BottomDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_bottom);
        getWindow().setGravity(Gravity.BOTTOM);
        title = findViewById(R.id.dialog_title);
        message = findViewById(R.id.dialog_message);
        cancel = findViewById(R.id.dialog_cancel);
        confirm = findViewById(R.id.dialog_confirm);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setButton1(String text) {
        cancel.setText(text);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setButton2(String text, final View.OnClickListener listener) {
        confirm.setText(text);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing comes first, so the dialog is already closing when the listener runs;
                // setButton2 accepts a null listener, which fails only when the button is clicked.
                dismiss();
                listener.onClick(view);
            }
        });
    }
}
