/*
 * A dialog that shows one drawable resource with a single close button. newInstance stores the
 * image id and an optional button text id in the arguments, and registers a dismiss listener
 * through BaseDialogFragment's setOnDismissListener. onCreate reads the ids back, and initView
 * applies them to the inflated layout. A tap on the button dismisses the dialog.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.app.base.fragment.DialogFragmentInterFace;
import com.dalmemex.util.ImageUtil;

public class PosterDialogFragment extends BaseDialogFragment implements View.OnClickListener{

    /**
     * These keys link the Bundle written in newInstance to the one read in onCreate. Both sides
     * must use the same names.
     */
    private static String IMAGE_KEY = "image";
    private static String TEXT_KEY = "text";

    private Button dismissButton;
    private int imageResId;
    private int buttonTextResId;

    private ImageView posterImage;

    public PosterDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString("title");
            // Bundle.getInt returns 0 for an absent key, so a fragment created without arguments
            // ends up with resource ids of 0.
            imageResId = args.getInt(IMAGE_KEY);
            buttonTextResId = args.getInt(TEXT_KEY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = initView();
        dialog.setContentView(view);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posterImage != null) {
            // The image view is reset through ImageUtil before the reference is dropped.
            ImageUtil.resetImageView(posterImage);
            posterImage = null;
        }
    }

    public View initView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialogfragment_poster, null);
        dismissButton = (Button)view.findViewById(R.id.close_button);
        dismissButton.setOnClickListener(this);
        // Only a positive id replaces the text. The -1 from the shorter newInstance leaves the
        // layout's own button label in place.
        if (buttonTextResId > 0) {
            dismissButton.setText(buttonTextResId);
        }

        posterImage = (ImageView)view.findViewById(R.id.image_view);
        posterImage.setImageResource(imageResId);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The close button is the only view registered with this listener, so no id check is
        // needed.
        getDialog().dismiss();
    }

    public static PosterDialogFragment newInstance(int imageResId, DialogFragmentInterFace.OnDismissListener listener) {
        // Passing -1 as the text id marks "no custom label"; initView skips any value that is not
        // positive.
        return newInstance(imageResId, -1, listener);
    }

    public static PosterDialogFragment newInstance(int imageResId, int buttonTextResId, DialogFragmentInterFace.OnDismissListener listener) {
        PosterDialogFragment dialogFragment = new PosterDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(IMAGE_KEY, imageResId);
        bundle.putInt(TEXT_KEY, buttonTextResId);

        dialogFragment.setArguments(bundle);
        dialogFragment.setOnDismissListener(listener);

        return dialogFragment;
    }
}
