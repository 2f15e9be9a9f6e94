/*
 * Runs the whole app once under Robolectric with native graphics. AppRun.connect supplies the
 * BackendServer the app talks to, and a verified driver can be set up after permissions are
 * granted. The launcher activity is then built, and each activity it starts is followed until
 * AppRun.follow returns null. The last screen's visible texts are printed depth-first, and its
 * decor view is laid out at 480x800 and drawn into a PNG.
 */
package com.jallalin.yaxi.driver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallalin.yaxi.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README), not a test: starts the backend stand-in, points the app at it and
 * launches the launcher activity, then prints the screen it reaches and draws it to
 * target/start-screen.png. With -Dstart.driver=verified a verified driver is stored first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = AppRun.connect();
        // The constant is compared first, so an unset property (null) simply takes the plain path
        // without a verified driver.
        if ("verified".equals(System.getProperty("start.driver"))) {
            AppRun.grantPermissions();
            AppRun.verifiedDriver(server);
        }
        Activity screen = Robolectric.buildActivity(YaxiDriverMainActivity.class).setup().get();
        // Each activity that is followed replaces screen, so the loop ends holding the last screen
        // reached.
        for (Activity next; (next = AppRun.follow(screen)) != null; ) {
            screen = next;
        }
        AppRun.settle(3000, () -> false);
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        // Measure and layout use the same 480 by 800 size as the bitmap, so the drawn view fills
        // the image exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap image = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so texts under an
        // invisible container are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; buttons and edit fields are TextViews too, so their labels and
        // contents print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
