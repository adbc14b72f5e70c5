/*
 * The progress box is built entirely in code in the constructor, then configured through chained
 * setters and opened with show(). create() binds to AppSDK's current activity, so it must be
 * called while that activity is set and on its UI thread. The dialog cannot be cancelled by the
 * user, so only dismiss() closes it. The label is also kept in a field so that setProgress can
 * rebuild the text with a percentage.
 */
package com.lanbero.gamesdk.common.utils.loading;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanbero.gamesdk.common.AppSDK;

/**
 * A modal progress box over the SDK's activity: a spinner and a label, which also shows the
 * progress in percent of the max once one is set.
 */
public class KProgressHUD {
    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView labelView;
    /**
     * Starts empty, so setProgress before setLabel shows only " 50%".
     */
    private String label = "";

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // 24dp in pixels; for example, density 2.0 gives 48 px.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        box.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context);
        labelView = new TextView(context);
        box.addView(progressBar);
        box.addView(labelView);
        dialog.setContentView(box);
    }

    public static KProgressHUD create() {
        return new KProgressHUD(AppSDK.getInstance().getActContext());
    }

    public KProgressHUD setStyle(Style style) {
        progressBar.setIndeterminate(style == Style.SPIN_INDETERMINATE);
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        labelView.setText(label);
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        progressBar.setMax(maxProgress);
        return this;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Integer percent: max 200 and progress 50 give 50*100/200 = 25, shown as "label 25%".
        // Math.max keeps a max of 0 from dividing by zero.
        labelView.setText(label + " " + progress * 100 / Math.max(progressBar.getMax(), 1) + "%");
    }

    public KProgressHUD show() {
        // The isShowing checks make repeated show() or dismiss() calls harmless.
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
