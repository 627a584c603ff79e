/*
 * Plays a raw resource video in a loop on a surface and ties the MediaPlayer's lifetime to that
 * surface. The player is built and started when the surface is created. It is released, along with
 * the resource descriptor, when the surface is destroyed. On each surface size change, the
 * optional listener gets the video and surface dimensions so it can fit the view.
 */
package com.dalmemex.client.app.login;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

public class VideoPlaybackSurfaceHolderCallback implements  SurfaceHolder.Callback{

    private Context context;
    private Callback sizeListener;
    private MediaPlayer mediaPlayer;
    private AssetFileDescriptor videoFileDescriptor;

    private int rawResourceId;

    public VideoPlaybackSurfaceHolderCallback(Context context, int rawResourceId) {
        this.context = context;
        this.rawResourceId = rawResourceId;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(true);
        mediaPlayer.setDisplay(holder);


        videoFileDescriptor = context.getResources().openRawResourceFd(rawResourceId);

        // Any failure in setting the source, preparing or starting is only printed; the player
        // then stays unstarted until the surface is destroyed.
        try {
            mediaPlayer.setDataSource(videoFileDescriptor.getFileDescriptor(), videoFileDescriptor.getStartOffset(), videoFileDescriptor.getDeclaredLength());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Skipped when no listener is set or the player was already released.
        if (sizeListener != null && mediaPlayer != null) {
            sizeListener.onSizeChanged(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The descriptor stays open for the whole playback and is closed only here.
        if (videoFileDescriptor != null) {
            try {
                videoFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            videoFileDescriptor = null;
        }
    }

    public void setCallback(Callback callback) {
        sizeListener = callback;
    }

    public interface Callback{

        void onSizeChanged(int videoWidth, int videoHeight, int width, int height);
    }
}
