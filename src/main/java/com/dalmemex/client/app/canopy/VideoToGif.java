/*
 * Converts a video file to a looping GIF by reading its duration and sampling one frame every
 * 1/frameRate second with MediaMetadataRetriever. Each frame that decodes is added to an
 * AnimatedGifEncoder writing to gifPath. The retriever is released in a finally block even when an
 * exception ends the work.
 */
package com.dalmemex.client.app.canopy;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.dalmemex.client.app.canopy.gifencoder.AnimatedGifEncoder;
import com.dalmemex.util.Log;

public class VideoToGif {
    public static boolean process(String videoPath, String gifPath, int frameRate){
        long startTime = System.currentTimeMillis();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
        retriever.setDataSource(videoPath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // duration in microseconds
        final long durationUs = Long.parseLong(duration) * 1000;

        int counter = 0;
        int frames = 0;

        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setFrameRate(frameRate);
        // A repeat count of 0 makes the GIF loop forever.
        encoder.setRepeat(0);
        encoder.start(gifPath);
        while (counter < durationUs) {
            Log.d("VideoToGif", counter + "/" + durationUs);
            Bitmap bitmap = retriever.getFrameAtTime(counter, MediaMetadataRetriever.OPTION_CLOSEST);
            // Frames that fail to decode are skipped and not counted.
            if (bitmap != null){
                encoder.addFrame(bitmap);
                bitmap.recycle();
                frames++;
            }
            // frameRate 10 steps 100 000 µs, giving 100 samples over 10 s; a frameRate of 0 throws
            // ArithmeticException.
            counter += (1000 * 1000) / frameRate;
        }
        encoder.finish();

        float processTime = (System.currentTimeMillis() - startTime) / 1000f;
        final float durationSeconds = durationUs / (1000 * 1000f);
        Log.d("VideoToGif", "Process time: " + processTime + "s Frames: " + frames + " Duration:" + durationSeconds);
        return true;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.d("VideoToGif", "Release failed: " + e);
            }
        }
    }
}
