package com.dalmemex.resource.progresswheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The voice recorder's wheel: spins while recording, counts the seconds recorded. */
public class ProgressWheel extends ProgressBar {
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stopSpinning() {
        setIndeterminate(false);
    }

    public void resetCount() {
        setProgress(0);
    }
}
