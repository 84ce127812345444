/*
 * A form where the user suggests a song by title, name, artist and description. The submit button
 * requires a title and a description, then submitSuggestion checks for a network. When online, it
 * builds a request with SongHelper.buildSongRequest and runs SuggestionCheckTask. That task's
 * listener shows the progress dialog on start and dismisses it on completion. Only the result "1"
 * clears the form and shows the success dialog; any other result leaves the typed text in place.
 * Without a network only a toast is shown.
 */
package com.valsazo.khmersong;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.valsazo.utils.SongHelper;

import app.remote.listener.SuggestionListener;
import app.remote.task.SuggestionCheckTask;

public class SuggestionActivity extends AppCompatActivity {

    private SongHelper themeHelper;
    /**
     * Shared by the task listener's onStart and onComplete; it is created once in onCreate.
     */
    private ProgressDialog progressDialog;
    private EditText titleInput;
    private EditText nameInput;
    private EditText artistInput;
    private EditText descriptionInput;

    /**
     * The OK button's handler is empty; pressing it just closes the dialog.
     */
    private void showSuccessDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.upload_success));
        dialog.setMessage(message);
        dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    public void submitSuggestion() {
        if (themeHelper.isNetworkAvailable()) {
            // The field values are read when the task is built, so edits made during the upload do
            // not change what is sent.
            SuggestionCheckTask checkTask =
                    new SuggestionCheckTask(new SuggestionListener() {
                        @Override
                        public void onComplete(String result) {
                            progressDialog.dismiss();
                            // Any result other than "1" closes the progress dialog and keeps the
                            // form as typed, so the user can send it again.
                            if (result.equals("1")) {
                                nameInput.setText("");
                                titleInput.setText("");
                                artistInput.setText("");
                                descriptionInput.setText("");
                                showSuccessDialog(getResources().getString(R.string.suggestion_completed));
                            }
                        }

                        @Override
                        public void onStart() {
                            progressDialog.show();
                        }
                    }, themeHelper.buildSongRequest(nameInput.getText().toString(), titleInput.getText().toString(),
                            artistInput.getText().toString(), descriptionInput.getText().toString()));

            checkTask.execute();

        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        themeHelper = new SongHelper(this);
        themeHelper.applyRtlLayout(getWindow());
        // Both window tweaks are applied before the views are looked up.
        themeHelper.setTransparentStatusBar(getWindow());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        Toolbar toolbar = findViewById(R.id.toolbar_sugg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button submitBtn = findViewById(R.id.button_sugg_submit);
        descriptionInput = findViewById(R.id.et_description);
        titleInput = findViewById(R.id.et_title);
        nameInput = findViewById(R.id.et_name);
        artistInput = findViewById(R.id.et_artist);

        // The submit button gets a rounded background in the primary color.
        submitBtn.setBackground(
                themeHelper.createRoundedBackground(getResources().getColor(R.color.colorPrimary)));
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only title and description are required, and the check is not trimmed, so a
                // title of " " passes; name and artist may be left empty.
                if (titleInput.getText().toString().equals("")) {
                    Toast.makeText(SuggestionActivity.this,
                            SuggestionActivity.this.getString(R.string.enter_song_title), Toast.LENGTH_SHORT).show();
                } else if (descriptionInput.getText().toString().equals("")) {
                    Toast.makeText(SuggestionActivity.this,
                            SuggestionActivity.this.getString(R.string.enter_song_desc), Toast.LENGTH_SHORT).show();
                } else {
                    submitSuggestion();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back and closes this screen.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
