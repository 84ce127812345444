package app.remote.model;

/**
 * Posted by PlayerService when the play state changes; song lists redraw their equalizers on it.
 */
public class EqualizerChangeEvent {
    /**
     * No getters; all three fields are fixed at construction.
     */
    private final String id;
    private final String title;
    private final String status;

    public EqualizerChangeEvent(String id, String title, String status) {
        this.id = id;
        this.title = title;
        this.status = status;
    }
}
