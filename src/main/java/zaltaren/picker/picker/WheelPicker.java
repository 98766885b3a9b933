/*
 * Builds a full-width white dialog pinned to the bottom of the screen and shows it. A two-button
 * bar sits above a wheel area that each subclass supplies through makeWheelView. Confirm closes
 * the dialog and, when a listener is set, passes it the subclass's getSelected result; cancel only
 * closes. Each showAtBottom call builds a new view tree and a new dialog, so makeWheelView runs
 * once per showing.
 */
package zaltaren.picker.picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 滚轮选择器基类：在屏幕底部弹出，带"取消"与"确定"按钮
 */
public abstract class WheelPicker<T> {

    public interface OnWheelListener<T> {
        void onSubmit(T data);
    }

    /**
     * Protected so that subclasses create their wheel views with the same Activity context.
     */
    protected Activity activity;
    private OnWheelListener<T> listener;
    /**
     * Assigned in showAtBottom before show. The click handlers read this field when clicked
     * instead of capturing a local.
     */
    private Dialog dialog;

    public WheelPicker(Activity activity) {
        this.activity = activity;
    }

    public void setOnWheelListener(OnWheelListener<T> listener) {
        this.listener = listener;
    }

    /**
     * 滚轮区域
     */
    protected abstract View makeWheelView();

    /**
     * 当前选中项
     */
    protected abstract T getSelected();

    public void showAtBottom() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(activity);
        Button cancel = new Button(activity);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button submit = new Button(activity);
        submit.setText("确定");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read from the wheels after dismiss. With no listener set, the
                // choice is dropped.
                dialog.dismiss();
                if (listener != null) {
                    listener.onSubmit(getSelected());
                }
            }
        });
        bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        // The bar is added first, so the buttons sit above the wheels in the vertical root.
        root.addView(makeWheelView());

        dialog = new Dialog(activity);
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        // Done after setContentView: the window spans the screen width and wraps its height around
        // the bar and the wheels.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
}
