package app.remote.model;

/**
 * One album of the API's album list.
 */
public class AlbumResponse {
    private String id;
    private String name;
    private String image;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * AlbumAdapter hands this straight to Picasso and shows a placeholder until it loads.
     */
    public String getImage() {
        return image;
    }
}
