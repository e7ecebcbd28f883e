/*
 * Holds one help video, filled only through setters, and is not marked as a JSON model like its
 * neighbours. The id and URL identify the video, while the title, description, thumbnail URL and
 * length carry what is shown for it.
 */
package com.welviro.oetouch.model;

/**
 * A help video: its YouTube id and URL, and the details read from YouTube.
 */
public class VideoInfo {
    private String videoId;
    private String videoUrl;
    private String title;
    private String description;
    private String thumbnailUrl;
    /**
     * The length is kept as text, not a number, so it is shown as it was received.
     */
    private String videoLength;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }
}
