/*
 * Lets the signed-in user replace their account email. setupView fills the field with the current
 * address and keeps it in email, and the save button opens requirePassword's dialog. changeEmail
 * then uses email plus the typed password to reauthenticate, and updates the account to whatever
 * the field holds. On success the new address goes to the preferences and to the email child of
 * the user's database record, and the screen closes only once that write succeeds.
 * showProgressDialog and hideProgressDialog share isProgressShowing and progressView to keep a
 * full-window overlay up while these calls run.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renreza.roomies.R;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.Objects;

public class ChangeEmailActivity extends AppCompatActivity {

    Context context;

    Toolbar toolbar;
    Menu toolbarMenu;

    ConstraintLayout changeEmailConstraintLayout;

    EditText changeEmailEmailEditText;

    Button changeEmailSaveButton, changeEmailCancelButton;

    FirebaseDatabase firebaseDatabase;
    /**
     * Points at users/<uid> for the uid held in preferences. It is built in onCreate before
     * setupView, so it exists before the save button can reach changeEmail.
     */
    DatabaseReference databaseReferenceUser;
    private FirebaseUser user;

    /**
     * Lets showProgressDialog add only one overlay however often it is called. hideProgressDialog
     * resets it, so the next show inflates a fresh view.
     */
    protected boolean isProgressShowing = false;
    ViewGroup progressView;

    /**
     * Holds the address the account had when the screen opened, not the edited one. changeEmail
     * builds the reauthentication credential from it, so it has to match the current account.
     */
    String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);

        // Initialize context
        context = this;

        // Change status bar color
        Utilities.changeStatusBarColor(getWindow(), context, "Purple");

        // Initialize Firebase
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(context));

        // Setup views
        setupView();
    }

    public void setupView() {
        // Setup toolbar view
        toolbar = findViewById(R.id.changeEmailToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setToolbarTitle("Change Email");
        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();

        // Get current user
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();

        changeEmailConstraintLayout = findViewById(R.id.changeEmailConstraintLayout);
        changeEmailEmailEditText = findViewById(R.id.changeEmailEmailEditText);

        changeEmailSaveButton = findViewById(R.id.changeEmailSaveButton);
        changeEmailSaveButton.setOnClickListener(view -> requirePassword());

        changeEmailCancelButton = findViewById(R.id.changeEmailCancelButton);
        changeEmailCancelButton.setOnClickListener(view -> finish());

        // Must be read before changeEmail can run, because the credential is built from this value
        // rather than from the edited field.
        email = user.getEmail();
        changeEmailEmailEditText.setText(email);
    }

    public void requirePassword() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.DatePickerDialog);

        final EditText input = new EditText(context);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Utilities.dpToPx(12, context), 0, Utilities.dpToPx(12, context), 0);
        input.setLayoutParams(lp);

        alertDialog.setMessage("Re-enter your password.");
        alertDialog.setTitle("Authenticate");
        alertDialog.setView(input);

        alertDialog.setPositiveButton("Authenticate", (dialog, which) -> {
            String password = input.getText().toString();
            // isEmpty is checked first, so an empty entry is turned away without calling
            // isPassword. Either rejection only shows a toast, and changeEmail is not reached.
            if(password.isEmpty() || !Utilities.isPassword(password)){
                Toast.makeText(getApplicationContext(),
                        "Please enter a valid password", Toast.LENGTH_LONG).show();
            } else {
                changeEmail(password);
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("Cancel",
                (dialog, which) -> dialog.dismiss());

        alertDialog.show();
    }

    public void changeEmail(String password) {
        AuthCredential credential = EmailAuthProvider.getCredential(email, password);

        // The overlay goes up before the async chain starts. The two failure branches below hide
        // it, and on success the database write's listener hides it.
        showProgressDialog();

        user.reauthenticate(credential).addOnCompleteListener(reauthTask -> {
            if (reauthTask.isSuccessful()) {
                // The new address is read only after reauthentication succeeds, at the moment this
                // callback runs.
                String newEmail = changeEmailEmailEditText.getText().toString();
                user.updateEmail(newEmail).addOnCompleteListener(updateTask -> {
                    if (!updateTask.isSuccessful()) {
                        hideProgressDialog();
                        Snackbar.make(changeEmailConstraintLayout,
                                "Something went wrong. Please try again later",
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        // The preferences take the new address as soon as the account update
                        // succeeds, ahead of the database write below.
                        SharedPreferenceUtilities.setEmail(newEmail, getApplicationContext());
                        Snackbar.make(changeEmailConstraintLayout,
                                "Email Successfully Modified",
                                Snackbar.LENGTH_LONG).show();

                        // Only a successful write to the record's email child hides the overlay
                        // and closes the screen; until then the overlay stays up.
                        databaseReferenceUser.child("email").setValue(newEmail).addOnSuccessListener(unused -> {
                            hideProgressDialog();
                            finish();
                        });

                    }
                });
            } else {
                hideProgressDialog();
                Snackbar.make(changeEmailConstraintLayout,
                        "Authentication Failed",
                        Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * requireNonNull throws if there is no support action bar, so this is called only after
     * setSupportActionBar.
     */
    public void setToolbarTitle(String title) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    // Override exit open activity animation.
    @Override
    public void finish() {
        // The cancel button and the success path both end here, so they close with the same slide
        // transition.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void showProgressDialog() {
        if(!isProgressShowing){
            isProgressShowing = true;
            // Inflated with a null parent and added to the root of the window's view hierarchy, so
            // the overlay covers the toolbar as well as the content.
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            ((ViewGroup) this.findViewById(android.R.id.content).getRootView()).addView(progressView);
        }
    }

    /**
     * Removes the view last inflated by showProgressDialog and clears the flag, without checking
     * whether an overlay is showing.
     */
    public void hideProgressDialog() {
        ((ViewGroup) this.findViewById(android.R.id.content).getRootView()).removeView(progressView);
        isProgressShowing = false;
    }

}
