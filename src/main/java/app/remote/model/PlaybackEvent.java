package app.remote.model;

/**
 * Posted by PlayerService: type "buffer" with whether it is buffering, or "playicon" with whether
 * it is playing.
 */
public class PlaybackEvent {
    /**
     * Boxed Boolean, so a null value throws when a reader unboxes it.
     */
    private final Boolean value;
    private final String type;

    public PlaybackEvent(Boolean value, String type) {
        this.value = value;
        this.type = type;
    }

    public Boolean getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
