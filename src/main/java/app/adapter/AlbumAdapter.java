/*
 * Binds a list of albums, held by reference from the caller, to a RecyclerView of square image
 * cells sized for a two-column grid, with null entries drawn as full-width progress rows.
 * getItemViewType maps each entry to type 1 or 0, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills only album rows, loading each cover through Picasso. isPlaceholder
 * lets the grid's span lookup widen progress rows. A tap on an album reports its position to the
 * PlayClickListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.khmersong.R;
import com.valsazo.utils.SongHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.remote.listener.PlayClickListener;
import app.remote.model.AlbumResponse;

import java.util.List;

/**
 * Adapter for albums shown as square images in a two-column grid; a null entry in the list marks
 * a progress row instead of an album.
 */
public class AlbumAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * The list is kept by reference, not copied, so entries the caller adds show up after a notify
     * call.
     */
    private final List<AlbumResponse> items;
    private final PlayClickListener listener;
    /**
     * Pixel side of each square album image, fixed when the adapter is built.
     */
    private int itemSize;

    public AlbumAdapter(Context context, PlayClickListener listener, List<AlbumResponse> items) {
        this.context = context;
        // Cell width for a two-column grid with a spacing of 5; each album image is square.
        this.itemSize = new SongHelper(context).calculateColumnWidth(2, 5);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is an album row; any other type, which is 0 from getItemViewType, gets the
        // progress layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_album_item, parent, false);
            return new AlbumViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        // Progress rows carry no data, so only album rows are bound.
        if (holder instanceof AlbumViewHolder) {
            AlbumViewHolder holderView = (AlbumViewHolder) holder;
            final AlbumResponse itemAt = items.get(index);
            // These params require the image's parent to be a LinearLayout; width equals height,
            // so the cell is square and CENTER_CROP fills it without distortion.
            holderView.image.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
            holderView.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holderView.title.setText(itemAt.getName());

            // Picasso shows the placeholder until the image arrives and cancels any earlier load
            // into the same recycled view.
            RequestCreator creator = Picasso.get().load(itemAt.getImage());
            creator.placeholder(R.drawable.placeholder_song);
            creator.into(holderView.image);

            // The reported position is the one bound here; with a null listener a tap does
            // nothing.
            holderView.container.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(index);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int index) {
        // A null list entry makes a progress row, type 0; any other entry is an album row, type 1.
        return items.get(index) != null ? 1 : 0;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * True for a null entry, which is drawn as a progress row; a position outside the list throws.
     */
    public boolean isPlaceholder(int position) {
        return items.get(position) == null;
    }

    private final class AlbumViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final RoundedImageView image;
        private final TextView title;

        AlbumViewHolder(final View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            image = itemView.findViewById(R.id.iv_album);
            title = itemView.findViewById(R.id.tv_album_name);
            setupFont();
        }

        /**
         * The typeface is read from assets each time a holder is created.
         */
        private void setupFont() {
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            title.setTypeface(face, Typeface.NORMAL);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressViewHolder(final View view) {
            super(view);
        }
    }
}
