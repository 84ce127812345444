/*
 * Binds categories to a two-column grid of text cells and always appends one footer row after
 * them. The footer's position equals the list size, so getItemViewType marks it type 0.
 * onCreateViewHolder gives it the progress layout with its bar hidden, and isFullSpan lets the
 * grid stretch it across all columns. Only category rows are bound, and each tap reports its
 * position to the PlayClickListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.khmersong.R;

import app.remote.listener.PlayClickListener;
import app.remote.model.Category;

import java.util.List;

/**
 * Adapter for categories in a two-column grid with one trailing footer row that spans the grid,
 * so the item count is always the list size plus one.
 */
public class CategoryAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final PlayClickListener listener;
    private final List<Category> items;

    public CategoryAdapter(Context context, PlayClickListener listener, List<Category> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a category; type 0, the footer, gets the progress layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_category_item, parent, false);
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
            // index is always below items.size() here, because the only position equal to the size
            // is the footer.
            holderView.title.setText(items.get(index).getName());
            holderView.container.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(index);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list the count is 1 and position 0 is the footer, so the grid shows only
        // the footer.
        return isFullSpan(position) ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so the footer's id equals the list size.
        return position;
    }

    /**
     * The footer sits one past the last category and spans the whole grid.
     */
    public boolean isFullSpan(int position) {
        return position == items.size();
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    private final class ItemViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final TextView title;

        ItemViewHolder(final View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            title = itemView.findViewById(R.id.tv_category_name);
            setupFont();
        }

        /**
         * Category titles use the same font file as album names, but in bold.
         */
        private void setupFont() {
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            title.setTypeface(face, Typeface.BOLD);
        }
    }

    /**
     * The footer's bar is hidden: each page shows the screen's own progress bar.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressViewHolder(final View view) {
            super(view);
            // The footer layout must contain a view with id progressBar, or this call throws.
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        }
    }
}
