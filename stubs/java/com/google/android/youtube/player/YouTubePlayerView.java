// Stand-in for the YouTube Android Player API's YouTubePlayerView: a black frame whose player plays nothing but reports its states on the main thread.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private static final int LOADING = 0, LOADED = 1, STARTED = 2, ENDED = 3, ERROR = 4;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    private final class Player implements YouTubePlayer {
        private PlayerStateChangeListener mListener;

        @Override
        public void cueVideo(String videoId) {
            // Nothing is fetched: an empty id posts an error, any other id posts loaded.
            report(LOADING, null);
            report(TextUtils.isEmpty(videoId) ? ERROR : LOADED, videoId);
        }

        @Override
        public void loadVideo(String videoId) {
            cueVideo(videoId);
            if (!TextUtils.isEmpty(videoId)) play();
        }

        @Override
        public void play() {
            // Plays nothing: started and ended are posted at once.
            report(STARTED, null);
            report(ENDED, null);
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mListener = listener;
        }

        /** Delivers the state later on the main thread, to the listener set by then. */
        private void report(final int state, final String videoId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PlayerStateChangeListener l = mListener;
                    if (l == null) return;
                    switch (state) {
                        case LOADING: l.onLoading(); break;
                        case LOADED: l.onLoaded(videoId); break;
                        case STARTED: l.onVideoStarted(); break;
                        case ENDED: l.onVideoEnded(); break;
                        default: l.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE);
                    }
                }
            });
        }
    }
}
