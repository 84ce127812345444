/*
 * Shows artists as a grid of round cards, one card for each non-null entry of the list passed in,
 * and a progress row for each null entry. getItemViewType picks type 1 or 0 from whether the entry
 * is null, and onCreateViewHolder inflates the matching holder. For artist rows, onBindViewHolder
 * sizes the square card and rounds it into a circle. It then sets the name, loads the image with
 * Picasso and forwards taps to the PlayClickListener with the row's position. The cell edge is
 * computed once in the constructor and shared by every bound row.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.khmersong.R;
import com.valsazo.utils.SongHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.remote.listener.PlayClickListener;
import app.remote.model.ArtistItem;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List<ArtistItem> items;
    private final PlayClickListener listener;
    /**
     * Edge in pixels of each square cell, taken from SongHelper for 3 columns and never recomputed
     * after the constructor.
     */
    private int itemSize;

    public ArtistAdapter(Context context, PlayClickListener listener, List<ArtistItem> items) {
        this.context = context;
        this.itemSize = new SongHelper(context).calculateColumnWidth(3, 20);
        // The list is kept by reference, so entries the caller adds, removes or nulls out appear
        // once the caller notifies the adapter.
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 comes from getItemViewType for a non-null artist; every other type, here 0 for a
        // null entry, gets the progress layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_artist_item, parent, false);
            return new ArtistViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        // Progress rows need no binding, so only artist holders are filled.
        if (holder instanceof ArtistViewHolder) {
            ArtistViewHolder holderView = (ArtistViewHolder) holder;
            // The icon is hidden on every bind, so a recycled holder never shows it.
            holderView.icon.setVisibility(View.GONE);
            final ArtistItem itemAt = getItem(index);
            // New params replace those from the layout file, so any margins set there are dropped
            // and width and height both become itemSize.
            holderView.overlay.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            holderView.image.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            holderView.card.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));

            // Half the edge turns the square into a circle; with itemSize 301, integer division
            // gives a radius of 150.
            holderView.card.setRadius(itemSize / 2);
            holderView.image.setCornerRadius(itemSize / 2);
            holderView.title.setText(itemAt.getName());

            holderView.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The artist placeholder stays visible until the image at getImageUrl is loaded into
            // the view.
            RequestCreator creator = Picasso.get().load(itemAt.getImageUrl());
            creator.placeholder(R.drawable.placeholder_artist);
            creator.into(holderView.image);

            // The tap reports the position captured at bind time, not the holder's current adapter
            // position.
            holderView.container.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(index);
                }
            });

        }
    }

    @Override
    public int getItemViewType(int index) {
        // A null entry marks a loading slot: it maps to type 0 and the progress layout, and any
        // other entry maps to type 1.
        final ArtistItem artist = items.get(index);
        return artist != null ? 1 : 0;
    }

    @Override
    public long getItemId(int index) {
        // Ids are positions, so a row's id changes when entries before it are inserted or removed.
        return index;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private ArtistItem getItem(int index) {
        return items.get(index);
    }

    /**
     * True exactly for the entries that getItemViewType shows as progress rows, using the same
     * position indexing as items.
     */
    public boolean isPlaceholder(int position) {
        return items.get(position) == null;
    }

    private final class ArtistViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final RoundedImageView image;
        private final ImageView icon;
        private final CardView card;
        private final LinearLayout container;
        private final View overlay;

        ArtistViewHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_cat);
            image = itemView.findViewById(R.id.iv_cat);
            icon = itemView.findViewById(R.id.iv);
            card = itemView.findViewById(R.id.cv_cat);
            container = itemView.findViewById(R.id.item_container);
            overlay = itemView.findViewById(R.id.view_cat);
            setupFont();
        }

        private void setupFont() {
            // The font asset is loaded again for every holder created, and only the title uses it.
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            title.setTypeface(face, Typeface.NORMAL);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressViewHolder(final View view) {
            super(view);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
        }
    }
}
