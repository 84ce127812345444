/*
 * Reports a tapped playlist's position, and when no playlist remains.
 */
package app.remote.listener;

public interface PlaylistListener {
    void onItemClick(int position);

    void onEmpty();
}
