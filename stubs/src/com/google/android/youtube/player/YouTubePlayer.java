// Stand-in for the YouTube Android Player API, which no registry serves: a player that keeps the
// video it was given; it plays nothing.
package com.google.android.youtube.player;

public class YouTubePlayer {
    private String videoId;

    public void loadVideo(String videoId) {
        this.videoId = videoId;
    }

    public void play() {
    }

    public String getVideoId() {
        return videoId;
    }

    public interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }
}
