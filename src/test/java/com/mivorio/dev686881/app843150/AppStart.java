/*
 * Robolectric test that starts every launcher activity of the app's package in turn. For each one
 * it waits until the screen's list has at least one item and runs the main looper ahead two
 * seconds. It then draws the window into a PNG under target and prints its path. The server and
 * the service host are created once before the loop and are shut down after the last screen.
 */
package com.mivorio.dev686881.app843150;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivorio.dev686881.app843150.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app as the system would: resolves the launcher entries from the manifest, starts each
 * screen with its services and the stand-in server, lets the looper run, and writes a picture of
 * each window to target/NAME.png. Run with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start();
        ServiceHost host = new ServiceHost(app);
        // Bound once and shared by every screen started in the loop below.
        host.bindScreenServices();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // setPackage limits the result to this app's own launcher entries.
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries) {
            // Each screen gets a copy of the MAIN/LAUNCHER intent aimed at its exact class, as a
            // launch from the home screen would.
            Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
            // setup runs the activity through create, start, resume and becoming visible.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Every launcher screen must have a RecyclerView with the id recycler for the wait
            // below to read it.
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Waits until an adapter is set and holds at least one item; a screen whose list stays
            // empty never passes.
            host.await("the list of " + entry.activityInfo.name,
                    () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // Runs the tasks posted on the paused main looper for the next two seconds before the
            // picture is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            View window = activity.getWindow().getDecorView();
            // Uses the laid-out size of the decor view; createBitmap throws if either side is 0.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // "com.example.MainActivity" gives "target/MainActivity.png"; the target folder must
            // already exist.
            File png = new File("target", entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1) + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + entry.activityInfo.name + " (" + list.getAdapter().getItemCount()
                    + " tracks): " + png.getAbsolutePath());
        }
        host.destroyAll();
        server.stop();
    }
}
