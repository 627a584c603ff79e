package com.dalmemex.client.app.canopy;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.dalmemex.client.app.canopy.gifencoder.AnimatedGifEncoder;
import com.dalmemex.util.Log;

import java.io.IOException;

/**
 * Makes an animated GIF from a span of a video: one frame every period, each scaled down by the
 * sample size given (2 = half width and height), looping for ever.
 */
public class GifMaker {
    private static final String TAG = "GifMaker";
    private final int sampleSize;

    public GifMaker(int sampleSize) {
        this.sampleSize = Math.max(1, sampleSize);
    }

    /** Frames from fromMs up to (not including) toMs or the video's end; true if at least one was written. */
    public boolean makeGifFromVideo(Context context, Uri video, long fromMs, long toMs, long periodMs, String gifPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        try {
            retriever.setDataSource(context, video);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long endMs = duration == null ? toMs : Math.min(toMs, Long.parseLong(duration));
            encoder.setFrameRate(1000f / periodMs);
            encoder.setRepeat(0);
            if (!encoder.start(gifPath)) {
                return false;
            }
            int frames = 0;
            for (long t = fromMs; t < endMs; t += periodMs) {
                Bitmap frame = retriever.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    continue;
                }
                Bitmap scaled = sampleSize == 1 ? frame : Bitmap.createScaledBitmap(frame,
                        Math.max(1, frame.getWidth() / sampleSize), Math.max(1, frame.getHeight() / sampleSize), true);
                if (encoder.addFrame(scaled)) {
                    frames++;
                }
                if (scaled != frame) {
                    scaled.recycle();
                }
                frame.recycle();
            }
            return encoder.finish() && frames > 0;
        } catch (RuntimeException e) {
            Log.e(TAG, "makeGifFromVideo ", video, " ", e);
            encoder.finish();
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
