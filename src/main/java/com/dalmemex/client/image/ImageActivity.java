/*
 * Shows one image full-screen in a zoomable GestureImageView, loaded by Glide from the path in the
 * intent extra. A background thread steps a progress counter that nothing else in this class
 * reads.
 */
package com.dalmemex.client.image;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.image.zoomable.GestureImageView;

public class ImageActivity extends BaseActivity {

    /**
     * Class name with the suffix appended directly, so the key is specific to this activity.
     */
    public static final String INTENT_EXTRA_IMAGE_PATH = ImageActivity.class.getName()
            + "INTENT_EXTRA_IMAGE_PATH";
    private int loadProgress = 0;
    GestureImageView imageView;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in code and added to the layout's container after setContentView, filling it in
        // both directions.
        imageView = new GestureImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);

        setContentView(R.layout.image_activity);

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.image_activity_layout);
        viewGroup.addView(imageView);

        Intent intent = getIntent();

        if (intent.hasExtra(INTENT_EXTRA_IMAGE_PATH)) {
            imagePath = intent.getStringExtra(INTENT_EXTRA_IMAGE_PATH);
            // skipMemoryCache(true) keeps the decoded bitmap out of Glide's memory cache, so each
            // launch decodes it again; fitCenter scales it to fit inside the view.
            Glide.with(this).load(imagePath).asBitmap().fitCenter().skipMemoryCache(true)
                    .into(imageView);

            loadProgress=0;
            Thread progressThread=new Thread(new Runnable() {
                @Override
                public void run() {

                    // Adds 50 every 200 ms, reaching 100 after two steps, about 400 ms; an
                    // interrupt during sleep skips that step's increment and the loop continues.
                    while (loadProgress<100){
                        try {
                            Thread.sleep(200);
                            loadProgress+=50;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (loadProgress>=100){
                        try {
                            // After 400 ms more the thread sets its own interrupt flag and then
                            // ends.
                            Thread.sleep(400);
                            Thread.currentThread().interrupt();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            progressThread.start();

        }
    }
}
