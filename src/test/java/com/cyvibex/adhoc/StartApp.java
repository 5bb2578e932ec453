/*
 * Runs the whole app once against the stub server: the splash, then MainActivity built from the
 * intent the splash starts, then waiting until the content fragment is present. It prints the
 * toolbar title and every visible non-empty text, and renders the window with native graphics into
 * a PNG. Because it uses no Stubs rule, it starts and stops the stub server itself.
 */
package com.cyvibex.adhoc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvibex.Stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the app against the stub server, from the splash to the main screen,
 * whose texts it prints and which it draws to target/start/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The finally block stops the server even when a wait or a file write throws.
        Stubs.start();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent[] next = new Intent[1];
            // Each poll advances main-looper time by 100 ms so that the splash's delayed start can
            // fire while the load finishes.
            Stubs.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return (next[0] = shadowOf(splash).getNextStartedActivity()) != null;
            });
            // Building MainActivity with the splash's own intent gives it the same extras the
            // splash passed on.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
            View root = main.getWindow().getDecorView();
            // Each poll measures and lays out the window so that added fragments get their views,
            // and it stops once the content container holds a fragment.
            Stubs.await(() -> {
                layout(root);
                return main.getFragmentManager().findFragmentById(R.id.contentContainer) != null;
            });
            // A final layout after the fragment is added gives every view its size before texts
            // are read and the screen is drawn.
            layout(root);
            System.out.println("Title: " + main.getToolbar().getTitle());
            printTexts(root);

            // After layout the root is 720 by 1280, so the bitmap covers the whole window.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/start/main.png");
            // mkdirs creates target/start when it is missing; its result is not checked.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen: " + out.getAbsolutePath());
        } finally {
            Stubs.stop();
        }
    }

    private static void layout(View root) {
        // 720 by 1280 pixels corresponds to the 360 by 640 dp of the configured qualifiers at
        // xhdpi, which scales by 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /**
     * Depth-first walk over the view tree, printing in the order the views appear.
     */
    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
