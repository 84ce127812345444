/*
 * Holds one song's data in plain private fields, with accessors and no logic or checks; every
 * setter just stores its argument. Besides the alias getters, the setters setArtistImage,
 * setAlbumImage and setLocalPath write the image, cover and filePath fields. As a result, a Song
 * cannot hold an artist image and a song image separately. Being Serializable, a Song can be put
 * in an Intent or Bundle as it is.
 */
package app.remote.model;

import java.io.Serializable;

/**
 * One song, as the API returns it and as the local database stores it. Gson fills it by field
 * name; the getters under other names read the same fields.
 */
public class Song implements Serializable {
    private String id;
    private String albumId;
    private String title;
    private String subTitle;
    private String album;
    private String singer;
    private String url;
    /**
     * image backs getImage, getImageUrl and getArtistImageUrl, and both setImage and
     * setArtistImage write it.
     */
    private String image;
    /**
     * cover backs getCover, getThumbUrl and getAlbumImageUrl, and both setCover and setAlbumImage
     * write it.
     */
    private String cover;
    /**
     * duration, size, views and downloads are kept as text; nothing here parses them.
     */
    private String duration;
    private String size;
    private String views;
    private String downloads;
    private String desc;
    private String filePath;
    private String playlistId;
    private String category;
    /**
     * downloaded is read through both isDownloaded and isLocal.
     */
    private boolean downloaded;
    private boolean favorite;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Reads the same field as getSubTitle; only the capitalisation of the name differs.
     */
    public String getSubtitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getSinger() {
        return singer;
    }

    /**
     * getArtist reads singer, so artist and singer are always the same value.
     */
    public String getArtist() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public String getImageUrl() {
        return image;
    }

    public String getArtistImageUrl() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setArtistImage(String image) {
        this.image = image;
    }

    public String getCover() {
        return cover;
    }

    public String getThumbUrl() {
        return cover;
    }

    public String getAlbumImageUrl() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setAlbumImage(String cover) {
        this.cover = cover;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getDownloads() {
        return downloads;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * setLocalPath and setFilePath both write filePath.
     */
    public void setLocalPath(String filePath) {
        this.filePath = filePath;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getCategory() {
        return category;
    }

    /**
     * The category under its other name: the API's category field.
     */
    public String getAlternateCategory() {
        return category;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isLocal() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
