package com.zalleza.nella.djviral;

/**
 * One track of a playlist: its file or URL, title, description and type.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;

    /**
     * The constructor takes path first, which differs from the field order.
     */
    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
