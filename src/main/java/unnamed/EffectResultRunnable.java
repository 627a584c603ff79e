package unnamed;

import android.graphics.Bitmap;

import com.dalmemex.client.image.ImageFilterActivity;

/** Hands a filter's result to its listener on the main thread. */
public class EffectResultRunnable implements Runnable {
    private final ImageFilterActivity.EffectThread thread;
    private final Bitmap bitmap;

    public EffectResultRunnable(ImageFilterActivity.EffectThread thread, Bitmap bitmap) {
        this.thread = thread;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        thread.listener.finishedEffect(bitmap, thread.effectType);
    }
}
