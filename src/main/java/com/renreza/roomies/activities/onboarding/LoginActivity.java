/*
 * Runs the sign-in screens: a landing fragment fills the constraintLayoutLanding container, and
 * login, sign-up and forgot-password fragments are swapped into it, with the back button's
 * visibility recording whether a sub-screen is showing. Email/password and Facebook sign-ins both
 * go through FirebaseAuth, then read the single record at "users/<uid>", cache its fields in
 * shared preferences and route to the next activity by its step and currentStatus. New accounts
 * get a default User record written before moving on to ProceedChoiceNewAccount. On every resume
 * it also checks Play services and GPS, and asks for fine location permission. A root-level
 * progress overlay is shared by all async flows through paired
 * showProgressDialog/hideProgressDialog calls.
 */
package com.renreza.roomies.activities.onboarding;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.GuestMainActivity;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.fragments.LandingFragment;
import com.renreza.roomies.fragments.onboarding.ForgotPasswordFragment;
import com.renreza.roomies.fragments.onboarding.LoginFragment;
import com.renreza.roomies.fragments.onboarding.SignupFragment;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.Arrays;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity {
    ImageButton buttonBack;
    Button buttonContinueWithFacebook, buttonLoginToYourAccount;
    ConstraintLayout constraintLayoutLanding;
    /**
     * The four fragments are created once in setupView and reused each time they are shown; the
     * handlers below read input from these same instances, so they must be the ones placed in the
     * container.
     */
    SignupFragment signupFragment;
    LoginFragment loginFragment;
    LandingFragment landingFragment;
    ForgotPasswordFragment forgotPasswordFragment;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Only receives Facebook login results if onActivityResult forwards them, which its default
     * branch does.
     */
    CallbackManager callbackManager;
    Context mContext;
    DatabaseReference databaseReferenceUser;
    FirebaseDatabase firebaseDatabase;
    /**
     * Set by getLocationPermission when already granted or by onRequestPermissionsResult; read on
     * resume and on return from the GPS settings screen to decide whether to ask again.
     */
    private boolean mLocationPermissionGranted = false;
    /**
     * The overlay inflated by showProgressDialog; isProgressShowing keeps a second call from
     * adding another overlay on top of it.
     */
    ViewGroup progressView;
    protected boolean isProgressShowing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Assigned before anything else because the status bar call and every callback that writes
        // shared preferences use it.
        mContext = LoginActivity.this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");
        setupView();

    }

    /**
     * Builds the fragments and views, registers the Facebook callback and ends by adding the
     * landing fragment, so the container has content as soon as onCreate finishes.
     */
    public void setupView() {
        mFirebaseAuth = FirebaseAuth.getInstance();
        constraintLayoutLanding = findViewById(R.id.constraintLayoutLanding);
        signupFragment = new SignupFragment();
        loginFragment = new LoginFragment();
        landingFragment = new LandingFragment();
        forgotPasswordFragment = new ForgotPasswordFragment();
        buttonContinueWithFacebook = findViewById(R.id.buttonContinueWithFacebook);
        buttonLoginToYourAccount = findViewById(R.id.buttonLoginToYourAccount);
        buttonBack = findViewById(R.id.buttonBackLanding);
        // Hidden on the landing screen; goBackLanding reads this visibility to choose between
        // returning to landing and backgrounding the app.
        buttonBack.setVisibility(View.INVISIBLE);
        callbackManager = CallbackManager.Factory.create();
        // A successful Facebook login hands its token to handleFacebookAccessToken; cancel and
        // error only show a toast and leave the user on the current screen.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleFacebookAccessToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(LoginActivity.this, "Login Cancelled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(LoginActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
        displayLandingFragment();

    }

    /**
     * Requests public_profile and email; the email later comes from the FirebaseUser created from
     * this login. Takes a View so it can serve as a click handler, like the two methods below.
     */
    public void continueWithFacebook(View view) {
        LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));

    }

    public void goToLoginWithEmail(View view) {
        displayLoginFragment();
    }

    public void goToSignUp(View view) {
        displaySignupFragment();
    }

    /**
     * The three display methods below replace whatever fragment is in the container and show the
     * back button, which marks a sub-screen as open.
     */
    public void displayForgotPasswordFragment() {
        buttonBack.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayoutLanding, forgotPasswordFragment).commit();
    }

    public void displaySignupFragment() {
        buttonBack.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayoutLanding, signupFragment).commit();
    }

    public void displayLoginFragment() {
        buttonBack.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayoutLanding, loginFragment).commit();
    }

    /**
     * Uses add rather than replace: at startup the container is empty, and goBackLanding removes
     * the current fragment before calling this.
     */
    public void displayLandingFragment() {
        buttonBack.setVisibility(View.INVISIBLE);
        getSupportFragmentManager().beginTransaction().add(R.id.constraintLayoutLanding, landingFragment).commit();
    }

    /**
     * Example: on the login screen the back button is visible, so the login fragment is removed
     * and landing is added back; on landing the button is invisible, so the task is moved to the
     * background and the activity is not finished.
     */
    public void goBackLanding(View view) {
        if (buttonBack.getVisibility() == View.VISIBLE) {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.constraintLayoutLanding)).commit();
            displayLandingFragment();
        } else {
            this.moveTaskToBack(true);
        }
    }

    /**
     * Exchanges the Facebook token for a Firebase credential and signs in, then reads users/<uid>
     * once. An existing record is cached and routed like an email login; a missing record means a
     * first Facebook sign-in, so a default User is written first.
     */
    private void handleFacebookAccessToken(AccessToken accessToken) {
        showProgressDialog();
        AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
        mFirebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                FirebaseUser firebaseUser = mFirebaseAuth.getCurrentUser();
                FirebaseDatabase.getInstance().getReference("users").child(firebaseUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // getValue yields null when nothing is stored at the path, which is how a
                        // first-time Facebook user is told apart from a returning one.
                        User mUser = snapshot.getValue(User.class);
                        if (mUser != null) {
                            SharedPreferenceUtilities.setUID(mUser.userId, mContext);
                            SharedPreferenceUtilities.setEmail(mUser.email, mContext);
                            SharedPreferenceUtilities.setFullName(mUser.fullName, mContext);
                            // Marks the returning user online in their record; the write is not
                            // awaited before navigating.
                            FirebaseDatabase.getInstance().getReference("users").child(mUser.userId).child(Constants.KEY_STATUS).setValue(Constants.STATUS_ONLINE);
                            // Routing: STEP_PROCEED_CHOICE goes to ProceedChoiceNewAccount;
                            // STEP_REGISTERED with "inApartment" caches room and apartment ids and
                            // goes to MainActivity; STEP_REGISTERED with "noApartment" goes to
                            // NoApartmentMainActivity. Any other step or status starts no
                            // activity. Each route calls finish so back does not return to this
                            // screen.
                            if (mUser.step.equals(Constants.STEP_PROCEED_CHOICE)) {
                                SharedPreferenceUtilities.setStep(Constants.STEP_PROCEED_CHOICE, mContext);
                                Intent intent = new Intent(LoginActivity.this, ProceedChoiceNewAccount.class);
                                startActivity(intent);
                                finish();
                            } else if (mUser.step.equals(Constants.STEP_REGISTERED)) {
                                SharedPreferenceUtilities.setStep(Constants.STEP_REGISTERED, mContext);
                                if (mUser.currentStatus.equals("inApartment")) {
                                    SharedPreferenceUtilities.setRoomId(mUser.roomId, mContext);
                                    SharedPreferenceUtilities.setApartmentId(mUser.apartmentId, mContext);
                                    SharedPreferenceUtilities.setCurrentStatus("inApartment", mContext);
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else if (mUser.currentStatus.equals("noApartment")) {
                                    SharedPreferenceUtilities.setCurrentStatus("noApartment", mContext);
                                    Intent intent = new Intent(LoginActivity.this, NoApartmentMainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                            }
                        } else {
                            // Default record for a first Facebook sign-in: email and display name
                            // come from the Firebase profile, all counters start at 0, text fields
                            // are empty, status is offline and isFacebookSignedIn is true.
                            FirebaseUser firebaseUser = mFirebaseAuth.getCurrentUser();
                            User user = new User(firebaseUser.getEmail(), firebaseUser.getDisplayName());
                            user.userId = firebaseUser.getUid();
                            user.step = Constants.STEP_PROCEED_CHOICE;
                            user.status = Constants.STATUS_OFFLINE;
                            user.numberOfChoresCompleted = 0;
                            user.numberOfComplaintsAgainstMe = 0;
                            user.currentAddress = "";
                            user.numberOfPreviousApartments = 0;
                            user.numberOfComplaintsResolved = 0;
                            user.numberOfComplaintsSubmitted = 0;
                            user.profileDescription = "";
                            user.isFacebookSignedIn = true;
                            // Preferences are written before the database write completes, so they
                            // hold the new uid and step even if that write later fails.
                            SharedPreferenceUtilities.setUID(user.userId, mContext);
                            SharedPreferenceUtilities.setStep(Constants.STEP_PROCEED_CHOICE, mContext);
                            SharedPreferenceUtilities.setEmail(user.email, mContext);
                            SharedPreferenceUtilities.setFullName(user.fullName, mContext);
                            // Navigation happens only once the write succeeds; on failure the
                            // listener below shows the error and the user stays on this screen.
                            FirebaseDatabase.getInstance().getReference("users").child(user.userId).setValue(user).addOnCompleteListener(task -> {
                                        if (task.isSuccessful()) {
                                            hideProgressDialog();
                                            Toast.makeText(LoginActivity.this, "Sign up successful!", Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(LoginActivity.this, ProceedChoiceNewAccount.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                            ).addOnFailureListener(LoginActivity.this, e -> {
                                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
            } else {
                // On a failed credential sign-in the message is shown, then recreate rebuilds the
                // activity, so the fragments and overlay start again from the landing screen.
                Toast.makeText(this, "Authentication failed: " + task.getException().toString(),
                        Toast.LENGTH_LONG).show();
                this.recreate();
                hideProgressDialog();
            }
        });
    }

    /**
     * A failed sign-in does not say which field was wrong, so both fields are flagged together.
     */
    public void setBothLoginErrors() {
        loginFragment.setEmailError();
        loginFragment.setPasswordError();
    }

    /**
     * Both checks always run, so a bad email and a weak password are flagged in a single tap.
     * While the request runs the button is toggled off and the overlay shown; every exit path
     * (auth failure, data read, cancelled read) hides the overlay and toggles the button back.
     */
    public void loginWithEmail(View view) {
        boolean isValid = true;
        String email = loginFragment.getEmail(), password = loginFragment.getPassword();
        if (!Utilities.isEmail(email)) {
            loginFragment.setEmailError();
            isValid = false;
        }
        if (!Utilities.isPassword(password)) {
            loginFragment.setPasswordError();
            isValid = false;
        }
        if (isValid) {
            loginFragment.toggleButtonEnabled();
            showProgressDialog();
            mFirebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, task -> {
                if (!task.isSuccessful()) {
                    setBothLoginErrors();
                    Toast.makeText(LoginActivity.this, "Login error, please try again!", Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                    loginFragment.toggleButtonEnabled();

                } else {
                    FirebaseUser firebaseUser = mFirebaseAuth.getCurrentUser();
                    // Uid and email are cached from the auth result; the full name and step come
                    // only from the database record read next.
                    SharedPreferenceUtilities.setUID(firebaseUser.getUid(), mContext);
                    SharedPreferenceUtilities.setEmail(firebaseUser.getEmail(), mContext);
                    FirebaseDatabase.getInstance().getReference("users").child(firebaseUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            User mUser = snapshot.getValue(User.class);
                            // If no record exists for this uid, nothing is cached beyond uid and
                            // email and no activity starts; the overlay is removed below and the
                            // user stays on the login screen.
                            if (mUser != null) {
                                // The routing table here matches the Facebook path: step first,
                                // then currentStatus for registered users, with finish after each
                                // start.
                                FirebaseDatabase.getInstance().getReference("users").child(mUser.userId).child(Constants.KEY_STATUS).setValue(Constants.STATUS_ONLINE);
                                SharedPreferenceUtilities.setFullName(mUser.fullName, mContext);
                                if (mUser.step.equals(Constants.STEP_PROCEED_CHOICE)) {
                                    SharedPreferenceUtilities.setStep(Constants.STEP_PROCEED_CHOICE, mContext);

                                    Intent intent = new Intent(LoginActivity.this, ProceedChoiceNewAccount.class);
                                    startActivity(intent);
                                    finish();
                                } else if (mUser.step.equals(Constants.STEP_REGISTERED)) {
                                    SharedPreferenceUtilities.setStep(Constants.STEP_REGISTERED, mContext);
                                    if (mUser.currentStatus.equals("inApartment")) {
                                        SharedPreferenceUtilities.setRoomId(mUser.roomId, mContext);

                                        SharedPreferenceUtilities.setApartmentId(mUser.apartmentId, mContext);
                                        SharedPreferenceUtilities.setCurrentStatus("inApartment", mContext);

                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else if (mUser.currentStatus.equals("noApartment")) {
                                        SharedPreferenceUtilities.setCurrentStatus("noApartment", mContext);
                                        Intent intent = new Intent(LoginActivity.this, NoApartmentMainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }
                            // Runs after any navigation as well, so the overlay and button are
                            // restored whether or not a route was taken.
                            hideProgressDialog();
                            loginFragment.toggleButtonEnabled();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            hideProgressDialog();
                            loginFragment.toggleButtonEnabled();
                        }
                    });
                }
            });
        }
    }


    public void resetUserPassword(View view) {
        boolean isValid = true;
        forgotPasswordFragment.removeEmailError();
        String email = forgotPasswordFragment.getEmail().trim();
        if (!Utilities.isEmail(email) || email.isEmpty()) {
            forgotPasswordFragment.setEmailError();
            isValid = false;
        }
        if (isValid) {
            forgotPasswordFragment.toggleButtonEnabled();
            showProgressDialog();
            // Either outcome hides the overlay, re-enables the button and shows a snackbar on the
            // landing container, purple for success and red for failure.
            mFirebaseAuth.sendPasswordResetEmail(email)
                    .addOnCompleteListener(task -> {
                        hideProgressDialog();
                        forgotPasswordFragment.toggleButtonEnabled();
                        if (task.isSuccessful()) {
                            Snackbar.make(constraintLayoutLanding, "Please check your email for a password reset link!", Snackbar.LENGTH_SHORT).setBackgroundTint(getResources().getColor(R.color.defaultPurple, getResources().newTheme())).show();

                        } else {
                            Snackbar.make(constraintLayoutLanding, "Something went wrong. Please try again!", Snackbar.LENGTH_SHORT).setBackgroundTint(getResources().getColor(R.color.errorRed, getResources().newTheme())).show();

                        }
                    });
        } else {
            forgotPasswordFragment.setEmailError();
        }
    }

    /**
     * All four checks run, so several errors can show at once; for example, an empty name and a
     * mismatched confirmation flag both fields. On auth success a User record is built, cached in
     * preferences and written to users/<uid>, and only a successful write moves to
     * ProceedChoiceNewAccount.
     */
    public void signUpWithEmail(View view) {
        boolean isValid = true;
        String email = signupFragment.getEmail(), password = signupFragment.getPassword(), confirmPassword = signupFragment.getConfirmPassword(), fullName = signupFragment.getFullName();
        if (!Utilities.isEmail(email)) {
            isValid = false;
            signupFragment.setEmailError();
        }
        if (!Utilities.isPassword(password)) {
            isValid = false;
            signupFragment.setPasswordError();
        }
        if (Utilities.isEmpty(fullName)) {
            isValid = false;
            signupFragment.setFullNameError();
        }
        if (!Utilities.doPasswordsMatch(password, confirmPassword)) {
            isValid = false;
            signupFragment.setConfirmPasswordError();
        }
        if (isValid) {
            signupFragment.toggleButtonEnabled();
            showProgressDialog();
            mFirebaseAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    // requireNonNull throws if a failed task carries no exception, rather than
                    // passing null into the toast.
                    Toast.makeText(LoginActivity.this, Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                } else {
                    //signed up successfully
                    //add the user to the database as a new user and set their current step to be Constants.STEP_PROCEED_CHOICE
                    User mUser = new User(email, fullName);
                    // Preferences are set from the form values and the new uid before the record
                    // is written, so they stay set even if the write fails.
                    SharedPreferenceUtilities.setEmail(email, mContext);
                    SharedPreferenceUtilities.setFullName(fullName, mContext);
                    SharedPreferenceUtilities.setUID(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid(), mContext);
                    mUser.userId = Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid();
                    mUser.status = Constants.STATUS_OFFLINE;
                    mUser.step = Constants.STEP_PROCEED_CHOICE;
                    mUser.numberOfChoresCompleted = 0;
                    mUser.numberOfComplaintsAgainstMe = 0;
                    mUser.currentAddress = "";
                    mUser.numberOfPreviousApartments = 0;
                    mUser.numberOfComplaintsResolved = 0;
                    mUser.numberOfComplaintsSubmitted = 0;
                    mUser.profileDescription = "";
                    // Email accounts start as "noApartment" with isFacebookSignedIn false; the
                    // rest of the defaults match the Facebook path.
                    mUser.currentStatus = "noApartment";
                    mUser.isFacebookSignedIn = false;
                    SharedPreferenceUtilities.setCurrentStatus("noApartment", mContext);
                    SharedPreferenceUtilities.setStep(Constants.STEP_PROCEED_CHOICE, mContext);
                    // The button and overlay are restored whatever the write result; the failure
                    // listener below covers failures reported separately from completion.
                    FirebaseDatabase.getInstance().getReference("users").child(mUser.userId).setValue(mUser).addOnCompleteListener(writeTask -> {
                        signupFragment.toggleButtonEnabled();
                        hideProgressDialog();
                        if (!writeTask.isSuccessful()) {
                            Toast.makeText(LoginActivity.this, Objects.requireNonNull(writeTask.getException()).getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, "Sign up successful!", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(LoginActivity.this, ProceedChoiceNewAccount.class);
                            startActivity(intent);
                            finish();
                        }
                    }).addOnFailureListener(e -> {
                        signupFragment.toggleButtonEnabled();
                        hideProgressDialog();
                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
                signupFragment.toggleButtonEnabled();
                hideProgressDialog();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results from the GPS settings screen come back with PERMISSIONS_REQUEST_ENABLE_GPS and
        // trigger a permission request if one is still needed. Every other request code goes to
        // callbackManager, which is how the Facebook login result reaches the callback registered
        // in setupView.
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_ENABLE_GPS: {
                if (!mLocationPermissionGranted) {
                    getLocationPermission();
                }
                break;
            }

            default: {
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
        // The super call runs after either branch, so the default result handling still applies.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Makes the system back key follow the same rule as the on-screen back button.
        goBackLanding(buttonBack);
    }

    /**
     * Checks Play services first and only then GPS, so the GPS dialog never appears when services
     * are unavailable; false when either check fails.
     */
    private boolean checkMapServices() {
        if (isServicesOK()) {
            return isMapsEnabled();
        }
        return false;
    }

    private void buildAlertMessageNoGps() {
        // Not cancelable and offering only "Yes", so the user must tap Yes to dismiss it; that
        // opens the location settings screen, whose result returns to onActivityResult with
        // PERMISSIONS_REQUEST_ENABLE_GPS.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DatePickerDialog);
        builder.setMessage("This application requires GPS to work properly, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, id) -> {
                    Intent enableGpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(enableGpsIntent, Constants.PERMISSIONS_REQUEST_ENABLE_GPS);
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Has a side effect: when the GPS provider is off it shows the enable-GPS dialog before
     * returning false.
     */
    public boolean isMapsEnabled() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
            return false;
        }
        return true;
    }

    /**
     * If the permission is already granted the flag is set at once; otherwise a request is made
     * and the answer arrives in onRequestPermissionsResult under
     * PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Guest mode skips sign-in entirely; finish keeps back from returning here.
     */
    public void startGuestMainActivity(View view) {
        Intent intent = new Intent(this, GuestMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * SUCCESS returns true. A user-resolvable error shows the platform's error dialog with
     * ERROR_DIALOG_REQUEST, any other error shows a toast, and both of these return false.
     */
    public boolean isServicesOK() {
        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (available == ConnectionResult.SUCCESS) {
            return true;
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(available)) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, available, Constants.ERROR_DIALOG_REQUEST).show();
        } else {
            Toast.makeText(this, "You can't make map requests", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is reset first, so a denial clears any earlier grant. Only the first result is
        // read, since one permission is requested; an empty grantResults array leaves the flag
        // false.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
            }
        }
    }

    /**
     * Runs on every resume, so the services, GPS and permission checks repeat each time the user
     * returns to this screen, including after leaving the settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (checkMapServices()) {
            if (!mLocationPermissionGranted) {
                getLocationPermission();
            }
        }
    }

    /**
     * Adds the overlay to the window's root view so it covers the whole screen, fragments
     * included. The flag makes repeated calls add at most one overlay.
     */
    public void showProgressDialog() {
        if (!isProgressShowing) {
            isProgressShowing = true;
            LayoutInflater inflater = getLayoutInflater();
            progressView = (ViewGroup) inflater.inflate(R.layout.progressbar_layout, null);
            ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content).getRootView();
            rootView.addView(progressView);
        }
    }

    /**
     * Removes the overlay most recently inflated and clears the flag so the next
     * showProgressDialog call can add a new one.
     */
    public void hideProgressDialog() {
        ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content).getRootView();
        rootView.removeView(progressView);
        isProgressShowing = false;
    }
}
