/*
 * Holds the forgot-password form: an email field, its error message and the reset button. Public
 * methods read the email, mark or clear the error, and toggle the button. setupFragment binds
 * these views once the view exists, and typing in the field clears any error shown. onPause
 * empties the field, so the email is not kept after the user leaves.
 */
package com.renreza.roomies.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renreza.roomies.R;
import com.renreza.roomies.util.Utilities;

public class ForgotPasswordFragment extends Fragment {
    Button buttonResetPassword;
    EditText editTextEmailForgotPassword;
    int inputType;
    TextView textViewEmailErrorMessageForgotPassword;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    /**
     * Uses requireView, so it must run after onCreateView has returned; onViewCreated is its
     * caller.
     */
    public void setupFragment() {
        buttonResetPassword = requireView().findViewById(R.id.buttonResetPassword);

        editTextEmailForgotPassword = requireView().findViewById(R.id.editTextEmailForgotPassword);
        editTextEmailForgotPassword.setOnKeyListener((view, i, keyEvent) -> {
            removeEmailError();
            return false;
        });

        textViewEmailErrorMessageForgotPassword = requireView().findViewById(R.id.textViewEmailErrorMessageForgotPassword);
        // INVISIBLE rather than GONE keeps the message's space reserved, so showing an error does
        // not shift the layout.
        textViewEmailErrorMessageForgotPassword.setVisibility(View.INVISIBLE);
    }

    public void clearTextFields() {
        editTextEmailForgotPassword.clearFocus();
        editTextEmailForgotPassword.setText("");
    }

    public String getEmail() {
        return editTextEmailForgotPassword.getText().toString();
    }

    /**
     * Undoes setEmailError: hides the message, restores the normal background, removes the right
     * icon and returns top and bottom padding from 4dp to 15dp.
     */
    public void removeEmailError() {
        textViewEmailErrorMessageForgotPassword.setVisibility(View.INVISIBLE);
        editTextEmailForgotPassword.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
        editTextEmailForgotPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        editTextEmailForgotPassword.setPadding(
                Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(15, getContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(15, getContext()));
    }

    /**
     * Shows the error icon on the right and shrinks top and bottom padding to 4dp, leaving left
     * padding at 12dp.
     */
    public void setEmailError() {
        textViewEmailErrorMessageForgotPassword.setVisibility(View.VISIBLE);
        editTextEmailForgotPassword.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
        editTextEmailForgotPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        editTextEmailForgotPassword.setPadding(
                Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()));
    }

    /**
     * Flips clickability rather than setting it, so calls must come in pairs: starting from a
     * clickable button, the first call disables it and the second re-enables it.
     */
    public void toggleButtonEnabled() {
        buttonResetPassword.setClickable(!buttonResetPassword.isClickable());
    }

    @Override
    public void onPause() {
        super.onPause();
        clearTextFields();
    }
}
