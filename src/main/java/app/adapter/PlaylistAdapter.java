/*
 * Shows saved playlists in a RecyclerView. A tap on a row's delete button removes the playlist
 * from the local database and from the caller's list. Each bound row gets its name, four
 * Picasso-loaded covers, and click handlers that read the row's current adapter position at tap
 * time. After a delete the row is animated out, and onEmpty tells the listener when no playlist is
 * left.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.khmersong.R;
import com.valsazo.utils.MusicDatabaseHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.remote.listener.PlaylistListener;
import app.remote.model.Playlist;

import java.util.List;

/**
 * Adapter for saved playlists: each row shows the playlist's four covers and its name, and has a
 * delete button. The list is shared with the caller, which may refill it and call refresh.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {

    private final List<Playlist> items;
    private final PlaylistListener listener;

    public PlaylistAdapter(List<Playlist> items, PlaylistListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_playlist_item, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        // There is only one view type, so every holder is a PlaylistViewHolder.
        PlaylistViewHolder holder = (PlaylistViewHolder) viewHolder;
        Playlist playlist = items.get(index);
        holder.name.setText(playlist.getName());

        // The database gives four covers; "1" marks a playlist without songs, which Picasso cannot
        // load, so the placeholder stays.
        for (int i = 0; i < holder.covers.length; i++) {
            // getCovers must hold at least four entries, one per cover view, or get throws.
            RequestCreator creator = Picasso.get().load(playlist.getCovers().get(i));
            creator.placeholder(R.drawable.placeholder_song);
            // A failed load also falls back to the placeholder, so a recycled row never keeps
            // another playlist's cover.
            creator.error(R.drawable.placeholder_song);
            creator.into(holder.covers[i]);
        }

        // Positions are read at tap time, not bind time, so rows shifted by an earlier delete
        // still report the right playlist. The listener must be non-null, since it is called
        // directly.
        holder.container.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
        holder.delete.setOnClickListener(v -> delete(holder));
    }

    private void delete(PlaylistViewHolder holder) {
        int position = holder.getAdapterPosition();
        // The database row is removed first, by the playlist's id, then the list entry at the same
        // position.
        MusicDatabaseHelper.getInstance(holder.itemView.getContext()).deletePlaylist(items.get(position).getId());
        items.remove(position);
        // notifyItemRemoved, rather than a full refresh, lets the item animator slide the row out
        // and shifts later positions down by one.
        notifyItemRemoved(position);
        // onEmpty fires only when this delete removed the last playlist.
        if (items.isEmpty())
            listener.onEmpty();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Playlist getItem(int position) {
        return items.get(position);
    }

    /**
     * For a caller that has changed the shared list itself; every row is redrawn.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    private static final class PlaylistViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final TextView name;
        private final TextView delete;
        private final ImageView[] covers;

        PlaylistViewHolder(final View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            name = itemView.findViewById(R.id.tv_playlist_name);
            delete = itemView.findViewById(R.id.tv_playlist_delete);
            covers = new ImageView[]{
                    itemView.findViewById(R.id.iv_playlist_cover1),
                    itemView.findViewById(R.id.iv_playlist_cover2),
                    itemView.findViewById(R.id.iv_playlist_cover3),
                    itemView.findViewById(R.id.iv_playlist_cover4)};
        }
    }
}
