/*
 * Changes the account password in two steps. changePassword checks the three fields locally and
 * marks every bad one at once. Only if all pass does it put up the overlay, reauthenticate with
 * the current address and old password, and ask Firebase Auth to set the new one. Each field has a
 * set/remove error pair that swaps background, right-hand icon, padding and message visibility,
 * and key listeners call the remove half. Tapping the new-password field's right-hand icon toggles
 * visibility against the input type captured at setup, and onPause empties all three fields.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.renreza.roomies.R;
import com.renreza.roomies.util.Utilities;

import java.util.Objects;

public class ChangePasswordActivity extends AppCompatActivity {

    Context context;

    Toolbar toolbar;
    Menu toolbarMenu;

    ConstraintLayout changePasswordConstraintLayout;

    EditText changePasswordOldPasswordEditText, changePasswordNewPasswordEditText,
            changePasswordConfirmNewPasswordEditText;

    TextView changePasswordOldPasswordErrorMessageTextView,
            changePasswordNewPasswordErrorMessageTextView,
            changePasswordConfirmNewPasswordErrorMessageTextView;

    Button changePasswordSaveButton, changePasswordCancelButton;

    private FirebaseUser user;

    /**
     * The new-password field's input type as the layout set it, captured once before any toggle.
     * togglePasswordVisibility compares against it to tell which state the field is in.
     */
    int inputType;

    protected boolean isProgressShowing = false;
    ViewGroup progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Initialize context
        context = this;

        // Change status bar color
        Utilities.changeStatusBarColor(getWindow(), context, "Purple");

        // Setup activity view
        setupView();
    }

    /**
     * Every view is found before setupEditTextOptions, which attaches listeners to the fields and
     * hides the three messages, so that call has to stay last.
     */
    public void setupView() {
        toolbar = findViewById(R.id.changePasswordToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setToolbarTitle("Change Password");
        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();

        changePasswordConstraintLayout = findViewById(R.id.changePasswordConstraintLayout);
        changePasswordOldPasswordEditText = findViewById(R.id.changePasswordOldPasswordEditText);
        changePasswordNewPasswordEditText = findViewById(R.id.changePasswordNewPasswordEditText);
        changePasswordConfirmNewPasswordEditText = findViewById(R.id.changePasswordConfirmNewPasswordEditText);

        changePasswordSaveButton = findViewById(R.id.changePasswordSaveButton);
        changePasswordSaveButton.setOnClickListener(view -> changePassword());

        changePasswordCancelButton = findViewById(R.id.changePasswordCancelButton);
        changePasswordCancelButton.setOnClickListener(view -> finish());

        changePasswordOldPasswordErrorMessageTextView = findViewById(R.id.changePasswordOldPasswordErrorMessageTextView);
        changePasswordNewPasswordErrorMessageTextView = findViewById(R.id.changePasswordNewPasswordErrorMessageTextView);
        changePasswordConfirmNewPasswordErrorMessageTextView = findViewById(R.id.changePasswordConfirmNewPasswordErrorMessageTextView);

        // Setup editText options
        setupEditTextOptions();
    }

    public void changePassword() {
        // Get current user
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // The user is looked up on each save attempt rather than once at setup.
        user = mAuth.getCurrentUser();

        // Get email to reauthenticate
        String email = user.getEmail();

        // Get and check if inputs are valid
        String oldPassword = changePasswordOldPasswordEditText.getText().toString();
        String newPassword = changePasswordNewPasswordEditText.getText().toString();
        String confirmPassword = changePasswordConfirmNewPasswordEditText.getText().toString();

        // Each check runs no matter how the earlier ones went, so all errors show together. For
        // example, if the old password fails isPassword and the confirm text differs from the new
        // one, the old, new and confirm fields are all marked and nothing is sent.
        boolean formStatus = true;

        if(!Utilities.isPassword(oldPassword)) {
            setOldPasswordError();
            formStatus = false;
        }

        if (!Utilities.isPassword(newPassword)) {
            setNewPasswordError();
            formStatus = false;
        }

        // A mismatch marks the new field as well as the confirm field, even when the new one
        // passed isPassword, since the mismatch involves both.
        if(!Utilities.doPasswordsMatch(newPassword, confirmPassword)) {
            setNewPasswordError();
            setConfirmPasswordError();
            formStatus = false;
        }

        // Any failed check stops here, before the overlay or any network call.
        if(!formStatus) {
            return;
        }

        showProgressDialog();

        // Reauthenticate user
        AuthCredential credential = EmailAuthProvider.getCredential(email, oldPassword);
        // updatePassword is only attempted after reauthentication with the old password succeeds.
        // A failed reauthentication is reported as a wrong old password and marks that field.
        user.reauthenticate(credential).addOnCompleteListener(reauthTask -> {
            if (reauthTask.isSuccessful()) {
                // Sends the newPassword captured at validation time, so edits made while waiting
                // are not included.
                user.updatePassword(newPassword).addOnCompleteListener(updateTask -> {
                    if (!updateTask.isSuccessful()) {
                        hideProgressDialog();
                        // Notify user if something went wrong
                        Snackbar.make(changePasswordConstraintLayout,
                                "Something went wrong. Please try again later",
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        hideProgressDialog();
                        Snackbar.make(changePasswordConstraintLayout,
                                "Password Successfully Modified",
                                Snackbar.LENGTH_LONG).show();
                        // Finishing leads to onPause, which clears all three fields.
                        finish();
                    }
                });
            } else {
                hideProgressDialog();
                Snackbar.make(changePasswordConstraintLayout,
                        "Your old password is not correct!",
                        Snackbar.LENGTH_LONG).show();

                // Marks the old-password field after the snackbar so the field itself shows which
                // input was rejected.
                setOldPasswordError();
            }
        });
    }

    public void setupEditTextOptions() {
        // Returning false leaves the key unconsumed, so it still reaches the field while the error
        // styling is removed.
        changePasswordOldPasswordEditText.setOnKeyListener((view, i, keyEvent) -> {
            removeOldPasswordError();
            return false;
        });

        changePasswordNewPasswordEditText.setOnKeyListener((view, i, keyEvent) -> {
            removeNewPasswordError();
            return false;
        });

        // Code for toggle password visibility
        inputType = changePasswordNewPasswordEditText.getInputType();

        changePasswordNewPasswordEditText.setOnTouchListener((v, event) -> {
            // Index into getCompoundDrawables, whose array is ordered left, top, right, bottom.
            final int DRAWABLE_RIGHT = 2;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A tap counts only when its X lies within one drawable width of the field's right
                // edge. For example, with the right edge at 1000 px and a 48 px icon, taps at 952
                // px or more toggle. Returning true consumes the touch so the field does not
                // handle it.
                if (event.getRawX() >= (changePasswordNewPasswordEditText.getRight() -
                        changePasswordNewPasswordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                    // Toggle password visibility
                    togglePasswordVisibility();

                    return true;
                }
            }
            // Touches outside the icon fall through to the field's normal handling.
            return false;
        });

        changePasswordConfirmNewPasswordEditText.setOnKeyListener((view, i, keyEvent) -> {
            removeConfirmPasswordError();
            return false;
        });

        // INVISIBLE rather than GONE keeps each message's space, so showing one later does not
        // shift the layout.
        changePasswordOldPasswordErrorMessageTextView.setVisibility(View.INVISIBLE);
        changePasswordNewPasswordErrorMessageTextView.setVisibility(View.INVISIBLE);
        changePasswordConfirmNewPasswordErrorMessageTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from onPause so that no password text remains in the fields once the screen loses the
     * foreground.
     */
    public void clearTextFields() {
        changePasswordOldPasswordEditText.clearFocus();
        changePasswordOldPasswordEditText.setText("");
        changePasswordNewPasswordEditText.clearFocus();
        changePasswordNewPasswordEditText.setText("");
        changePasswordConfirmNewPasswordEditText.clearFocus();
        changePasswordConfirmNewPasswordEditText.setText("");
    }

    public void togglePasswordVisibility() {
        // Any type other than the captured one counts as visible. So the first tap switches to
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, and the next tap restores the captured type.
        if (changePasswordNewPasswordEditText.getInputType() == inputType) {
            changePasswordNewPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            changePasswordNewPasswordEditText.setInputType(inputType);
        }
    }

    public void setToolbarTitle(String title) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    public void removeOldPasswordError() {
        changePasswordOldPasswordErrorMessageTextView.setVisibility(View.INVISIBLE);
        changePasswordOldPasswordEditText.setBackground(getDrawable(R.drawable.input_round_corner));
        // Zero on every side removes the error icon. With no icon, the vertical padding returns to
        // 15 dp instead of the 4 dp used beside the icon.
        changePasswordOldPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                0, 0);
        changePasswordOldPasswordEditText.setPadding(Utilities.dpToPx(12, context),
                Utilities.dpToPx(15, context), Utilities.dpToPx(4, context),
                Utilities.dpToPx(15, context));
    }

    public void setOldPasswordError() {
        changePasswordOldPasswordErrorMessageTextView.setVisibility(View.VISIBLE);
        changePasswordOldPasswordEditText.setBackground(getDrawable(R.drawable.input_round_corner_error));
        changePasswordOldPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        changePasswordOldPasswordEditText.setPadding(Utilities.dpToPx(12, context),
                Utilities.dpToPx(4, context), Utilities.dpToPx(4, context),
                Utilities.dpToPx(4, context));
    }

    public void removeNewPasswordError() {
        changePasswordNewPasswordErrorMessageTextView.setVisibility(View.INVISIBLE);
        changePasswordNewPasswordEditText.setBackground(getDrawable(R.drawable.input_round_corner));
        // Unlike the other two fields, this one keeps an icon in its normal state. That
        // icon_password is what the visibility toggle's hit test measures, so the padding stays at
        // 4 dp.
        changePasswordNewPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.icon_password, 0);
        changePasswordNewPasswordEditText.setPadding(Utilities.dpToPx(12, context),
                Utilities.dpToPx(4, context), Utilities.dpToPx(4, context),
                Utilities.dpToPx(4, context));
    }

    public void setNewPasswordError() {
        changePasswordNewPasswordErrorMessageTextView.setVisibility(View.VISIBLE);
        changePasswordNewPasswordEditText.setBackground(getDrawable(R.drawable.input_round_corner_error));
        // icon_error takes icon_password's place on the right, so while the error shows, the
        // toggle's tap area follows the error icon's width.
        changePasswordNewPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        changePasswordNewPasswordEditText.setPadding(Utilities.dpToPx(12, context),
                Utilities.dpToPx(4, context), Utilities.dpToPx(4, context),
                Utilities.dpToPx(4, context));
    }

    public void removeConfirmPasswordError() {
        changePasswordConfirmNewPasswordErrorMessageTextView.setVisibility(View.INVISIBLE);
        changePasswordConfirmNewPasswordEditText.setBackground(getDrawable(R.drawable.input_round_corner));
        // Same reset as the old-password field: no icon and 15 dp vertical padding.
        changePasswordConfirmNewPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        changePasswordConfirmNewPasswordEditText.setPadding(Utilities.dpToPx(12, context),
                Utilities.dpToPx(15, context), Utilities.dpToPx(4, context),
                Utilities.dpToPx(15, context));
    }

    public void setConfirmPasswordError() {
        changePasswordConfirmNewPasswordErrorMessageTextView.setVisibility(View.VISIBLE);
        changePasswordConfirmNewPasswordEditText.setBackground(getDrawable(R.drawable.input_round_corner_error));
        changePasswordConfirmNewPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_error, 0);
        changePasswordConfirmNewPasswordEditText.setPadding(Utilities.dpToPx(12, context),
                Utilities.dpToPx(4, context), Utilities.dpToPx(4, context),
                Utilities.dpToPx(4, context));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs whenever the screen leaves the foreground, including after finish on success or
        // cancel, so the typed passwords are discarded each time.
        clearTextFields();
    }

    // Override exit open activity animation.
    @Override
    public void finish() {
        super.finish();
        // Every close, whether by cancel or after a successful change, uses the slide transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    public void showProgressDialog() {
        if(!isProgressShowing){
            isProgressShowing = true;
            // Only inflated when no overlay is up; it is added to the window's root, so it covers
            // the toolbar too.
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            ((ViewGroup) this.findViewById(android.R.id.content).getRootView()).addView(progressView);
        }
    }

    /**
     * Removes the last overlay inflated and clears the flag so the next save attempt can show one
     * again.
     */
    public void hideProgressDialog() {
        ((ViewGroup) this.findViewById(android.R.id.content).getRootView()).removeView(progressView);
        isProgressShowing = false;
    }

}
