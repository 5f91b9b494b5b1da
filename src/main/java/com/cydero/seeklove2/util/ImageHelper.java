/*
 * Loads an image from the network into a circular view, makes file Uris for the camera and crop
 * output, and deletes those files afterwards. The download runs on ApplicationUtil's single-thread
 * executor. The finished drawable is then posted back to the view's thread. The view keeps the
 * placeholder when the URL is empty, the download fails, or the bytes are not an image.
 */
package com.cydero.seeklove2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cydero.seeklove2.application.LokApp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class ImageHelper {

    /**
     * 圆形显示网络图片, 地址为空或下载失败时显示占位图
     */
    public static void loadCircleImage(final String url, final ImageView view, int placeholder) {
        // The placeholder goes in first, so the view never keeps showing an earlier image while
        // the new one downloads.
        view.setImageResource(placeholder);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The download runs off the main thread, queued behind any other work on the shared
        // executor.
        ApplicationUtil.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data that is not an image, and the placeholder
                    // then stays.
                    if (bitmap == null) {
                        return;
                    }
                    final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
                    drawable.setCircular(true);
                    // The drawable is built on the worker thread but set through view.post,
                    // because views may only be changed on the UI thread.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageDrawable(drawable);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 拍照或裁剪图片的保存地址
     */
    public static Uri createOriginalImageUri() {
        File dir = LokApp.getInstance().getExternalFilesDir(null);
        // The name is "IMG_" plus the current time in milliseconds, so two calls in the same
        // millisecond get the same file.
        return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    public static void deleteCropImageByUri(Uri uri) {
        if (uri != null) {
            // Uses the Uri's path directly, so this only works for file: Uris; the result of
            // delete() is ignored.
            new File(uri.getPath()).delete();
        }
    }
}
