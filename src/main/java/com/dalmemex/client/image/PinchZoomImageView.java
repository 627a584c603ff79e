/*
 * Lets a one-finger drag pan and a two-finger pinch zoom an image by editing its image matrix,
 * once this object is set as a touch listener. onMeasure copies the view's current matrix as both
 * the working matrix and the fit matrix and derives the zoom limits from its scale. Each gesture
 * starts from a saved copy of the working matrix, so a move applies the total offset or spacing
 * ratio since the gesture began instead of adding up steps. When a finger lifts, the scale is
 * pulled back inside the limits, and the matrix is set on the touched view after every event.
 */
package com.dalmemex.client.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PinchZoomImageView extends ImageView implements View.OnTouchListener {
    private Matrix imageMatrix 			= new Matrix();
    private Matrix savedImageMatrix 	= new Matrix();

    /**
     * The scale type switches to MATRIX only on the first touch, so until then the view keeps the
     * matrix that onMeasure reads as the fit.
     */
    private boolean 	matrixScaleTypeSet;

    // We can be in one of these 3 states
    private static final int NONE	= 0;
    private static final int DRAG	= 1;
    private static final int ZOOM	= 2;

    float[] matrixValues = new float[9];
    int touchMode = NONE;

    /* Used for movement */
    private PointF 	startPoint 		= new PointF();

    /* Used for 2 finger pinch zoom */
    private PointF 	midPoint 		= new PointF();
    private float 	oldDistance 	= 1f;

    private float minScale;
    private float maxScale;


    private Matrix fitMatrix;

    public PinchZoomImageView(Context context) {
        super(context);
        setFocusable(true);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        imageMatrix      			= new Matrix(getImageMatrix());
        fitMatrix 					= new Matrix(imageMatrix);
        float matrixScale = getMatrixScale(imageMatrix);
        /* Define scale boundaries */
        if (matrixScale < 1) {
            maxScale = 2.0f;
        } else {
            maxScale = 2.0f * matrixScale;
        }
        minScale = getMatrixScale(fitMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        if (!matrixScaleTypeSet) {
            view.setScaleType(ScaleType.MATRIX);
            matrixScaleTypeSet = true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                /* Single finger down, start recording for dragging */
                savedImageMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                /* A finger down, but another finger is already down. Start recording for pinch zoom */
                oldDistance = getFingerSpacing(event);
                // Closer fingers leave the mode as it was, so a single-finger drag continues.
                if (oldDistance > 5f) { // only if the fingers are far enough apart
                    savedImageMatrix.set(imageMatrix);
                    computeMidPoint(midPoint, event);
                    touchMode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: // fallthrough
            case MotionEvent.ACTION_UP:
                // Any lift ends the gesture, so a finger left down moves nothing until a new
                // gesture starts. Above the maximum the scale is clamped; below the minimum or
                // within 0.1 of it, such as 0.55 with a minimum of 0.5, the fit matrix is
                // restored, which also drops any pan.
                touchMode    = NONE;
                float curScale = getMatrixScale(imageMatrix);
                if (curScale > maxScale) {
                    clampToMaxScale(curScale, imageMatrix);
                } else if ( curScale < minScale ) {
                    imageMatrix = new Matrix(fitMatrix);
                } else if ( curScale - minScale < .1f ) {
                    imageMatrix = new Matrix(fitMatrix);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG ) {
                    /* Drag happened, add diff as translation to the stored matrix */
                    imageMatrix.set(savedImageMatrix);
                    imageMatrix.postTranslate(event.getX() - startPoint.x, // Calculate distance moved
                            event.getY() - startPoint.y);
                } else if (touchMode == ZOOM) {
                    /* Pinch zoom happened, calculate the scale */
                    float newDistance = getFingerSpacing(event);
                    // Spacing of 1 pixel or less is skipped; otherwise the scale is the ratio to
                    // the starting spacing, e.g. 200/100 gives 2x, about the midpoint fixed when
                    // the pinch began.
                    if (newDistance > 1f) {
                        imageMatrix.set(savedImageMatrix);
                        float scale = (newDistance / oldDistance); // scale diff
                        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y); // apply new scale
                    }
                }
                break;
        }
        view.setImageMatrix(imageMatrix);
        // Returning true keeps the later events of the gesture coming to this listener.
        return true; // indicate event was handled
    }

    private float getMatrixScale( Matrix matrix ) {
        matrix.getValues( matrixValues );
        // Only the X scale entry is read; every scale applied here is equal on both axes.
        return matrixValues[ Matrix.MSCALE_X ]; // zoom scale
    }

    private void clampToMaxScale( float curScale, Matrix matrix ) {
        // A maximum of 2 and a scale of 2.5 give 0.8, applied about the last pinch midpoint.
        float adjustment = maxScale / curScale;
        matrix.postScale( adjustment, adjustment, midPoint.x, midPoint.y );
    }
    /** Determine the space between the first two fingers */
    @SuppressLint("FloatMath")
    private float getFingerSpacing(MotionEvent event) {
        // Needs pointers 0 and 1; it is reached only on a second finger down or on a move in zoom
        // mode, which any lift ends.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate middle point */
    private void computeMidPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }
}
