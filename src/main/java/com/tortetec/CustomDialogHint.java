package com.tortetec;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tortetec.DaZhong.R;

/**
 * Hint dialog with a title, a message and up to two buttons, built with {@link Builder}. A button
 * click calls its listener with this dialog and DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE;
 * the listener decides whether to dismiss. ClickableSpans in the message can be clicked.
 */
public class CustomDialogHint extends Dialog {

    public CustomDialogHint(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            this.title = context.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.message = context.getText(messageId);
            return this;
        }

        /** The message may be a Spanned text; its ClickableSpans react to clicks. */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveText = context.getText(textId);
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeText = context.getText(textId);
            this.negativeListener = listener;
            return this;
        }

        /** Builds the dialog; a part that was not set is hidden. */
        public CustomDialogHint create() {
            final CustomDialogHint dialog = new CustomDialogHint(context);
            dialog.setContentView(R.layout.dialog_hint);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            TextView titleView = dialog.findViewById(R.id.dialog_hint_title);
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }

            TextView messageView = dialog.findViewById(R.id.dialog_hint_message);
            if (message != null) {
                messageView.setText(message);
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                messageView.setHighlightColor(Color.TRANSPARENT);
            } else {
                messageView.setVisibility(View.GONE);
            }

            Button positiveButton = dialog.findViewById(R.id.dialog_hint_positive);
            Button negativeButton = dialog.findViewById(R.id.dialog_hint_negative);
            bindButton(dialog, positiveButton, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, negativeButton, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            if (positiveText == null || negativeText == null) {
                dialog.findViewById(R.id.dialog_hint_divider).setVisibility(View.GONE);
            }
            return dialog;
        }

        private static void bindButton(final CustomDialogHint dialog, Button button, CharSequence text,
                                       final DialogInterface.OnClickListener listener, final int which) {
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
