/*
 * Dialog driven by an Action. onCreate fills the custom_dialog layout from the action's extra
 * through SafeMap, and each button calls answer. answer closes the dialog and builds the reply
 * action for the callback. Because the dialog is non-cancelable, the callback hears only from the
 * two buttons.
 */
package com.lanbero.gamesdk.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanbero.gamesdk.R;
import com.lanbero.gamesdk.common.ActionCallback;
import com.lanbero.gamesdk.common.action.Action;

/**
 * A message box made from an action's extra: "title", "message", an action button showing
 * "actionText", and a cancel button only when "cancel" is true. A button press closes it and
 * hands the callback an action of the same name and tag whose extra "action" is "action" or
 * "cancel".
 */
public class CustomDialog extends Dialog {
    private final Action action;
    private final ActionCallback callback;

    public CustomDialog(Context context, Action action, ActionCallback callback) {
        super(context, R.style.DlgTheme);
        this.action = action;
        this.callback = callback;
        // Back press and outside touch do nothing, so the dialog ends only through a button.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        ((TextView) findViewById(R.id.dialog_title)).setText(SafeMap.transformTo(action.extra, "title", ""));
        ((TextView) findViewById(R.id.dialog_message)).setText(SafeMap.transformTo(action.extra, "message", ""));
        TextView actionButton = findViewById(R.id.dialog_action);
        actionButton.setText(SafeMap.transformTo(action.extra, "actionText", ""));
        actionButton.setOnClickListener(v -> answer("action"));
        View cancelButton = findViewById(R.id.dialog_cancel);
        // A nonzero number or the text "true" in any case also shows the button, through SafeMap's
        // Boolean conversion.
        cancelButton.setVisibility(SafeMap.transformTo(action.extra, "cancel", Boolean.FALSE) ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(v -> answer("cancel"));
    }

    private void answer(String operation) {
        // Dismissed before the callback runs, so the dialog is already closed even if the callback
        // throws.
        dismiss();
        // Only the name and tag are copied; none of the original extra is passed back.
        Action reply = new Action(action.action, action.tag);
        reply.extra.put("action", operation);
        callback.onActionCallback(reply);
    }
}
