/*
 * Plays one video full screen. onCreate takes the media_url extra and starts an MppVideo request
 * on a new thread. onFinishedProgress reads the resolved playback URL and, through runOnUiThread,
 * either starts playback or shows the failure screen. mPausedAt carries the playback position from
 * onPause to onResume.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppVideo;
import com.handmark.mpp.util.Utils;

public class VideoViewActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, ISupportProgress {

    private static final String MEDIA_URL = "media_url";
    private static final String TAG = "mpp:Video";
    private String path = "";
    private VideoView mVideoView;
    private String mMediaUrl = "";
    /**
     * -1 means the activity has not been paused yet, so onResume does not restore a position.
     */
    private int mPausedAt = -1;

    @Override
    public void onCreate(Bundle icicle) {
        Diagnostics.d(TAG, "onCreate");
        super.onCreate(icicle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videoview);
        mVideoView = (VideoView) findViewById(R.id.surface_view);
        
        path = getIntent().getStringExtra(MEDIA_URL);
        requestVideoUrl(path);
    }

    @Override
    public void onResume() {
        Diagnostics.d(TAG, "onResume");
        // After a pause, playback restarts and seeks back to the saved position.
        if (mPausedAt != -1) {
            mVideoView.start();
            mVideoView.seekTo(mPausedAt);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Diagnostics.d(TAG, "onPause");
        mPausedAt = mVideoView.getCurrentPosition();
        mVideoView.pause();
        super.onPause();
    }
    
    @Override
    public void onStop() {
        Diagnostics.d(TAG, "onStop");
        mVideoView.stopPlayback();
        super.onStop();
    }

    public void playVideo() {
        Diagnostics.d(TAG, "PlayVideo()");

        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        
        findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
        
        // With a null or empty URL nothing is attached, and the progress and wait views stay
        // visible.
        if (mMediaUrl != null && mMediaUrl.length() > 0) {
            mVideoView.setVideoPath(mMediaUrl);
            mVideoView.setMediaController(new MediaController(this));
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnErrorListener(this);
            mVideoView.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation is done, so the wait overlay is hidden. The progress bar's visibility is not
        // changed here.
        findViewById(R.id.wait_view).setVisibility(View.GONE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Diagnostics.d(TAG,"Error playing video");
        mVideoView.stopPlayback();
        mVideoView.setMediaController(null);
        displayError();
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and no completion callback follows.
        return true;
    }

    public void requestVideoUrl(String url) {
        Diagnostics.d(TAG, "Requesting Video from: " + url);
        MppVideo psvideo = new MppVideo(this, url);
        new Thread(psvideo).start();
    }

    public void displayError() { 
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        mVideoView.setVisibility(View.GONE);

        TextView tv = (TextView) findViewById(R.id.status_msg);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.video_failed);
        findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
    }
    
    /**
     * These Runnables wrap the UI methods so that onFinishedProgress can post them with
     * runOnUiThread, which keeps view changes on the UI thread whichever thread delivers the
     * callback.
     */
    protected final Runnable mPlayVideoTask = new Runnable()
    {
        @Override
        public void run()
        {
            playVideo();
        }
    };
    
    protected final Runnable mVideoFailedTask = new Runnable()
    {
        @Override
        public void run()
        {
            displayError();
        }
    };
    
    @Override
    public void onFinishedProgress(MppServerBase ps, int completionCode) {
        // Only the one call id in the switch is handled; any other id is logged and ignored.
        int id = ps.getCallId();
        Diagnostics.d(TAG, Integer.toString(id));
        switch (id) {
            case 318: // MppVideo call
                Diagnostics.d(TAG, "MppVideo Call finished !");
                mMediaUrl = ((MppVideo) ps).getVideoUrl();

                // A null or empty URL counts as failure. A network-unavailable toast comes first
                // when that is the completion code, then the error screen.
                if ((mMediaUrl != null) && (!mMediaUrl.equals(""))) {
                    runOnUiThread(mPlayVideoTask);
                } else {
                    if (completionCode == MppServerBase.NETWORK_UNAVAILABLE){
                        runOnUiThread(Utils. getNetworkUnavailableToast(this));
                    }
                    runOnUiThread(mVideoFailedTask);
                }
                break;
        }
    }    
    
    @Override
    public void onCommandCompleted(ISupportSupercall sc) {
    }

    @Override
    public void onCommandError(ISupportSupercall sc) {
    }

    @Override
    public void onStartProgress(MppServerBase ps) {
    }
    
    @Override
    public void onAccountError(MppServerBase ps) {
        
    }    
}
