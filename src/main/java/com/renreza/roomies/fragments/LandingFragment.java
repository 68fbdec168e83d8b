package com.renreza.roomies.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renreza.roomies.R;

/**
 * The first choice on LoginActivity. Its buttons call the host's continueWithFacebook,
 * goToLoginWithEmail, goToSignUp and startGuestMainActivity through android:onClick.
 */
public class LandingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_landing, container, false);
    }
}
