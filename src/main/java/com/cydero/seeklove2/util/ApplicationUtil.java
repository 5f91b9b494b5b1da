/*
 * Holds static helpers shared by the pages. One single-thread executor runs background work, and
 * ImageHelper queues its downloads on it. A static field remembers the most recently created
 * loading dialog, so dismissLoadingDialog can close it from any callback. Other helpers start an
 * activity with optional extras, read the picked image Uri, check whether external storage is
 * mounted, and show a short toast.
 */
package com.cydero.seeklove2.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplicationUtil {

    /**
     * With one thread, queued tasks such as image downloads run one after another, never in
     * parallel.
     */
    public static ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Holds only the latest dialog. Creating a second one replaces the reference, so the first can
     * no longer be dismissed through this class.
     */
    private static Dialog loadingDialog;

    public static void jumpToActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /**
     * 相册返回的图片地址
     */
    public static Uri getUri(Context context, Intent data) {
        return data.getData();
    }

    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static Dialog createLoadingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("加载中...");
        // The back key cannot close this dialog, so callers must call dismissLoadingDialog after
        // both success and failure.
        dialog.setCancelable(false);
        loadingDialog = dialog;
        return dialog;
    }

    public static void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a repeated call does
        // nothing.
        loadingDialog = null;
    }
}
