/*
 * Shows album productions as a grid of square images with titles, followed by one footer row with
 * a progress bar. getItemCount adds one slot to the list size, and isFooter marks that last slot.
 * getItemViewType maps the footer to type 0 and every other position to type 1, and
 * onCreateViewHolder inflates the matching holder. onBindViewHolder fills item rows from the list
 * and forwards taps to the PlayClickListener with the bound position. The square edge is computed
 * once in the constructor.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.khmersong.R;
import com.valsazo.utils.SongHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.remote.listener.PlayClickListener;
import app.remote.model.AlbumProduction;

import java.util.List;

public class ProductionAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final PlayClickListener listener;
    /**
     * Edge in pixels of each square image, taken from SongHelper for 2 columns and never
     * recomputed afterwards.
     */
    private int itemSize = 0;
    /**
     * Held by reference, so changes the caller makes to this list appear once the caller notifies
     * the adapter.
     */
    private List<AlbumProduction> items;

    public ProductionAdapter(Context context, PlayClickListener listener, List<AlbumProduction> items) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.itemSize = new SongHelper(context).calculateColumnWidth(2, 5);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_production_item, parent, false);
            return new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int index) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder holderView = (ItemViewHolder) holder;
            // Width and height both become itemSize; the new RelativeLayout params replace those
            // from the layout file, including its margins and rules.
            holderView.image.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
            holderView.title.setText(items.get(index).getTitle());
            holderView.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RequestCreator creator = Picasso.get()
                    .load(items.get(index).getImageUrl());
            creator.placeholder(R.drawable.placeholder_song);


            creator.into(holderView.image);
            // Keeps the face that setupFont set when the holder was created and switches only its
            // style to bold, on every bind.
            holderView.title.setTypeface(holderView.title.getTypeface(), Typeface.BOLD);

            // The tap reports the position captured at bind time, not the holder's current adapter
            // position.
            holderView.container.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(index);
                }
            });

        } else {
            // A count of 1 means the list is empty and only the footer remains, so the bar stays
            // hidden; the cast holds because the footer is the only other type.
            if (getItemCount() == 1) {
                ((ProgressViewHolder) holder).progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 items, positions 0 to 4 are type 1, and position 5, equal to items.size(), is the
        // type 0 footer.
        return isFooter(position) ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isFooter(int position) {
        // Only the position one past the last item is the footer, and it moves as the list grows.
        return position == items.size();
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so an empty list still yields one row.
        return items.size() + 1;
    }

    private final class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout container;
        private TextView title;
        private RoundedImageView image;

        ItemViewHolder(final View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            title = itemView.findViewById(R.id.tv_name);
            image = itemView.findViewById(R.id.iv_albums);
            setupFont();
        }

        private void setupFont() {
            // Loaded from assets for every holder created; onBindViewHolder later turns this face
            // bold.
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            title.setTypeface(face, Typeface.NORMAL);
        }
    }

    /**
     * Each footer holder keeps its own bar, which is hidden as soon as the holder is created.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private final ProgressBar progressBar;

        private ProgressViewHolder(final View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        }
    }
}
