/*
 * Hosts a tab strip over a ViewPager of seven song lists, with a banner ad in its own container.
 * setupTabs builds the TabItem list and hands it to TabPagerAdapter, which turns each tab's id
 * into a SongByFragment with fixed arguments; it then links the pager to the TabLayout. The page
 * listener copies the selected tab's title into the action bar. onCreateView must run before
 * onViewCreated, because the banner code reads the rootView and context set there. onDestroy
 * releases the ad view.
 */
package app.browse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.valsazo.khmersong.MainActivity;
import com.valsazo.khmersong.R;

import app.remote.model.TabItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Main class fragment
 */
public class DashboardFragment extends Fragment {

    /**
     * rootView and context are set in onCreateView and read by the banner, tab and title helpers,
     * so those helpers work only after it.
     */
    private View rootView;
    private Context context;
    private TabLayout tabLayout;
    private FragmentManager fragmentManager;
    private List<TabItem> tabs;
    /**
     * Kept as a field so the listener can request again and onDestroy can release it.
     */
    private AdView adView;

    /**
     * Here to load banner ad
     */
    private void loadBannerAd() {
        // Creates a 50-dp-high banner using the placement id from resources, and adds it to
        // banner_container before the first request.
        adView = new AdView(this.context,
                context.getString(R.string.facebook_ad_banner),
                AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = rootView.findViewById(R.id.banner_container);

        // Add the ad view to the container
        adContainer.addView(adView);

        // Create an ad listener to get notified when the ad is loaded.
        AdListener adListener = new AdListener() {
            // Failed loads retried since the banner last loaded.
            private int retries = 0;

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("FragmentDashBoard", "Banner --- error " + adError.getErrorMessage());
                // A failed banner load is retried at once, up to three times in a row, so an
                // offline device or no fill doesn't ask again without end.
                if (retries++ < 3) adView.loadAd(adView.buildLoadAdConfig().build());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.i("FragmentDashBoard", "Banner --- loaded ");
                retries = 0;
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.i("FragmentDashBoard", "Banner --- click ");
                // A click on the banner starts a fresh banner request.
                adView.loadAd(adView.buildLoadAdConfig().build());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.i("FragmentDashBoard", "Banner --- onLoggingImpression ");
            }
        };

        // Request an ad
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());
    }

    // adapter for tabs
    private final class TabPagerAdapter extends FragmentPagerAdapter {

        private List<TabItem> tabs;

        /**
         * Receives the dashboard's child FragmentManager, so the pages belong to this fragment
         * rather than to the activity.
         */
        public TabPagerAdapter(FragmentManager fm, List<TabItem> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        /**
         * Returns the title of the tab at the given position.
         *
         * @param position Position index to retrieve the title for.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }

        @Override
        public int getCount() {
            // Seven with the list built in setupTabs.
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each tab's id, not its position, selects the page. Ids 0, 1 and 6 give
            // SongByFragment a sort value, ids 2 to 5 a category, and any other id throws
            // NotFoundException.
            switch (tabs.get(position).getId()) {
                case 0: // new
                    return SongByFragment.newInstance("ចម្រៀងថ្មីៗ", "", "sort");
                case 1: // most view
                    return SongByFragment.newInstance("ស្តាប់ច្រើន", "view", "sort");
                case 2:
                    return SongByFragment.newInstance("ពេញនិយម", "ចម្រៀងពេញនិយម", "category");
                case 3:
                    return SongByFragment.newInstance("ចម្រៀងញាក់", "ចម្រៀងញាក់", "category");
                case 4:
                    return SongByFragment.newInstance("សំណូមពរ", "ចម្រៀងសំណូមពរ", "category");
                case 5:
                    return SongByFragment.newInstance("មរតកសំនៀង", "មរតកសំនៀង", "category");
                case 6:
                    return SongByFragment.newInstance("ចម្រៀងរូមគ្នា", "couple_singer", "sort");
            }

            throw new Resources.NotFoundException("Not implement");
        }
    }

    /**
     * Keeps the action bar title in step with the visible tab.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // change actionbar title
            setActionBarTitle(tabs.get(position).getTitle());
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // nothing need implement
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // nothing need implement
        }
    };

    // here to perform lookup font tabs
    private void applyTabFont(TabLayout tabLayout) {
        // Walks the TabLayout's first child and each tab view's children, setting every TextView
        // to the font from assets in bold.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    Typeface plain = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
                    ((TextView) tabViewChild).setTypeface(plain, Typeface.BOLD);
                }
            }
        }
    }

    private void setActionBarTitle(String title) {
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException. Prefixing an empty string turns a null title into the text "null".
        ActionBar actionBar = ((MainActivity) context).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("" + title);
        }
    }

    private void setupTabs() {
        // Tab ids "0" to "6" are added in display order, so the adapter maps each position to the
        // matching id.
        ViewPager viewPager = rootView.findViewById(R.id.view_pager);
        tabLayout = rootView.findViewById(R.id.tab_layout);

        // setup tab
        tabs = new ArrayList<>();
        tabs.add(new TabItem("0", getString(R.string.tab_new)));
        tabs.add(new TabItem("1", getString(R.string.tab_most_view)));
        tabs.add(new TabItem("2", getString(R.string.tab_popular)));
        tabs.add(new TabItem("3", getString(R.string.tab_remix)));
        tabs.add(new TabItem("4", getString(R.string.tab_request)));
        tabs.add(new TabItem("5", getString(R.string.tab_old_song)));
        tabs.add(new TabItem("6", getString(R.string.tab_couple_singer)));

        // Tabs Adapter
        TabPagerAdapter viewpagerAdapter = new TabPagerAdapter(fragmentManager, tabs);

        // setup view pager
        viewPager.setOffscreenPageLimit(tabs.size());
        // The offscreen limit above equals the tab count, so the pager keeps all seven pages alive
        // instead of rebuilding them when the user swipes away.
        viewPager.setAdapter(viewpagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // add page change listener
        viewPager.addOnPageChangeListener(pageChangeListener);

        // add tab layout
        tabLayout.setupWithViewPager(viewPager);

        // apply tab font
        applyTabFont(tabLayout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The banner is loaded here because its container lives in the rootView that onCreateView
        // has just inflated.
        super.onViewCreated(view, savedInstanceState);
        // handle banner add code there
        loadBannerAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // add option menu
        setHasOptionsMenu(true);
        // context must be set before setActionBarTitle and setupTabs, since both read it.
        context = getActivity();
        // The child manager ties the tab fragments to this fragment's lifecycle.
        fragmentManager = getChildFragmentManager();

        // set action bar title.
        setActionBarTitle(getString(R.string.tab_new));

        // setup tabs
        setupTabs();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // adView is null if the view was never created, so the check avoids destroying an ad view
        // that does not exist.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
