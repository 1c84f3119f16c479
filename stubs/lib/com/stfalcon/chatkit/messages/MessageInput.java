/*
 * Stand-in for ChatKit's MessageInput (not served here): a text field and a send button. Sending
 * hands the text to the InputListener and clears the field when it returns true; an empty field
 * sends nothing.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {

    private final EditText inputEditText;
    private final Button button;
    private InputListener inputListener;

    public MessageInput(Context context, AttributeSet attrs) {
        // The attributes reach only LinearLayout; ChatKit's input style attributes have no effect
        // in this stub.
        super(context, attrs);
        inputEditText = new EditText(context);
        button = new Button(context);
        button.setText("送信");
        addView(inputEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CharSequence input = inputEditText.getText();
                if (input.toString().trim().length() > 0 && inputListener != null
                        && inputListener.onSubmit(input)) {
                    inputEditText.setText("");
                }
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public Button getButton() {
        return button;
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }
}
