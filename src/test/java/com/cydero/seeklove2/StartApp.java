/*
 * Finds the app's launcher activity through the package manager and takes it through its lifecycle
 * under Robolectric, with native graphics on a fixed 360x640 dp xhdpi screen. It then walks the
 * decor view's tree to print its texts and renders the decor view into an ARGB bitmap.
 */
package com.cydero.seeklove2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydero.seeklove2.application.LokApp;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not part of the test run: starts the stand-in server, then LokApp
 * with its launcher page in Robolectric; prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void start() throws Exception {
        Intent launch = LokApp.getInstance().getPackageManager().getLaunchIntentForPackage(LokApp.getInstance().getPackageName());
        // The launcher class comes from the manifest's launch intent, so whichever activity is
        // declared the launcher runs; asSubclass throws ClassCastException if that activity is not
        // a BaseActivity.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        View screen = Robolectric.buildActivity(launcher.asSubclass(BaseActivity.class), launch).setup().get().getWindow().getDecorView();
        // Drains the work posted during setup before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        print(screen);

        // The size comes from the laid-out decor view, and createBitmap throws if the width or
        // height is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so a target folder must exist in the working directory, or
        // FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    private static void print(View view) {
        // Only views that are shown are printed; an empty TextView with no hint prints "[null]".
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        // Depth-first and in child order, so the output follows the order of the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
