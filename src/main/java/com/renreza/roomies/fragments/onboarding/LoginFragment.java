/*
 * Login form with email and password fields, a message for each field's error, and a
 * forgot-password link that asks LoginActivity to show its forgot-password screen. setupFragment
 * runs from onViewCreated. It binds the views, records the password field's original input type
 * and makes a tap on the field's right-hand icon show or hide the password. Public methods let
 * callers read the inputs, mark or clear each field's error and toggle the link. Typing in either
 * field clears its own error, and onPause empties both fields.
 */
package com.renreza.roomies.fragments.onboarding;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renreza.roomies.R;
import com.renreza.roomies.activities.onboarding.LoginActivity;
import com.renreza.roomies.util.Utilities;

public class LoginFragment extends Fragment {
    Button buttonForgotPassword;
    EditText editTextEmailLogin;
    EditText editTextPasswordLogin;
    /**
     * The password field's input type as set in the layout, saved in setupFragment;
     * togglePasswordVisibility compares against it to tell the hidden state from the shown one.
     */
    int inputType;
    TextView textViewEmailErrorMessageLogin;
    TextView textViewPasswordErrorMessageLogin;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    public void setupFragment() {
        buttonForgotPassword = requireView().findViewById(R.id.buttonForgotPassword);
        // The cast ties this fragment to LoginActivity as its host.
        buttonForgotPassword.setOnClickListener(view -> ((LoginActivity) requireActivity()).displayForgotPasswordFragment());

        editTextEmailLogin = requireView().findViewById(R.id.editTextEmailLogin);
        editTextEmailLogin.setOnKeyListener((view, i, keyEvent) -> {
            removeEmailError();
            return false;
        });

        editTextPasswordLogin = requireView().findViewById(R.id.editTextPasswordLogin);
        editTextPasswordLogin.setOnKeyListener((view, i, keyEvent) -> {
            removePasswordError();
            return false;
        });

        // Read before any toggle can happen, so it captures the layout's original type.
        inputType = editTextPasswordLogin.getInputType();

        // Tapping the right compound drawable (index 2) toggles password visibility
        editTextPasswordLogin.setOnTouchListener((view, event) -> {
            // Only ACTION_DOWN is checked; returning true consumes the event so the EditText does
            // not also handle the press.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Index 2 is the right-hand compound drawable, and the hit zone is its width
                // measured back from the field's right edge. Example: a right edge of 1000 with a
                // 60-wide icon makes any press at x 940 or more a toggle.
                if (event.getRawX() >= (editTextPasswordLogin.getRight() - editTextPasswordLogin.getCompoundDrawables()[2].getBounds().width())) {
                    togglePasswordVisibility();
                    return true;
                }
            }
            return false;
        });

        textViewEmailErrorMessageLogin = requireView().findViewById(R.id.textViewEmailErrorMessageLogin);
        textViewEmailErrorMessageLogin.setVisibility(View.INVISIBLE);

        textViewPasswordErrorMessageLogin = requireView().findViewById(R.id.textViewPasswordErrorMessageLogin);
        textViewPasswordErrorMessageLogin.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from onPause, so the typed credentials are not left in the fields when the fragment
     * is left.
     */
    public void clearTextFields() {
        editTextEmailLogin.clearFocus();
        editTextEmailLogin.setText("");

        editTextPasswordLogin.setText("");
        editTextPasswordLogin.clearFocus();
    }

    public String getEmail() {
        return editTextEmailLogin.getText().toString();
    }

    public String getPassword() {
        return editTextPasswordLogin.getText().toString();
    }

    /**
     * Switches between the saved original type and the visible-password variation; any type other
     * than the saved one counts as shown, so the next call restores the original.
     */
    public void togglePasswordVisibility() {
        if (editTextPasswordLogin.getInputType() == inputType) {
            editTextPasswordLogin.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            editTextPasswordLogin.setInputType(inputType);
        }
    }

    /**
     * Restores the email field: hides the message, uses the normal background, removes the icon
     * and sets 15dp top and bottom padding.
     */
    public void removeEmailError() {
        textViewEmailErrorMessageLogin.setVisibility(View.INVISIBLE);
        editTextEmailLogin.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
        editTextEmailLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        editTextEmailLogin.setPadding(
                Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(15, requireContext()),
                Utilities.dpToPx(4, requireContext()),
                Utilities.dpToPx(15, requireContext()));
    }

    /**
     * Mirrors removeEmailError with the error background, an error icon on the right and 4dp top
     * and bottom padding.
     */
    public void setEmailError() {
        textViewEmailErrorMessageLogin.setVisibility(View.VISIBLE);
        editTextEmailLogin.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
        editTextEmailLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        editTextEmailLogin.setPadding(
                Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(4, requireContext()),
                Utilities.dpToPx(4, requireContext()),
                Utilities.dpToPx(4, requireContext()));
    }

    /**
     * Unlike the email field, the password field keeps an icon after clearing. The password icon
     * returns to the right slot, which the touch handler measures to find the toggle area.
     */
    public void removePasswordError() {
        textViewPasswordErrorMessageLogin.setVisibility(View.INVISIBLE);
        editTextPasswordLogin.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
        editTextPasswordLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_password, 0);
        editTextPasswordLogin.setPadding(
                Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(4, requireContext()),
                Utilities.dpToPx(4, requireContext()),
                Utilities.dpToPx(4, requireContext()));
    }

    /**
     * Swaps the password icon for the error icon in the same slot, so while the error shows, the
     * toggle area takes the error icon's width.
     */
    public void setPasswordError() {
        textViewPasswordErrorMessageLogin.setVisibility(View.VISIBLE);
        editTextPasswordLogin.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
        editTextPasswordLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        editTextPasswordLogin.setPadding(
                Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(4, requireContext()),
                Utilities.dpToPx(4, requireContext()),
                Utilities.dpToPx(4, requireContext()));
    }

    /**
     * Flips the clickability of the forgot-password link only, so two calls in a row restore its
     * original state.
     */
    public void toggleButtonEnabled() {
        buttonForgotPassword.setClickable(!buttonForgotPassword.isClickable());
    }

    @Override
    public void onPause() {
        super.onPause();
        clearTextFields();
    }
}
