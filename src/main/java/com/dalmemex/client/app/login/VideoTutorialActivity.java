/*
 * Hosts a VideoView with standard playback controls, suspending it on pause and resuming it on
 * resume. The next button leaves the tutorial for the main tab screen on the friends page.
 */
package com.dalmemex.client.app.login;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.util.NavigationUtils;

public class VideoTutorialActivity extends BaseActivity
{

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_tutorial);

		videoView = (VideoView) findViewById(R.id.videoView);

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The view is found in onCreate; resume brings back what suspend released in onPause.
		if (videoView != null) {
			videoView.requestFocus();
			videoView.resume();
		}
	}

    @Override
    protected void onPause() {
        super.onPause();

        if (videoView != null) {
            videoView.suspend();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_next:
				// Finishes every activity and starts the tab activity on the friends page.
				NavigationUtils.finishAllNStartTabFragmentActivityWPageNum(this, NavigationUtils.MainNavigation.friends);
				break;
		}
	}
}
