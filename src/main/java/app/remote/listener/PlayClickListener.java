/*
 * Reports the list position of a tapped item to its receiver.
 */
package app.remote.listener;

public interface PlayClickListener {
    void onItemClick(int position);
}
