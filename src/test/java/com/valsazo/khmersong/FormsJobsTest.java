/*
 * Drives three screens reached from the main screen's navigation drawer under Robolectric: the
 * suggestion form, the report screen for the song shown in the player panel, and the settings
 * switch for notifications. Each test starts from a MainActivity built in setUp. openFromDrawer
 * then takes the test to the screen it needs, and small helpers type into and read views by id.
 * Results are checked through the latest toast, the latest dialog and the suggestions recorded by
 * the TestSupport.api stub. The suggestion tests also change the static AppConfig.apiUrl and the
 * shadowed ConnectivityManager partway through.
 */
package com.valsazo.khmersong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.EventBusHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.remote.model.Song;

/**
 * Jobs 16-18: suggest a song, report the playing song, the notification setting.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsJobsTest {

    private MainActivity main;

    /**
     * The two TestSupport calls run before the activity is built, so MainActivity's create, start
     * and resume in setup() already see their effects.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.grantStorage();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks a drawer item as the user does and launches the screen it starts. */
    private Activity openFromDrawer(int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Flags of 0 run the item's handler as a tap would. Robolectric only records the activity
        // that handler starts, so launchNext is what gives the test a live instance of it.
        nav.getMenu().performIdentifierAction(itemId, 0);
        return TestSupport.launchNext(main);
    }

    /**
     * The cast needs the id to belong to an EditText, or it throws ClassCastException; setText
     * replaces any text already there.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * EditText is a TextView, so this one helper reads both typed form fields and plain labels
     * such as the report screen's.
     */
    private static String field(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The stub must later show these four values under the keys name, title, singer and
     * description, so the artist field travels as singer.
     */
    private static void fill(Activity form) {
        type(form, R.id.et_name, "Dara");
        type(form, R.id.et_title, "Old River");
        type(form, R.id.et_artist, "Chan Vuthy");
        type(form, R.id.et_description, "Please add it");
    }

    @Test
    public void suggestionNeedsTitleThenDescriptionAndIsPosted() {
        Activity form = openFromDrawer(R.id.nav_suggest);
        assertTrue(form instanceof SuggestionActivity);
        View submit = form.findViewById(R.id.button_sugg_submit);
        // The size is taken first so the test only counts its own post, whatever the stub already
        // holds.
        int before = TestSupport.api.suggestions().size();

        // With all fields empty the title toast shows; with only the title set the description
        // toast shows, so the title is checked before the description.
        submit.performClick();
        assertEquals(form.getString(R.string.enter_song_title), ShadowToast.getTextOfLatestToast());
        type(form, R.id.et_title, "Old River");
        submit.performClick();
        assertEquals(form.getString(R.string.enter_song_desc), ShadowToast.getTextOfLatestToast());

        fill(form);
        submit.performClick();
        // A cleared title field marks the end of a successful post, so the test waits on it
        // instead of on a fixed delay.
        TestSupport.waitUntil(() -> field(form, R.id.et_title).isEmpty());
        List<Map<String, String>> sent = TestSupport.api.suggestions();
        // Exactly one new record: one submit makes one post.
        assertEquals(before + 1, sent.size());
        Map<String, String> fields = sent.get(sent.size() - 1);
        assertEquals("Dara", fields.get("name"));
        assertEquals("Old River", fields.get("title"));
        assertEquals("Chan Vuthy", fields.get("singer"));
        assertEquals("Please add it", fields.get("description"));

        // Success shows an AppCompat AlertDialog and empties the other three fields as well as the
        // title.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing());
        assertTrue(shows(dialog, form.getString(R.string.suggestion_completed)));
        for (int id : new int[]{R.id.et_name, R.id.et_artist, R.id.et_description})
            assertEquals("", field(form, id));
    }

    /**
     * Walks every TextView under the dialog's decor view and needs an exact text match; it returns
     * false when none matches.
     */
    private static boolean shows(Dialog dialog, String text) {
        for (TextView view : TestSupport.find(dialog.getWindow().getDecorView(), TextView.class))
            if (text.equals(view.getText().toString()))
                return true;
        return false;
    }

    /** A suggestion not sent (no network) or not taken (no id in the answer) leaves the form as typed. */
    @Test
    public void suggestionNotSentKeepsTheForm() {
        Activity form = openFromDrawer(R.id.nav_suggest);
        int before = TestSupport.api.suggestions().size();
        fill(form);
        // The live network info is kept so it can be restored later; a null active network is what
        // the form reads as offline.
        ConnectivityManager connectivity = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        form.findViewById(R.id.button_sugg_submit).performClick();
        assertEquals(form.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());
        // Waiting 500 ms gives any post that slipped through time to reach the stub before the
        // count is compared.
        TestSupport.idleFor(500);
        assertEquals(before, TestSupport.api.suggestions().size());
        assertEquals("Old River", field(form, R.id.et_title));

        // The network is back, but the server answers without an id.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // AppConfig.apiUrl is static, so from here on every request this screen makes goes to the
        // stub's /missing path.
        AppConfig.apiUrl = TestSupport.api.baseUrl() + "/missing";
        form.findViewById(R.id.button_sugg_submit).performClick();
        // The newest dialog right after the click is taken as the progress dialog; its hiding
        // marks the end of the request.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil(() -> !progress.isShowing());
        assertEquals(before, TestSupport.api.suggestions().size());
        assertEquals("Old River", field(form, R.id.et_title));
        assertEquals("Please add it", field(form, R.id.et_description));
    }

    @Test
    public void reportShowsThePlayingSongAndRefusesAnEmptyReport() {
        View root = main.getWindow().getDecorView();
        // The list screen queues the tapped song and sends ACTION_PLAY; the service, once the
        // song is ready, posts it to the panel: that post is made here, the song is not played.
        TestSupport.waitUntil(() -> !songRows(root).isEmpty());
        // songRows keeps only rows that have a title view, so the first entry is a song row.
        View row = songRows(root).get(0);
        String title = TestSupport.text(row, R.id.tv_title);
        // The row's texts are captured before the tap so the report screen can be compared with
        // what the list showed.
        String[] shown = {TestSupport.text(row, R.id.tv_duration), TestSupport.text(row, R.id.tv_views), TestSupport.text(row, R.id.tv_download)};
        row.findViewById(R.id.item_container).performClick();
        // getNextStartedService removes the intent it returns from the shadow's queue.
        Intent play = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals("action.ACTION_PLAY", play.getAction());
        Song playing = AppConfig.songList.get(AppConfig.playPosition);
        EventBusHolder.getEventBus().post(playing);
        assertEquals(title, TestSupport.text(root, R.id.tv_player_title));

        main.findViewById(R.id.tv_player_report).performClick();
        Activity report = TestSupport.launchNext(main);
        assertTrue(report instanceof ReportActivity);
        assertEquals(title, field(report, R.id.tv_report_song_name));
        assertEquals(shown[0], field(report, R.id.tv_report_song_duration));
        assertEquals(shown[1], field(report, R.id.tv_report_song_views));
        assertEquals(shown[2], field(report, R.id.tv_report_song_downloads));
        // Checking for a category first means the next comparison is made against real text.
        assertNotNull(playing.getCategory());
        assertEquals(playing.getCategory(), field(report, R.id.tv_report_song_cat));
        ImageView image = report.findViewById(R.id.iv_report_song);
        // The stub's images are 32 px squares; the placeholder is larger.
        TestSupport.waitUntil(() -> {
            Drawable drawable = image.getDrawable();
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 32;
        });

        View submit = report.findViewById(R.id.button_report_submit);
        submit.performClick();
        assertEquals(report.getString(R.string.enter_report), ShadowToast.getTextOfLatestToast());
        // Clearing the latest toast means the next assertion passes only if the whitespace-only
        // report raises the toast again.
        ShadowToast.reset();
        // Three spaces count as an empty report.
        type(report, R.id.et_report, "   ");
        submit.performClick();
        assertEquals(report.getString(R.string.enter_report), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns an empty list while no list is shown. Only the list's laid-out children are
     * inspected, and rows without a title view are left out.
     */
    private static List<View> songRows(View root) {
        List<View> rows = new ArrayList<>();
        RecyclerView list = TestSupport.shownList(root);
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.tv_title) != null)
                rows.add(list.getChildAt(i));
        return rows;
    }

    @Test
    public void notificationSettingIsOnByDefaultAndKept() {
        // The generic findViewById infers SwitchCompat from the target variable, so no cast is
        // needed.
        SwitchCompat notification = openFromDrawer(R.id.nav_settings).findViewById(R.id.switch_notification);
        assertTrue(notification.isChecked());
        notification.performClick();
        assertFalse(notification.isChecked());

        // A new settings screen still shows the switch off, so the choice outlives the screen that
        // made it.
        SwitchCompat again = openFromDrawer(R.id.nav_settings).findViewById(R.id.switch_notification);
        assertFalse(again.isChecked());
        again.performClick();
        // Without a variable to infer from, the explicit type argument makes findViewById return a
        // SwitchCompat.
        assertTrue(openFromDrawer(R.id.nav_settings).<SwitchCompat>findViewById(R.id.switch_notification).isChecked());
    }
}
