package app.browse;

import android.content.Intent;

import com.valsazo.khmersong.SongByMyPlaylistActivity;

import app.remote.listener.PlaylistListener;

/**
 * Opens the playlist's songs from a list tap and reloads the playlists when the last one is
 * deleted.
 */
class PlaylistItemListener implements PlaylistListener {
    final PlaylistFragment fragment;

    PlaylistItemListener(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(fragment.getActivity(), SongByMyPlaylistActivity.class);
        // position must be a valid index into the fragment's current adapter.
        intent.putExtra("item", this.fragment.adapter.getItem(position));
        fragment.startActivity(intent);
    }

    @Override
    public void onEmpty() {
        fragment.reloadPlaylists();
    }
}
