package app.browse;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.khmersong.R;
import com.valsazo.utils.MusicDatabaseHelper;

import app.adapter.PlaylistAdapter;
import app.remote.model.Playlist;

import java.util.List;

/**
 * Lists the saved playlists from the local database; a tap opens the playlist's songs and
 * PlaylistItemListener reloads the list when the last one is deleted.
 */
public class PlaylistFragment extends Fragment {
    PlaylistAdapter adapter;
    private Context context;
    private RecyclerView playlistView;
    private FrameLayout emptyView;
    private List<Playlist> playlists;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        // getActivity is non-null while the fragment is attached, which covers onCreateView.
        context = getActivity();
        emptyView = view.findViewById(R.id.fl_empty);
        playlistView = view.findViewById(R.id.rv_playlist);
        playlistView.setLayoutManager(new LinearLayoutManager(context));
        playlistView.setItemAnimator(new DefaultItemAnimator());
        playlistView.setHasFixedSize(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each return, so playlists made from a song row elsewhere show here.
        reloadPlaylists();
    }

    /**
     * Reads the database again and replaces the adapter; runs on each resume and, per the class
     * note, after the last playlist is deleted.
     */
    void reloadPlaylists() {
        // The same list goes to the adapter, so its deletes shrink this list too and
        // updateEmptyView reads the current size.
        playlists = MusicDatabaseHelper.getInstance(context).getPlaylists();
        adapter = new PlaylistAdapter(playlists, new PlaylistItemListener(this));
        playlistView.setAdapter(adapter);
        updateEmptyView();
    }

    /**
     * Shows the "no data" cover when there is no playlist; its retry button is hidden, since the
     * list comes from the local database.
     */
    private void updateEmptyView() {
        if (playlists.size() > 0) {
            emptyView.setVisibility(View.GONE);
            playlistView.setVisibility(View.VISIBLE);
        } else {
            playlistView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Cleared first, so repeated calls leave only one cover.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout root's own params are dropped and the
            // frame's defaults apply when it is added.
            View emptyError = inflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView) emptyError.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_playlist_found));
            emptyError.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(emptyError);
        }
    }
}
