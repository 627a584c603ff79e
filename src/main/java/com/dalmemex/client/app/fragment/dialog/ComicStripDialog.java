/*
 * Records in default preferences that the express strip has been opened, then shows a
 * non-cancelable dialog that plays a bundled raw video with media controls. A button in the layout
 * dismisses it. The playback position is stored on pause and restored on resume, so the video
 * continues where it left off.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.util.DialogHelper;

public class ComicStripDialog extends BaseDialogFragment implements View.OnClickListener {
    private VideoView videoView;
    /**
     * Milliseconds into the video; starts at 0, so the first resume plays from the beginning.
     */
    private int videoPosition;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to true, so the flag is written only the first time and stays false afterwards.
        boolean firstClick = sharedPreferences.getBoolean("first_click_on_express_strip", true);
        if (firstClick) {
            SharedPreferences.Editor preferenceWriter = sharedPreferences.edit();
            preferenceWriter.putBoolean("first_click_on_express_strip", false);
            preferenceWriter.apply();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialog = inflater.inflate(R.layout.dialog_post_status, null);
        RelativeLayout buttonYes = (RelativeLayout) dialog.findViewById(R.id.let_do_it_button);
        videoView = (VideoView) dialog.findViewById(R.id.comic_strip_video);
        buttonYes.setOnClickListener(this);

        MediaController mediaController = new MediaController(getActivity());
        // The controller is anchored to the video view and drives it as its media player.
        mediaController.setAnchorView(videoView);

        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        // Builds an android.resource URI from the package name and the raw resource id.
        videoView.setVideoPath("android.resource://" + getContext().getPackageName() + "/" + R.raw.material_video);

        // Puts the video's surface on top of the window so the dialog's own views do not cover it.
        videoView.setZOrderOnTop(true);
        videoView.start();

        AlertDialog.Builder alertPostBuilder = DialogHelper.getAlertBuilder(getContext());
        // Not cancelable, so the layout's button is the only way to close it.
        alertPostBuilder.setCancelable(false);
        alertPostBuilder.setView(dialog);
        return alertPostBuilder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.let_do_it_button: {
                dismiss();
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on onCreateDialog having already assigned videoView before the fragment resumes.
        videoView.seekTo(videoPosition);
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position must be read before pausing so onResume can seek back to it.
        videoPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    public void onStop() {
          super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
