/*
 * Shows a report form for the song at AppConfig.playPosition in the shared song list. onCreate
 * fills in the song's title, duration, image, formatted view and download counts, and category,
 * and styles the submit button with a rounded primary-colour background. The submit button checks
 * the report text and shows toasts, and the toolbar's up arrow acts as Back.
 */
package com.valsazo.khmersong;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.valsazo.utils.AppConfig;
import com.valsazo.utils.SongHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.remote.model.Song;

public class ReportActivity extends AppCompatActivity {
    Song song;
    SongHelper uiHelper;
    Toolbar toolbar;
    Button submitButton;
    EditText reportEdit;
    TextView viewsText;
    TextView downloadsText;
    TextView nameText;
    TextView durationText;
    TextView avgRateText;
    TextView categoryText;
    ImageView songImage;

    ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // Shows the song playing now: the shared list's entry at playPosition.
        song = AppConfig.songList.get(AppConfig.playPosition);
        uiHelper = new SongHelper(this);
        uiHelper.applyRtlLayout(getWindow());
        uiHelper.setTransparentStatusBar(getWindow());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        toolbar = findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        // The up arrow enabled here is routed to Back in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        submitButton = findViewById(R.id.button_report_submit);
        reportEdit = findViewById(R.id.et_report);

        viewsText = findViewById(R.id.tv_report_song_views);
        downloadsText = findViewById(R.id.tv_report_song_downloads);

        nameText = findViewById(R.id.tv_report_song_name);
        durationText = findViewById(R.id.tv_report_song_duration);
        avgRateText = findViewById(R.id.tv_report_song_avg_rate);
        categoryText = findViewById(R.id.tv_report_song_cat);

        songImage = findViewById(R.id.iv_report_song);

        RatingBar ratingBar = findViewById(R.id.rb_report_song);

        submitButton.setBackground(uiHelper.createRoundedBackground(
                getResources().getColor(R.color.colorPrimary)));
        // Counts arrive as strings and are parsed as doubles before formatting. A non-numeric
        // string makes parseDouble throw NumberFormatException, and a null one throws
        // NullPointerException, so onCreate fails.
        viewsText.setText(uiHelper.formatCount(Double.parseDouble(song.getViews())));
        downloadsText.setText(uiHelper.formatCount(Double.parseDouble(song.getDownloads())));

        nameText.setText(song.getTitle());
        durationText.setText(song.getDuration());
        // Picasso loads the image asynchronously and shows placeholder_song until it arrives.
        RequestCreator request = Picasso.get().load(song.getImageUrl());
        request.placeholder(R.drawable.placeholder_song);
        request.into(songImage);

        // Falls back to the alternate category only when the main one is null, so an empty string
        // is still shown.
        categoryText.setText(song.getCategory() != null
                ? song.getCategory()
                : song.getAlternateCategory());

        avgRateText.setTypeface(avgRateText.getTypeface(), Typeface.BOLD);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Text that is empty or only whitespace triggers the enter-report prompt.
                if (reportEdit.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ReportActivity.this, getString(R.string.enter_report), Toast.LENGTH_SHORT).show();
                } else if (AppConfig.debugMode) {
                    showNoInternetMessage();
                }
            }
        });
    }

    /**
     * Shows the connection error toast only when the helper reports no network. Otherwise it does
     * nothing.
     */
    public void showNoInternetMessage() {
        if (!uiHelper.isNetworkAvailable()) {
            Toast.makeText(ReportActivity.this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled as Back.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
