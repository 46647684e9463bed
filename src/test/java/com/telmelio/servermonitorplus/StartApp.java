/*
 * Runs the app's start screen as one test. start() takes the activity name or resolves it, builds
 * and settles that activity, and draws its decor view into an offscreen bitmap. It then hands the
 * same view tree to printTexts, which walks it depth first. Only the main looper is advanced, so
 * work on other threads may not have finished when the picture is taken.
 */
package com.telmelio.servermonitorplus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: starts the activity that the manifest names for MAIN/LAUNCHER,
 * as Android would, with the real Application class, lets the main looper run, saves a picture of
 * the screen to target/screen.png and prints the texts on screen.
 * -Dstart.activity=<class name> starts that screen by an explicit Intent instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limiting the launcher query to the app's own package keeps resolveActivity from picking
        // another app's entry, and the same Intent is then used to start the activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = launcher.activityInfo.name;
        }
        // Setting the class name makes the Intent explicit in both cases, while it still carries
        // MAIN and LAUNCHER.
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // Five idles of 200 ms move the looper clock 1 s ahead in all, which runs posted and
        // delayed work that falls due in that time.
        for (int i = 0; i < 5; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand at exactly 1080 by 1920 gives the tree the same fixed
        // size as the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen.file", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
