package com.valsazo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.valsazo.khmersong.services.PlayerService;

/**
 * Turns a media button press into a toggle request for PlayerService, and only while that service
 * already exists.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Received!", Toast.LENGTH_SHORT).show();
        // Double-check action, to be sure
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // abortBroadcast is skipped on this path, so other receivers still see the broadcast.
            return;
        }

        // Get KeyEvent from intent
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A media button broadcast can arrive without a key event; there is nothing to act on
        // then.
        if (event == null) {
            return;
        }

        // In case we receive repeated events with different meaning, get only down-press
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // And only if the service is running
            if (PlayerService.getInstance() != null) {
                // Send our action to PlayerService
                Intent musicIntent = new Intent(context, PlayerService.class);
                // PlayerService must handle this exact action string, or the press does nothing.
                musicIntent.setAction("action.ACTION_TOGGLE");
                context.startService(musicIntent);
            }
        }

        // Stop the broadcast from reaching other receivers
        abortBroadcast();
    }

}
