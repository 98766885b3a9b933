/*
 * Shows an alert with a title, a message and one button that only closes it.
 */
package zaltaren.dashehui.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 提示框
 */
public class ViewUtil {

    public static void showInfoWindow(Context ctx, String title, String message, String button) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
                .setPositiveButton(button, null).show();
    }
}
