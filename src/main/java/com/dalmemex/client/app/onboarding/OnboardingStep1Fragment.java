package com.dalmemex.client.app.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;

/**
 * First onboarding overlay in the team chat: asks the new user to make a face from a photo. The
 * host moves on once the first face is uploaded.
 */
public class OnboardingStep1Fragment extends Fragment {
    public static final String TAG = OnboardingStep1Fragment.class.getSimpleName();

    public OnboardingStep1Fragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_step1, container, false);
    }
}
