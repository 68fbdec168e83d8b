/*
 * Drives the sign-up form. It inflates a layout with four text fields (full name, email, password,
 * confirm password), an error label under each and a sign-up button, then wires them up in
 * setupFragment once the view exists. Callers read the form through the getters and mark a bad
 * field with its set…Error method, which shows the label and swaps in an error background, an
 * error icon and tighter padding. Any key event a field receives runs the matching remove…Error
 * method first. The password field's starting input type is kept in inputType so visibility can be
 * toggled and later restored. Every field stays null until setupFragment has run, so the public
 * methods work only after onViewCreated.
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
import com.renreza.roomies.util.Utilities;

public class SignupFragment extends Fragment {

    /**
     * Assigned only in setupFragment from the inflated layout, so they are null before
     * onViewCreated and refer to views that belong to the current view hierarchy only.
     */
    EditText editTextFullNameSignUp, editTextEmailSignUp, editTextPasswordSignUp, editTextConfirmPasswordSignUp;
    TextView textViewFullNameErrorMessageSignUp, textViewEmailErrorMessageSignUp, textViewPasswordErrorMessageSignUp, textViewConfirmPasswordErrorMessageSignUp;
    Button buttonSignUp;

    /**
     * Holds the password field's input type as the layout defines it, read before any toggling.
     * togglePasswordVisibility compares against it to choose a direction, and onResume and the
     * confirm field's focus listener restore it.
     */
    int inputType;

    public SignupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupFragment runs here and not in onCreateView, because requireView() throws until
        // onCreateView has returned the view.
        setupFragment();
    }

    /**
     * Finds each view and attaches its listeners. It also copies the hidden input type to the
     * confirm field and hides all four error labels, so the form starts with no error showing.
     */
    public void setupFragment(){

        buttonSignUp = requireView().findViewById(R.id.buttonSignUp);

        editTextFullNameSignUp = requireView().findViewById(R.id.editTextFullNameSignUp);
        // Each key listener returns false so the key still reaches the EditText and is typed as
        // usual. The listener only clears that field's error styling before the key is handled.
        editTextFullNameSignUp.setOnKeyListener((v, keyCode, event) -> {
            removeFullNameError();
            return false;
        });
        editTextEmailSignUp = getView().findViewById(R.id.editTextEmailSignUp);
        editTextEmailSignUp.setOnKeyListener((v, keyCode, event) -> {
            removeEmailError();
            return false;
        });
        // Set show/hide password toggle onto the password text field.
        editTextPasswordSignUp = getView().findViewById(R.id.editTextPasswordSignUp);
        editTextPasswordSignUp.setOnKeyListener((v, keyCode, event) -> {
            removePasswordError();
            return false;
        });
        // Captured before the touch listener can change the type, so it is always the layout's
        // original, hidden type.
        inputType = editTextPasswordSignUp.getInputType();
        editTextPasswordSignUp.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A tap counts as hitting the icon when its x lies within the right-hand
                // drawable's width of the field's right edge. Index 2 is the right slot in left,
                // top, right, bottom order. For example, with a right edge at 1000 px and a 60 px
                // icon, any x from 940 up toggles. The field must always carry a right-hand
                // drawable, and removePasswordError and setPasswordError each set one.
                if (event.getRawX() >= editTextPasswordSignUp.getRight() - editTextPasswordSignUp.getCompoundDrawables()[2].getBounds().width()) {
                    // Toggle password visibility
                    togglePasswordVisibility();
                    // Consuming ACTION_DOWN keeps the EditText's own touch handling from acting on
                    // this tap, so pressing the icon only toggles visibility.
                    return true; // Consume the event
                }
            }
            return false; // Let other listeners handle it
        });
        editTextConfirmPasswordSignUp = getView().findViewById(R.id.editTextConfirmPasswordSignUp);
        // The confirm field gets the same hidden type as the password field but has no toggle of
        // its own, so it stays hidden.
        editTextConfirmPasswordSignUp.setInputType(inputType);
        // Set on focus change listener because if we move from
        // Password to Confirm password, we need to be able
        // to still show the password, but if we move from
        // Confirm password to Password, we need to re-disable
        // the input.
        editTextConfirmPasswordSignUp.setOnFocusChangeListener((v, hasFocus) -> {
           // hasFocus is not checked, so the confirm field both gaining and losing focus sets the
           // password field back to its hidden type.
           editTextPasswordSignUp.setInputType(inputType);
        });
        editTextConfirmPasswordSignUp.setOnKeyListener((v, keyCode, event) -> {
            removeConfirmPasswordError();
            return false;
        });

        // By default, the view is hidden.
        textViewFullNameErrorMessageSignUp = requireView().findViewById(R.id.textViewFullNameErrorMessageSignUp);
        // INVISIBLE keeps each label's space in the layout, so showing an error later does not
        // shift the fields below it.
        textViewFullNameErrorMessageSignUp.setVisibility(View.INVISIBLE);
        textViewEmailErrorMessageSignUp = requireView().findViewById(R.id.textViewEmailErrorMessageSignUp);
        textViewEmailErrorMessageSignUp.setVisibility(View.INVISIBLE);
        textViewPasswordErrorMessageSignUp = requireView().findViewById(R.id.textViewPasswordErrorMessageSignUp);
        textViewPasswordErrorMessageSignUp.setVisibility(View.INVISIBLE);
        textViewConfirmPasswordErrorMessageSignUp = requireView().findViewById(R.id.textViewConfirmPasswordErrorMessageSignUp);
        textViewConfirmPasswordErrorMessageSignUp.setVisibility(View.INVISIBLE);

    }

    /**
     * Focus is cleared before each field is emptied. Clearing the confirm field's focus fires its
     * focus listener and re-hides the password. setText sends no key event, so any error styling
     * stays until the matching remove…Error method is called.
     */
    public void clearTextFields(){
        editTextFullNameSignUp.clearFocus();
        editTextFullNameSignUp.setText("");
        editTextEmailSignUp.clearFocus();
        editTextEmailSignUp.setText("");
        editTextPasswordSignUp.clearFocus();
        editTextPasswordSignUp.setText("");
        editTextConfirmPasswordSignUp.clearFocus();
        editTextConfirmPasswordSignUp.setText("");
    }

    /**
     * Each getter returns the field's current text as a new String, or "" when the field is empty.
     * No trimming or validation happens here.
     */
    public String getFullName(){
        return editTextFullNameSignUp.getText().toString();
    }

    public String getEmail(){
        return editTextEmailSignUp.getText().toString();
    }

    public String getPassword(){
        return editTextPasswordSignUp.getText().toString();
    }

    public String getConfirmPassword(){
        return editTextConfirmPasswordSignUp.getText().toString();
    }

    /**
     * Only an exact match with the saved hidden type switches to the visible-password variation.
     * Any other type, including the visible one, goes back to inputType, so repeated taps
     * alternate between hidden and visible.
     */
    public void togglePasswordVisibility(){
        if (editTextPasswordSignUp.getInputType() == inputType){
            editTextPasswordSignUp.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            editTextPasswordSignUp.setInputType(inputType);
        }
    }

    /**
     * Undoes setFullNameError. It restores the normal background, removes the end icon and sets
     * padding back to 12 dp left, 15 dp top and bottom and 4 dp right, each converted through
     * Utilities.dpToPx with the fragment's context. The 15 dp here and the 4 dp in
     * setFullNameError must be changed together.
     */
    public void removeFullNameError(){
        textViewFullNameErrorMessageSignUp.setVisibility(View.INVISIBLE);
        editTextFullNameSignUp.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
        editTextFullNameSignUp.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        editTextFullNameSignUp.setPadding(Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(15, getContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(15, getContext()));
    }

    /**
     * Shows the label, the error background and the error icon at the right. Vertical padding
     * drops to 4 dp on each side while the icon is present.
     */
    public void setFullNameError(){
        textViewFullNameErrorMessageSignUp.setVisibility(View.VISIBLE);
        editTextFullNameSignUp.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
        editTextFullNameSignUp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        editTextFullNameSignUp.setPadding(Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()));
    }

    /**
     * Same restore as removeFullNameError, for the email field.
     */
    public void removeEmailError(){
        textViewEmailErrorMessageSignUp.setVisibility(View.INVISIBLE);
        editTextEmailSignUp.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
        editTextEmailSignUp.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        editTextEmailSignUp.setPadding(Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(15, getContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(15, getContext()));
    }

    /**
     * Same error styling as setFullNameError, for the email field.
     */
    public void setEmailError(){
        textViewEmailErrorMessageSignUp.setVisibility(View.VISIBLE);
        editTextEmailSignUp.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
        editTextEmailSignUp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        editTextEmailSignUp.setPadding(Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()));
    }

    /**
     * Unlike the other remove methods, this puts icon_password at the right and keeps 4 dp
     * vertical padding. The touch listener measures that drawable to find the toggle zone, so the
     * field must not be left without a right-hand icon.
     */
    public void removePasswordError(){
        textViewPasswordErrorMessageSignUp.setVisibility(View.INVISIBLE);
        editTextPasswordSignUp.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
        editTextPasswordSignUp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_password, 0);
        editTextPasswordSignUp.setPadding(Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()));
    }

    /**
     * Swaps icon_password for the error icon. The touch listener measures whatever drawable sits
     * on the right, so tapping the error icon still toggles visibility.
     */
    public void setPasswordError(){
        textViewPasswordErrorMessageSignUp.setVisibility(View.VISIBLE);
        editTextPasswordSignUp.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
        editTextPasswordSignUp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        editTextPasswordSignUp.setPadding(Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()));
    }

    /**
     * Same restore as removeFullNameError, for the confirm field, which carries no icon outside
     * the error state.
     */
    public void removeConfirmPasswordError(){
        textViewConfirmPasswordErrorMessageSignUp.setVisibility(View.INVISIBLE);
        editTextConfirmPasswordSignUp.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner));
        editTextConfirmPasswordSignUp.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        editTextConfirmPasswordSignUp.setPadding(Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(15, getContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(15, getContext()));
    }

    /**
     * Same error styling as setFullNameError, for the confirm field.
     */
    public void setConfirmPasswordError(){
        textViewConfirmPasswordErrorMessageSignUp.setVisibility(View.VISIBLE);
        editTextConfirmPasswordSignUp.setBackground(requireActivity().getDrawable(R.drawable.input_round_corner_error));
        editTextConfirmPasswordSignUp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        editTextConfirmPasswordSignUp.setPadding(Utilities.dpToPx(12, requireContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()),
                Utilities.dpToPx(4, getContext()));
    }

    /**
     * Flips clickability rather than the enabled state, so calls must come in pairs. For example,
     * one call blocks the button while a sign-up runs and a second call frees it. An odd number of
     * calls leaves it the opposite way to how it started.
     */
    public void toggleButtonEnabled(){
        buttonSignUp.setClickable(!buttonSignUp.isClickable());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-hides the password each time the fragment returns to the foreground, so a shown
        // password does not stay visible. setupFragment has already run in onViewCreated by then,
        // so the field is set.
        editTextPasswordSignUp.setInputType(inputType);
    }
}
