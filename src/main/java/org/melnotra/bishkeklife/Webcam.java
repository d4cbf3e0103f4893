/*
 * Holds one feed entry as plain strings. views, rate and date are kept as text and shown unparsed.
 * urlVideo carries the id that the list passes to the player as Config.YOUTUBE_ID, for example
 * "news0000004". dynLink is handed to the player as Config.DYNLINK; the tests expect the service
 * base followed by "/v/" and the id.
 */
package org.melnotra.bishkeklife;

/**
 * One video of the service's feed. descr holds the feed's provider value, which the player screen
 * uses as the follow link.
 */
public class Webcam {
    private String title;
    private String descr;
    /**
     * The list sends this value to the player under Config.YOUTUBE_ID, not as a URL.
     */
    private String urlVideo;
    private String urlImage;
    private String dynLink;
    private String info;
    /**
     * Kept as strings because they are only inserted into the views and rate format strings, never
     * used in arithmetic.
     */
    private String views;
    private String rate;
    private String date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getUrlVideo() {
        return urlVideo;
    }

    public void setUrlVideo(String urlVideo) {
        this.urlVideo = urlVideo;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public String getDynLink() {
        return dynLink;
    }

    public void setDynLink(String dynLink) {
        this.dynLink = dynLink;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
