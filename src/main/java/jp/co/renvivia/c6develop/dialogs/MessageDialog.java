/*
 * Shows a message in a full-screen, transparent, title-less dialog that neither outside touches
 * nor any key can dismiss. The message and the showOkButton flag travel in the arguments, while
 * the listener lives only in a field. When the OK button is shown, tapping it calls the listener
 * and then dismisses the dialog. When the button is hidden, the dialog stays until code holding
 * the fragment dismisses it.
 */
package jp.co.renvivia.c6develop.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.ultra_chichi.app.R;

/**
 * Dialog to display a message.
 *
 */

public class MessageDialog extends DialogFragment {

    public static final String TAG = "b";

    /**
     * Not stored in the arguments, so a recreated dialog has no listener and OK only dismisses.
     */
    private MessageDialogListener listener;

    public static MessageDialog newInstance(String message, boolean showOkButton, MessageDialogListener listener) {
        MessageDialog dialog = new MessageDialog();
        dialog.setListener(listener);
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("showOkButton", showOkButton);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature has to run before setContentView, which the order here keeps.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_my_alert);
        // Consume every key event so the dialog cannot be closed with a key
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true marks every key, back included, as handled, so none of them
                // reaches the dialog's default handling.
                return true;
            }
        });

        TextView alertMessage = (TextView) dialog.findViewById(R.id.alert_message);
        // Missing argument values default to an empty message and a visible OK button.
        alertMessage.setText(getArguments().getString("message", ""));

        boolean showOkButton = getArguments().getBoolean("showOkButton", true);

        Button btnOk = (Button) dialog.findViewById(R.id.alert_btn_ok);
        if (!showOkButton) {
            btnOk.setVisibility(View.GONE);
            return dialog;
        }

        // The listener runs before dismiss, so it acts while the dialog is still showing.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOkClicked();
                }
                dismiss();
            }
        });

        return dialog;
    }

    public interface MessageDialogListener {
        void onOkClicked();
    }
}
