// Stand-in for the YouTube Android Player API, which no registry serves: a player that keeps the
// video it was given and whether it plays; it plays nothing.
package com.google.android.youtube.player;

public class YouTubePlayer {
    private String videoId;
    private boolean playing;

    public void loadVideo(String videoId) {
        this.videoId = videoId;
        playing = true;
    }

    public void play() {
        playing = true;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isPlaying() {
        return playing;
    }

    public interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }
}
