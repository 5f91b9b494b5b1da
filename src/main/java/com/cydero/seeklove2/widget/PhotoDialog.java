/*
 * Wraps an AlertDialog.Builder to show a titled list of choices, with each setter returning this
 * for chaining. The click handler set in setItems reads the listener field at click time, so
 * setOnActionClickListener may be called before or after setItems. The callback gets the index of
 * the tapped item.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * 选项列表对话框, 点击第i项回调onActionClick(i)后关闭
 */
public class PhotoDialog {
    private AlertDialog.Builder builder;
    private OnActionClickListener listener;

    public PhotoDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public PhotoDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public PhotoDialog setItems(String[] items) {
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener a tap does nothing here, but the list dialog still closes.
                if (listener != null) {
                    listener.onActionClick(which);
                }
            }
        });
        return this;
    }

    public PhotoDialog setOnActionClickListener(OnActionClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // Each call builds and shows a new dialog from the same builder.
        builder.show();
    }

    public interface OnActionClickListener {
        void onActionClick(int which);
    }
}
