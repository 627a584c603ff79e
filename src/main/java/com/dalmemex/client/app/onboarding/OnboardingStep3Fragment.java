package com.dalmemex.client.app.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;

/**
 * Onboarding overlay shown once the user has a face: tells that the face now speaks the user's
 * messages. Tapping it tells the callback that the step is done.
 */
public class OnboardingStep3Fragment extends Fragment implements View.OnClickListener {
    public static final String TAG = OnboardingStep3Fragment.class.getSimpleName();

    public interface Callback {
        void onStep3Done(Fragment f);
    }

    private Callback callback;

    public OnboardingStep3Fragment() {
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_step3, container, false);
        view.setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Reported once; later taps while the fragment fades out do nothing.
        if (callback != null) {
            Callback c = callback;
            callback = null;
            c.onStep3Done(this);
        }
    }
}
