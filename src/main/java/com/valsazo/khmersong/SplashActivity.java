/*
 * A full-screen splash screen that opens MainActivity after a delay of 300 ms. On Android 6.0 and
 * later it first asks for storage write access if that is not yet granted. It then posts the
 * MainActivity launch right away, without waiting for the user's answer. The launch clears the
 * activities above MainActivity in the task and finishes the splash.
 */
package com.valsazo.khmersong;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class SplashActivity extends AppCompatActivity {

    /**
     * Each runnable has its own handler, and onDestroy removes each runnable from its handler.
     */
    private final Handler handler = new Handler();
    private final Handler fallbackHandler = new Handler();
    protected Runnable launchMainRunnable = () -> {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    };
    protected Runnable requestPermissionRunnable = () -> {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Asks only when the permission is missing. The request code is 202 when a rationale
        // should be shown, with a toast, and 200 otherwise.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int requestCode = 200;
            if (shouldShowRequestPermissionRationale(perms[0])) {
                requestCode = 202;
                Toast.makeText(this, "If you later decline the permission, you must accept it directly in the settings.", Toast.LENGTH_SHORT).show();
            }

            requestPermissions(perms, requestCode);
        }
        // Posted straight after the request, so MainActivity opens whether or not the user grants
        // the permission.
        fallbackHandler.post(launchMainRunnable);
    };

    void hideSystemUi() {
        // Hides the status bar while the splash is visible.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        hideSystemUi();
        // shouldShowRequestPermissionRationale and requestPermissions exist only from API 23, so
        // older devices skip straight to the delayed launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            handler.postDelayed(requestPermissionRunnable, 300);
        else fallbackHandler.postDelayed(launchMainRunnable, 300);
    }

    @Override
    protected void onDestroy() {
        // Left before the delay ran out (Back), the splash opens nothing after it is gone.
        handler.removeCallbacks(requestPermissionRunnable);
        fallbackHandler.removeCallbacks(launchMainRunnable);
        super.onDestroy();
    }

}
