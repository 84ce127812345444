/*
 * Hosts the app's main screen, a navigation drawer whose choices either swap the browsing fragment
 * in R.id.fragment or open another activity or an external link. onCreate inflates content_main
 * into the base layout's content frame, registers this class as the drawer listener and opens the
 * dashboard. Every fragment choice goes through switchFragment, which puts non-dashboard screens
 * on the back stack and replaces the container for the dashboard. onBackPressed unwinds in a fixed
 * order and ends at an exit confirmation. The static AppConfig.mainActivityRunning flag is true
 * from onCreate until onDestroy, which also stops PlayerService when nothing is playing.
 */
package com.valsazo.khmersong;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.MediaUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import androidx.media3.common.Player;
import app.browse.AlbumProductionFragment;
import app.browse.AlbumsFragment;
import app.browse.ArtistsFragment;
import app.browse.CategoryFragment;
import app.browse.DashboardFragment;
import app.browse.DownloadFragment;
import app.browse.FavoriteSongsFragment;
import app.browse.PlaylistFragment;
import app.browse.RecentSongsFragment;
import app.browse.SongByFragment;

import java.util.EventListener;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, EventListener {
    /**
     * Set in onCreate before showDashboard runs, because switchFragment and onBackPressed both
     * read the back stack through it.
     */
    private FragmentManager fragmentManager;

    /**
     * Asks before leaving. Only the positive button finishes the activity, and the negative one
     * just closes the dialog. From Lollipop on, the dialog uses R.style.ThemeDialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new AlertDialog.Builder(this, R.style.ThemeDialog)
                : new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.exit));
        builder.setMessage(getString(R.string.sure_exit));
        builder.setPositiveButton(getString(R.string.exit), (dialog, which) -> finish());
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {});
        builder.show();
    }

    private String buildFacebookUrl(Context context) {
        String facebookPageUrl = getString(R.string.facebook_url);
        String facebookPageId = getString(R.string.facebook_id);
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo("com.facebook.katana", 0);
            // Newer Facebook app versions open pages through the facewebmodal link
            return info.versionCode >= 3002850
                    ? "fb://facewebmodal/f?href=" + facebookPageUrl
                    : "fb://page/" + facebookPageId;
        } catch (PackageManager.NameNotFoundException e) {
            // The package is not installed, so the intent gets the plain web page URL.
            return facebookPageUrl;
        }
    }

    /**
     * Shown on start. The home item is checked here because switchFragment does not change the
     * drawer selection.
     */
    private void showDashboard() {
        switchFragment(new DashboardFragment(), getResources().getString(R.string.dashboard));
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * Handles a drawer choice. Browse items build a fragment and pass it with its localized title
     * to switchFragment, while suggest, settings, page and rating open activities or links
     * instead. The drawer is closed for every item, and true is returned so the item is shown as
     * selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int titleRes;
        androidx.fragment.app.Fragment selectedFragment;
        Intent activityIntent;
        switch (item.getItemId()) {
            case R.id.nav_home:
                selectedFragment = new DashboardFragment();
                titleRes = R.string.dashboard;
                switchFragment(selectedFragment, getString(titleRes));
                break;
            case R.id.nav_recent:
                selectedFragment = new RecentSongsFragment();
                titleRes = R.string.recent;
                switchFragment(selectedFragment, getString(titleRes));
                break;
            case R.id.nav_downloads:
                // Without storage permission nothing is switched, but the drawer still closes
                // below.
                if (MediaUtils.hasStoragePermission(currentActivity)) {
                    selectedFragment = DownloadFragment.newInstance();
                    titleRes = R.string.downloads;
                    switchFragment(selectedFragment, getString(titleRes));
                }
                break;
            case R.id.nav_myplaylist:
                selectedFragment = new PlaylistFragment();
                titleRes = R.string.myplaylist;
                switchFragment(selectedFragment, getString(titleRes));
                break;
            case R.id.nav_favourite:
                selectedFragment = new FavoriteSongsFragment();
                titleRes = R.string.favourite;
                switchFragment(selectedFragment, getString(titleRes));
                break;
            case R.id.nav_allsongs:
                selectedFragment = SongByFragment.newInstance("\u1785\u1798\u17d2\u179a\u17c0\u1784\u1790\u17d2\u1798\u17b8\u17d7", "", "sort");
                titleRes = R.string.all_songs;
                switchFragment(selectedFragment, getString(titleRes));
                break;
            case R.id.nav_artist:
                selectedFragment = new ArtistsFragment();
                titleRes = R.string.artist;
                switchFragment(selectedFragment, getString(titleRes));
                break;
            case R.id.nav_albums:
                selectedFragment = new AlbumsFragment();
                titleRes = R.string.albums;
                switchFragment(selectedFragment, getString(titleRes));
                break;
            case R.id.nav_category:
                selectedFragment = new CategoryFragment();
                titleRes = R.string.category;
                switchFragment(selectedFragment, getString(titleRes));
                break;
            case R.id.nav_production:
                selectedFragment = new AlbumProductionFragment();
                titleRes = R.string.production;
                switchFragment(selectedFragment, getString(titleRes));
                break;
            case R.id.nav_suggest:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
            case R.id.facebook_page:
                activityIntent = new Intent(Intent.ACTION_VIEW);
                activityIntent.setData(Uri.parse(buildFacebookUrl(this)));
                startActivity(activityIntent);
                break;
            case R.id.nav_rate_app:
                String packageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
                break;
            case R.id.nav_settings:
                activityIntent = new Intent(this, SettingActivity.class);
                startActivity(activityIntent);
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows a fragment under the given title, which also serves as its tag and back-stack name. A
     * title equal to the dashboard string takes the replace branch, and any other title takes the
     * add branch.
     */
    public void switchFragment(androidx.fragment.app.Fragment fragment, String title) {
        // Popping the back stack first, so each menu choice starts from the root fragment rather
        // than stacking on the previous one. The pops run at once, so the count read below is the
        // emptied stack's.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) fragmentManager.popBackStackImmediate();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Non-dashboard screens are added on top of the showing one. That screen is hidden rather
        // than removed, so Back returns to it with its state intact.
        if (!title.equals(getString(R.string.dashboard))) {
            int stackCount = fragmentManager.getBackStackEntryCount();
            // With stackCount entries left on the back stack, the fragment at that index of the
            // manager's list is treated as the one now showing.
            androidx.fragment.app.Fragment currentFragment = fragmentManager.getFragments().get(stackCount);
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(R.id.fragment, fragment, title);
            fragmentTransaction.addToBackStack(title);
        } else {
            // The dashboard replaces whatever is in the container and is not put on the back
            // stack, so it is the root that Back falls through to.
            fragmentTransaction.replace(R.id.fragment, fragment, title);
        }
        fragmentTransaction.commit();
        // The title is set at once, even though commit applies the transaction later.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
        // An expanded player panel is collapsed so that the new screen is visible.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Each press handles only the first matching case in this order: drawer, dialog, expanded
     * panel, back stack, and finally the exit dialog.
     */
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return;
        } else if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        } else if (fragmentManager.getBackStackEntryCount() != 0) {
            // The fragment one below the top of the list is the one that becomes visible after the
            // pop; its tag is shown as the title, and an empty tag falls back to tab_new.
            if (fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 1) != null) {
                String title = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 1).getTag();
                // The home item is checked whichever screen the pop reveals.
                navigationView.setCheckedItem(R.id.nav_home);
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(title == null || title.equals("") ? getString(R.string.tab_new) : title);
            }
            // Pops the top transaction, which removes the added fragment and shows the hidden one
            // again.
            super.onBackPressed();
        } else showExitDialog();
    }

    /**
     * The base activity's content frame receives content_main. The fragment manager and drawer
     * listener must be set before showDashboard runs.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.content_main, frameLayout);
        // Static flag marking this activity as alive. It is cleared again in onDestroy.
        AppConfig.mainActivityRunning = true;
        songHelper.applyRtlLayout(getWindow());
        fragmentManager = getSupportFragmentManager();
        navigationView.setNavigationItemSelectedListener(this);
        showDashboard();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        AppConfig.mainActivityRunning = false;
        // If the shared player exists but is not playing, PlayerService is sent the stop action.
        // Active playback is left running after the screen goes away.
        Player exoPlayer = PlayerService.player;
        if (exoPlayer != null && !exoPlayer.isPlaying()) {
            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
            intent.setAction("action.ACTION_STOP");
            startService(intent);
        }
        super.onDestroy();
    }
}
