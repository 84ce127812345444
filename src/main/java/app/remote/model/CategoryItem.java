package app.remote.model;

import java.io.Serializable;

/**
 * What a song list asks the API for: the type of list, the value it filters by (album id, singer
 * name, category id or search text), the title shown and the page, which starts at 1.
 */
public class CategoryItem implements Serializable {
    private String type;
    /**
     * id holds the filter value under every name: setId, setKey and setQuery write it, and getId
     * and getValue both read it.
     */
    private String id;
    private String name;
    private String image;
    /**
     * A new item asks for the first page.
     */
    private int page = 1;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String id) {
        this.id = id;
    }

    public void setQuery(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * setTitle and setName write the same field.
     */
    public void setTitle(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
