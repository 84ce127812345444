/*
 * Drives one app launch under Robolectric. TestSupport first resets static state and points the
 * app at the stub API. The splash activity is then built, its storage request is granted, and the
 * activity it started is launched and polled until a list with rows shows. The test prints the
 * action bar title, the tab titles and each laid-out row's title and subtitle, then renders the
 * window to a PNG; it makes no assertions of its own.
 */
package com.valsazo.khmersong;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): runs the app from its launcher against the API stub, as a user opening it
 * would see it, prints the main screen and writes target/screenshot-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must come first, since TestSupport.api, used by the last line, stays null until this
        // starts the server.
        TestSupport.newProcess();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets 300 ms of main-looper time pass, delivering any started services, before the
        // splash's requests are read.
        TestSupport.idleFor(300);
        // The user answers the permission request with Allow.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]))
            TestSupport.grantStorage();
        // launchNext throws if no activity has been started yet; the cast expects MainActivity.
        MainActivity main = (MainActivity) TestSupport.launchNext(splash);
        View root = main.getWindow().getDecorView();
        // Polls for up to 30 s of wall time.
        TestSupport.waitUntil(() -> TestSupport.shownList(root) != null);

        System.out.println("== " + main.getSupportActionBar().getTitle() + " ==");
        TabLayout tabs = TestSupport.find(root, TabLayout.class).get(0);
        StringBuilder tabTitles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++)
            tabTitles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        System.out.println("tabs: " + tabTitles);
        RecyclerView list = TestSupport.shownList(root);
        // Only rows currently laid out are children, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.tv_title) != null)
                System.out.println("  " + TestSupport.text(row, R.id.tv_title) + " - " + TestSupport.text(row, R.id.tv_sub_title));
        }

        // createBitmap throws if the view has zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Resolved against the working directory; opening fails if target does not exist.
        File file = new File("target/screenshot-main.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        TestSupport.api.stop();
    }
}
