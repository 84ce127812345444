package app.remote.model;

/**
 * One category of the API's category list.
 */
public class Category {
    private String id;
    private String name;

    /**
     * The id a category song list filters by, as CategoryItem describes.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
