package app.remote.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A saved playlist with the four cover images the database picks for it.
 */
public class Playlist implements Serializable {
    private String id;
    private String name;
    /**
     * The caller's list is kept and returned as is; PlaylistAdapter reads entries 0 to 3.
     */
    private ArrayList<String> covers;

    public Playlist(String id, String name, ArrayList<String> covers) {
        this.id = id;
        this.name = name;
        this.covers = covers;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getCovers() {
        return covers;
    }
}
