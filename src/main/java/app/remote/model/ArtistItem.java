package app.remote.model;

/**
 * One singer of the API's singer list.
 */
public class ArtistItem {
    private String name;
    private String image;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    /**
     * Same value as getImage; both read the image field.
     */
    public String getImageUrl() {
        return image;
    }
}
