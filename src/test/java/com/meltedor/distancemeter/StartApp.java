/*
 * Runs the app from its launcher intent through each activity it starts. The main looper moves on
 * 250 ms at a time until the current activity starts nothing more for 10 s. The last activity's
 * window is then drawn into a bitmap and written as a PNG. Native graphics mode makes draw()
 * produce real pixels.
 */
package com.meltedor.distancemeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does, with Robolectric as the host: the launcher activity named in the
 * manifest, then each activity it starts, the main looper's clock running meanwhile, until the app
 * rests. The screen it reaches is written to target/screens/start.png. Not part of the default test
 * run (its name matches no test pattern): the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user allows the camera when the app asks
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The launcher intent comes from the manifest, and its component names the activity class
        // to build.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            System.out.println("start: " + intent.getComponent().getClassName());
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // One handover at a time: the current activity is polled for a started intent every
            // 250 ms, up to 40 polls; if none comes, the outer loop ends and activity is the
            // screen the app rests on.
            intent = null;
            for (int ms = 0; ms < 10000 && intent == null; ms += 250) {
                ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        // One more second lets the last screen's posted work settle before drawing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/start.png");
        // mkdirs creates target/screens, relative to the working directory, when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("rests on " + activity.getClass().getName() + "; screen: " + png.getAbsolutePath());
    }
}
