package app.remote.model;

import java.io.Serializable;

/**
 * One production of the API's production list; its id selects the production's albums.
 */
public class AlbumProduction implements Serializable {
    private String id;
    private String title;
    private String image;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the image field under another name; this class has no getImage.
     */
    public String getImageUrl() {
        return image;
    }
}
