package app.remote.model;

/**
 * One dashboard tab. The id is kept as given and read back as the number the pager switches on.
 */
public class TabItem {
    private String id;
    private String title;

    public TabItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        // Throws NumberFormatException when the id is null or not a whole number.
        return Integer.parseInt(id);
    }

    public String getTitle() {
        return title;
    }
}
