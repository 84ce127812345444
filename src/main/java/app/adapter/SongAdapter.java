/*
 * Shows a song list with a native ad row interleaved, and lets the user play, favorite, add to a
 * playlist, download or delete, share, and open the artist or album page of each song.
 * getItemViewType puts an ad at every position that is a multiple of AppConfig.pageSize.
 * getItemCount adds those ad rows to the song count, and songIndex maps a song row's position back
 * into items. items is the list on screen and allSongs the full list: SongFilter swaps items for a
 * title-filtered subset, while tap and favorite callbacks report indexes into allSongs found by
 * indexOfSong. Popup menu actions go through SongHelper, MusicDatabaseHelper or a
 * SongDetailActivity intent.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.valsazo.khmersong.R;
import com.valsazo.khmersong.SongDetailActivity;
import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.MusicDatabaseHelper;
import com.valsazo.utils.SongHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import app.remote.listener.FavoriteClickListener;
import app.remote.listener.PlayClickListener;
import app.remote.model.CategoryItem;
import app.remote.model.Song;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter {

    private final PlayClickListener itemListener;
    private final FavoriteClickListener actionListener;
    private SongHelper mediaHelper;
    private Context context;
    /**
     * The full list, never reassigned; filtering and the indexes passed to the listeners are based
     * on it.
     */
    private List<Song> allSongs;
    /**
     * The list on screen. It starts as the same object as allSongs, so a removal while no filter
     * is active changes both; SongFilter replaces it with a new list for a non-empty query.
     */
    private List<Song> items;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private SongFilter filter;
    private String source;

    public SongAdapter(Context context, PlayClickListener onItemClickListener, FavoriteClickListener onActionClickListener, List<Song> songs, String source) {
        this.context = context;
        this.items = songs;
        this.allSongs = songs;
        this.source = source;

        this.itemListener = onItemClickListener;
        this.actionListener = onActionClickListener;

        this.mediaHelper = new SongHelper(context);
    }

    /**
     * Linear search of allSongs by id, which turns a row of the possibly filtered items into the
     * index the listeners receive; an id with no match yields 0, the first song.
     */
    private int indexOfSong(String songID) {

        for (int i = 0; i < allSongs.size(); i++) {
            if (songID.equals(allSongs.get(i).getId()))
                return i;
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a song row and type 2 an ad row; any other type gets the progress layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_song_item, parent, false);
            return new SongViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_native_container, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Every pageSize-th position shows a native ad, in addition to the songs
        if (position % AppConfig.pageSize == 0) {
            return 2;
        } else
            return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int index) {

        // The type is recomputed from the position, so it matches the holder that
        // onCreateViewHolder made for that position.
        int type = getItemViewType(index);

        if (type == 1) {

            // songIndex skips the ad rows: with pageSize 10, position 11 maps to 11 - 1 - 1 = 9.
            final Song song = items.get(songIndex(index));
            SongViewHolder songHolder = (SongViewHolder) holder;

            // Views, downloads and size arrive as strings and are parsed as doubles before
            // formatting, so a non-numeric value throws NumberFormatException here.
            songHolder.views.setText(mediaHelper.formatCount(Double.parseDouble(song.getViews())));
            songHolder.download.setText(mediaHelper.formatCount(Double.parseDouble(song.getDownloads())));

            songHolder.title.setText(song.getTitle());
            songHolder.duration.setText(song.getDuration());
            songHolder.size.setText(mediaHelper.formatFileSize(Double.parseDouble(song.getSize())));

            // The equalizer replaces the artwork only on the row whose id matches the song at
            // playPosition in the shared play list while playback is running.
            if (PlayerService.isPlaying() && AppConfig.songList.get(AppConfig.playPosition).getId().equals(song.getId())) {
                songHolder.image.setVisibility(View.GONE);
                songHolder.equalizer.setVisibility(View.VISIBLE);
                songHolder.equalizer.animateBars();
            } else {
                songHolder.image.setVisibility(View.VISIBLE);
                songHolder.equalizer.setVisibility(View.GONE);
                songHolder.equalizer.stopBars();
            }

            songHolder.subTitle.setText(song.getSubTitle());
            // The menu gets the holder's adapter position at tap time, which confirmDelete later
            // maps through songIndex.
            songHolder.option.setOnClickListener(v -> {
                showPopupMenu(songHolder.option, holder.getAdapterPosition(), song);
            });

            songHolder.playlist.setOnClickListener(v -> mediaHelper.showPlaylistDialog(song, true));
            // The listener gets the song and its allSongs index before the favorite flag is
            // flipped; the flag and icon change only when a listener is set.
            songHolder.favorite.setOnClickListener(view -> {
                if (actionListener != null) {

                    int realIndex = indexOfSong(song.getId());

                    actionListener.onFavoriteClick(song, realIndex);

                    song.setFavorite(!song.isFavorite());
                    updateFavoriteIcon(songHolder, song);
                }
            });

            loadArtwork(songHolder, song, this.source);
            // The position is read at tap time and mapped from row to items to allSongs, so the
            // listener gets the index in the unfiltered list even while a filter is active.
            songHolder.container.setOnClickListener(v -> {
                if (itemListener != null) {
                    int realIndex = indexOfSong(items.get(songIndex(holder.getAdapterPosition())).getId());
                    itemListener.onItemClick(realIndex);
                }
            });

            // Set on every bind, because a recycled holder may still show another song's state.
            updateFavoriteIcon(songHolder, song);

        } else if (type == 2) {

            AdViewHolder adHolder = (AdViewHolder) holder;

            // A new NativeAd is requested on every bind of an ad row, including when a recycled
            // holder is bound again.
            NativeAd nativeAd = new NativeAd(context, context.getString(R.string.facebook_ad_native));
            NativeAdListener nativeAdListener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Only the ad this listener was built for is bound into this holder's
                    // container.
                    if (nativeAd == null || nativeAd != ad) {
                        return;
                    }

                    bindAd(adHolder.adContainer, nativeAd);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            };

            // The listener travels in the load config, and bindAd runs only from its onAdLoaded
            // callback.
            nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when songs before it are removed or filtered
        // out.
        return position;
    }

    /**
     * With pageSize 10 and 10 songs, this gives 10 + (10 + 8) / 9 = 12 rows, with ads at 0 and 10;
     * an empty list gives 0 + 8 / 9 = 0 rows.
     */
    @Override
    public int getItemCount() {
        // Each pageSize rows hold one ad and pageSize - 1 songs.
        return items.size() + (items.size() + AppConfig.pageSize - 2) / (AppConfig.pageSize - 1);
    }

    /** The index in items of the song shown at a song row's position. */
    private int songIndex(int position) {
        // Subtracts the ad rows up to the position and the leading ad at 0: with pageSize 10,
        // position 1 maps to 0 and position 9 maps to 8; only positions of type 1 give a song.
        return position - position / AppConfig.pageSize - 1;
    }

    public Filter getFilter() {
        // One SongFilter instance is kept, so repeated calls return the same filter.
        if (filter == null) {
            filter = new SongFilter();
        }
        return filter;
    }

    private void bindAd(NativeAdLayout nativeAdLayout, NativeAd nativeAd) {
        // Detaches the ad from any view it was registered to before, since the new view is
        // registered at the end.
        nativeAd.unregisterView();

// Add the Ad view into the ad container.
        LayoutInflater inflater = LayoutInflater.from(context);
// Inflate the Ad view.

        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.facebook_native_ad, nativeAdLayout, false);
        // The ad view of an earlier bind is removed first, so the container holds one ad.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);

// Add the AdOptionsView
        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // Cleared first, so the options view is the only child of the choices container.
        AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

// Create native UI using the ad metadata.
        MediaView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

// Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // The button is made INVISIBLE, not GONE, when there is no call to action, so it still
        // takes up its space.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

// Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);

    }

    /**
     * Deletes the download record and then removes the song of the row at index from items, the list
     * currently shown, which is the filtered list while a filter is active.
     */
    private void confirmDelete(final int index, final Song song) {

        AlertDialog.Builder builder;

        // Lollipop and later get the ThemeDialog style, and older versions get the default dialog
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle(context.getString(R.string.delete));
        builder.setMessage(context.getString(R.string.sure_delete));
        builder.setPositiveButton(context.getString(R.string.delete), (dialog, which) -> {
            // The record is deleted by song id before the row is dropped from items, at the index
            // songIndex gives for the row position.
            MusicDatabaseHelper.getInstance(context).deleteDownload(song.getId());
            items.remove(songIndex(index));
            // The rows after it move past the ad rows, so every row is redrawn.
            notifyDataSetChanged();
            Toast.makeText(context, context.getString(R.string.file_deleted), Toast.LENGTH_SHORT).show();

        });

        // Cancel only closes the dialog.
        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {
        });
        builder.show();
    }

    private void showPopupMenu(ImageView menuIcon, final int index, final Song song) {

        PopupMenu popupMenu = new PopupMenu(context, menuIcon);
        popupMenu.getMenuInflater().inflate(R.menu.popup_song, popupMenu.getMenu());

        // Force the popup to show the menu item icons
        try {
            // Finds PopupMenu's private mPopup field by name and calls setForceShowIcon(true) on
            // it through reflection; any failure is swallowed and the menu shows without icons.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);

                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception exception) {
        }

        // The same entry reads remove for downloaded songs and download otherwise, matching the
        // branch taken when it is clicked.
        if (song.isDownloaded()) {
            popupMenu.getMenu().findItem(R.id.popup_download_or_remove).setTitle(context.getString(R.string.remove));
        } else {
            popupMenu.getMenu().findItem(R.id.popup_download_or_remove).setTitle(context.getString(R.string.download));
        }

        popupMenu.setOnMenuItemClickListener(menuItem -> {

            Intent intent;
            CategoryItem item;
            switch (menuItem.getItemId()) {
                case R.id.popup_download_or_remove:
                    // Downloaded songs go through the delete confirmation with the row position,
                    // and others start a download through SongHelper.
                    if (song.isDownloaded()) {
                        confirmDelete(index, song);
                    } else {
                        mediaHelper.startDownload(song);
                    }

                    break;

                case R.id.popup_share:
                    // Shares the row's song, as the other entries act on it, even if the list has
                    // changed since the menu was opened.
                    mediaHelper.shareSong(song, true);
                    break;

                case R.id.popup_artist:

                    // No page opens when the song has no artist.
                    if (song.getArtist() != null) {

                        intent = new Intent(context, SongDetailActivity.class);
                        item = new CategoryItem();
                        // The artist page gets the singer's name as its id and the song's image.
                        item.setType("SINGER");
                        item.setKey("0");
                        item.setTitle(song.getArtist());
                        item.setId(song.getArtist());
                        item.setImage(song.getImage());
                        intent.putExtra("item_key", item);
                        context.startActivity(intent);
                    }

                    break;

                case R.id.popup_album:
                    // No page opens without an album; this page takes the album id and the song's
                    // cover.
                    if (song.getAlbum() != null) {

                        intent = new Intent(context, SongDetailActivity.class);
                        item = new CategoryItem();
                        item.setType("ALBUM");
                        item.setKey("0");
                        item.setTitle(song.getAlbum());
                        item.setId(song.getAlbumId());
                        item.setImage(song.getCover());
                        intent.putExtra("item_key", item);
                        context.startActivity(intent);
                    }
                    break;
            }
            // Returning true marks every click as handled, including item ids that match no case.
            return true;
        });

        popupMenu.show();

    }

    /**
     * Artwork source priority is image, then cover, then the launcher icon. Downloaded songs load
     * these as local files, and others load them as URL strings.
     */
    private void loadArtwork(SongViewHolder holder, Song song, String source) {
        RequestCreator creator;
        if (song.isDownloaded()) {

            String songImage = song.getImage();
            String songCover = song.getCover();

            // An empty string counts as missing, like null, and moves on to the next source.
            if (songImage != null && !songImage.isEmpty()) {
                creator = Picasso.get().load(Uri.fromFile(new File(songImage)));
                creator.placeholder(R.mipmap.ic_launcher);
            } else if (songCover != null && !songCover.isEmpty()) {
                creator = Picasso.get().load(Uri.fromFile(new File(songCover)));
                creator.placeholder(R.mipmap.ic_launcher);

            } else {
                // With no artwork, the launcher icon itself is loaded, and this branch sets no
                // placeholder.
                creator = Picasso.get().load(R.mipmap.ic_launcher);
            }

        } else {

            String songImage = song.getImage();
            String songCover = song.getCover();

            if (songImage != null && !songImage.isEmpty()) {
                creator = Picasso.get().load(songImage);
            } else if (songCover != null && !songCover.isEmpty()) {
                creator = Picasso.get().load(songCover);
            } else {
                creator = Picasso.get().load(R.mipmap.ic_launcher);
            }
            // For songs that are not downloaded, the launcher icon is the placeholder whichever
            // source was chosen.
            creator.placeholder(R.mipmap.ic_launcher);
        }

        // The placeholder drawable is the error image for every branch.
        creator.error(R.drawable.placeholder_song);
        creator.into(holder.image);
    }

    private void updateFavoriteIcon(SongViewHolder holder, Song song) {
        // A filled heart for favorites and an outline otherwise; called on bind and after each
        // toggle.
        holder.favorite.setImageDrawable(song.isFavorite() ? context.getResources().getDrawable(R.drawable.ic_favorite_black_24dp)
                : context.getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));
    }

    private class SongFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The query is lowercased and matched as a substring of each lowercased title, so the
            // query ab matches the title ABBA.
            constraint = constraint.toString().toLowerCase();
            final FilterResults results = new FilterResults();

            // A non-empty query builds a new list from allSongs; an empty one returns allSongs
            // itself, so items becomes the same object again.
            if (constraint.toString().length() > 0) {
                final ArrayList<Song> filtered = new ArrayList<>();

                for (int i = 0, l = allSongs.size(); i < l; i++) {

                    String title = allSongs.get(i).getTitle().toLowerCase();
                    if (title.contains(constraint)) {
                        filtered.add(allSongs.get(i));
                    }
                }

                results.count = filtered.size();
                results.values = filtered;

            } else {

                synchronized (this) {
                    results.values = allSongs;
                    results.count = allSongs.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Filter calls this on the main thread; items is replaced wholesale and every row is
            // redrawn, since the positions of songs and ad rows all shift.
            items = (List<Song>) results.values;
            notifyDataSetChanged();
        }
    }

    private final class SongViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout container;
        private final TextView views;
        private final TextView download;
        private final TextView title;
        private final TextView subTitle;
        private final TextView duration;
        private final TextView size;
        private final ImageView image;
        private final ImageView option;
        private final ImageView favorite;
        private final ImageView playlist;
        private final EqualizerView equalizer;

        SongViewHolder(final View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            views = itemView.findViewById(R.id.tv_views);
            download = itemView.findViewById(R.id.tv_download);
            title = itemView.findViewById(R.id.tv_title);
            subTitle = itemView.findViewById(R.id.tv_sub_title);
            duration = itemView.findViewById(R.id.tv_duration);
            size = itemView.findViewById(R.id.tv_size);
            image = itemView.findViewById(R.id.iv_image);
            option = itemView.findViewById(R.id.iv_option);
            playlist = itemView.findViewById(R.id.iv_playlist);
            favorite = itemView.findViewById(R.id.iv_favorite);
            equalizer = itemView.findViewById(R.id.equalizer_view);
            setupFont();
        }

        private void setupFont() {
            // The font asset is loaded for every holder created and applied to the title and
            // subtitle only.
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            title.setTypeface(face, Typeface.NORMAL);
            subTitle.setTypeface(face, Typeface.NORMAL);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressViewHolder(final View view) {
            super(view);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
        }
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {

        /**
         * The container that bindAd empties and refills with each loaded ad.
         */
        private NativeAdLayout adContainer;

        public AdViewHolder(final View view) {
            super(view);

            adContainer = view.findViewById(R.id.native_ad_container);
        }
    }
}
