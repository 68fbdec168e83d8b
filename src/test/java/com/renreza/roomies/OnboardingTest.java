/*
 * Robolectric tests that drive the app's onboarding from the user's side: splash routing by stored
 * step and status, the landing screen's fragment swaps, sign-up and email login with their field
 * checks, password reset, Facebook login, guest entry, the Play services and GPS prompts, the
 * proceed-choice screen and the map dialog of both create-apartment forms. Each test builds fresh
 * activities, acts through visible buttons, touches and keys, and then reads the outcome from
 * started intents, toasts, snackbars, shared preferences and the users and apartments records. The
 * helpers that act idle the main looper before returning, so posted fragment transactions and
 * pending database answers have landed before anything is asserted. Facebook's static login state
 * is cleared after every test.
 */
package com.renreza.roomies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.activities.GuestMainActivity;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.activities.SplashScreen;
import com.renreza.roomies.activities.noApartmentBrowseApartments.NoApartmentBrowseApartmentsActivity;
import com.renreza.roomies.activities.onboarding.CreateNewApartment;
import com.renreza.roomies.activities.onboarding.LoginActivity;
import com.renreza.roomies.activities.onboarding.ProceedChoiceNewAccount;
import com.renreza.roomies.activities.userProfile.settings.NoApartmentCreateNewApartmentActivity;
import com.renreza.roomies.fragments.LandingFragment;
import com.renreza.roomies.fragments.onboarding.ForgotPasswordFragment;
import com.renreza.roomies.fragments.onboarding.LoginFragment;
import com.renreza.roomies.fragments.onboarding.SignupFragment;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class OnboardingTest extends AppTest {

    /** Facebook's SDK keeps its signed-in token and profile in static state, across tests. */
    @After
    public void facebookLogsOut() {
        // Without this, a token left by the Facebook login test would make a later test's landing
        // screen start already signed in.
        LoginManager.getInstance().logOut();
    }

    @Test
    public void splashScreenRoutesByStoredStep() {
        // On a fresh start with no stored step, the splash ends on LoginActivity.
        Activity landing = StartApp.follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertTrue(landing instanceof LoginActivity);
        // button() returns null for views that are not shown, so each of the four landing buttons
        // must be visible, not just present in the layout.
        for (String text : Arrays.asList("Continue with Facebook", "Log in with email", "Sign up", "Continue as guest")) {
            assertNotNull(text, button(landing, text));
        }
        Context context = RuntimeEnvironment.getApplication();
        // The step is checked before the status: with the registered step, "inApartment" leads to
        // MainActivity and "noApartment" to NoApartmentMainActivity.
        SharedPreferenceUtilities.setStep(Constants.STEP_REGISTERED, context);
        SharedPreferenceUtilities.setCurrentStatus("inApartment", context);
        // splashTarget builds a new SplashScreen on every call, so each check reads the
        // preferences exactly as just written.
        assertEquals(MainActivity.class.getName(), splashTarget());
        SharedPreferenceUtilities.setCurrentStatus("noApartment", context);
        assertEquals(NoApartmentMainActivity.class.getName(), splashTarget());
        // The proceed-choice step wins even though the status "noApartment" is still stored.
        SharedPreferenceUtilities.setStep(Constants.STEP_PROCEED_CHOICE, context);
        assertEquals(ProceedChoiceNewAccount.class.getName(), splashTarget());
    }

    @Test
    public void landingButtonsAndBackSwapFragments() {
        LoginActivity activity = login();
        View back = activity.findViewById(R.id.buttonBackLanding);
        // The landing fragment fills the container, and the back arrow stays invisible while it
        // does.
        assertTrue(shown(activity) instanceof LandingFragment);
        assertEquals(View.INVISIBLE, back.getVisibility());

        click(activity, "Log in with email");
        assertTrue(shown(activity) instanceof LoginFragment);
        assertEquals(View.VISIBLE, back.getVisibility());
        // The on-screen back arrow and the back key (below) both lead back to the landing
        // fragment.
        back.performClick();
        assertTrue(shown(activity) instanceof LandingFragment);
        assertEquals(View.INVISIBLE, back.getVisibility());

        click(activity, "Sign up");
        assertTrue(shown(activity) instanceof SignupFragment);
        pressBackKey(activity);
        assertTrue(shown(activity) instanceof LandingFragment);
        // Only one fragment is held after going there and back, so the swaps replace the fragment
        // instead of stacking them.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        // On the landing screen the back key sends the app to the background and keeps the screen.
        pressBackKey(activity);
        // A back press on the landing screen must not finish the activity.
        assertFalse(activity.isFinishing());
        assertTrue(shown(activity) instanceof LandingFragment);
    }

    @Test
    public void signUpCreatesTheAccountAndOpensProceedChoice() {
        LoginActivity activity = login();
        click(activity, "Sign up");
        // Values go in this order: full name, email, password, confirmation.
        fillSignUp(activity, "Ana Lima", "ana@example.com", "secret1", "secret1");
        activity.findViewById(R.id.buttonSignUp).performClick();

        assertEquals(ProceedChoiceNewAccount.class.getName(), started(activity).getComponent().getClassName());
        assertEquals("Sign up successful!", ShadowToast.getTextOfLatestToast());
        // The new account is left signed in, so its uid is the key of the users record that user()
        // reads back.
        User saved = user(FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Ana Lima", saved.fullName);
        assertEquals("ana@example.com", saved.email);
        // The stored record and the shared preferences must agree on the step and the uid.
        assertEquals(Constants.STEP_PROCEED_CHOICE, saved.step);
        assertEquals("noApartment", saved.currentStatus);
        assertFalse(saved.isFacebookSignedIn);
        assertEquals(Constants.STEP_PROCEED_CHOICE, SharedPreferenceUtilities.getStep(activity));
        assertEquals(saved.userId, SharedPreferenceUtilities.getUID(activity));
    }

    @Test
    public void signUpShowsTheErrorOfEachBadField() {
        // Each row breaks exactly one field: a name that is only a space, an email with no domain,
        // a five-letter password, and a confirmation that differs from the password.
        String[][] cases = {
                {" ", "ana@example.com", "secret1", "secret1"},
                {"Ana Lima", "ana@", "secret1", "secret1"},
                {"Ana Lima", "ana@example.com", "short", "short"},
                {"Ana Lima", "ana@example.com", "secret1", "secret2"}};
        int[] errors = {R.id.textViewFullNameErrorMessageSignUp, R.id.textViewEmailErrorMessageSignUp,
                R.id.textViewPasswordErrorMessageSignUp, R.id.textViewConfirmPasswordErrorMessageSignUp};
        // Row index bad matches the error label at the same index, so row 2 must show only the
        // password error while the other three labels stay invisible.
        for (int bad = 0; bad < cases.length; bad++) {
            // A new activity for each row keeps a label shown by the last row from carrying over.
            LoginActivity activity = login();
            click(activity, "Sign up");
            fillSignUp(activity, cases[bad]);
            activity.findViewById(R.id.buttonSignUp).performClick();
            for (int field = 0; field < errors.length; field++) {
                assertEquals("case " + bad + ", field " + field, field == bad ? View.VISIBLE : View.INVISIBLE,
                        activity.findViewById(errors[field]).getVisibility());
            }
            // No screen started and nobody signed in: no account was created for a bad form.
            assertNull(started(activity));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }
    }

    @Test
    public void wrongPasswordShowsBothErrorsAndForgotPasswordStillOpens() {
        // The email belongs to a seeded account, so only the password is wrong, yet both the email
        // and the password labels are expected to show.
        User ana = Seed.user("Ana Lima");
        LoginActivity activity = login();
        click(activity, "Log in with email");
        logIn(activity, ana.email, "wrong12");

        assertEquals("Login error, please try again!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewEmailErrorMessageLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewPasswordErrorMessageLogin).getVisibility());
        assertNull(started(activity));
        // tap with 0 touches the middle of the button; the reset screen must still open after the
        // failed login.
        tap(activity.findViewById(R.id.buttonForgotPassword), 0);
        assertTrue(shown(activity) instanceof ForgotPasswordFragment);
    }

    @Test
    public void loginShowsTheErrorOfEachBadField() {
        LoginActivity activity = login();
        click(activity, "Log in with email");
        logIn(activity, "ana@", "secret1");
        // An email without a domain shows only the email label.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewEmailErrorMessageLogin).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewPasswordErrorMessageLogin).getVisibility());

        activity = login();
        click(activity, "Log in with email");
        logIn(activity, "ana@example.com", "short");
        // A five-letter password shows only the password label.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewEmailErrorMessageLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewPasswordErrorMessageLogin).getVisibility());
        // No toast appears at all, so neither attempt got as far as the failing login that shows
        // "Login error".
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));
    }

    @Test
    public void loginRoutesEachUserByStepAndStatus() {
        // Three accounts: one with no apartment, one put into the apartment "Flat", and one held
        // at the proceed-choice step.
        User lone = Seed.user("Ana Lima");
        User member = Seed.user("Bea Costa");
        Seed.apartment("Flat", 1, member);
        User fresh = Seed.user("Caio Reis");
        fresh.step = Constants.STEP_PROCEED_CHOICE;
        Seed.save(fresh);

        // logInTarget signs out first, so each login starts with no current user.
        assertEquals(NoApartmentMainActivity.class.getName(), logInTarget(lone));
        assertEquals(MainActivity.class.getName(), logInTarget(member));
        // Logging in as a member also stores that member's apartment id in the preferences.
        assertEquals(member.apartmentId, SharedPreferenceUtilities.getApartmentId(RuntimeEnvironment.getApplication()));
        assertEquals(ProceedChoiceNewAccount.class.getName(), logInTarget(fresh));
        // Logging in marks the user's record online; lone's record is read after the later logins
        // and still shows it.
        assertEquals(Constants.STATUS_ONLINE, user(lone.userId).status);
    }

    @Test
    public void passwordIconShowsAndHidesThePassword() {
        LoginActivity activity = login();
        click(activity, "Log in with email");
        EditText password = activity.findViewById(R.id.editTextPasswordLogin);
        // While hidden, the field is text with the password variation.
        int hidden = password.getInputType();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, hidden);
        int[] at = new int[2];
        password.getLocationOnScreen(at);
        // The field's last pixel on the right, where its end icon sits.
        float icon = at[0] + password.getWidth() - 1;
        tap(password, icon);
        // The icon tap sets only the visible-password variation, with no class bit; a second tap
        // on it restores the hidden type.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        tap(password, icon);
        assertEquals(hidden, password.getInputType());
        // at[0] + 1 instead of at[0], because tap reads 0 as "the middle"; a tap at the left edge
        // must leave the type alone.
        tap(password, at[0] + 1);
        assertEquals(hidden, password.getInputType());
    }

    @Test
    public void forgotPasswordAnswersWithASnackbar() {
        User ana = Seed.user("Ana Lima");
        LoginActivity activity = login();
        click(activity, "Log in with email");
        activity.findViewById(R.id.buttonForgotPassword).performClick();
        // Idle so the reset fragment is committed before its views are looked up.
        idle();
        EditText email = activity.findViewById(R.id.editTextEmailForgotPassword);
        View reset = activity.findViewById(R.id.buttonResetPassword);

        email.setText("ana@");
        reset.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewEmailErrorMessageForgotPassword).getVisibility());
        // A malformed email shows the label and no snackbar, so no reset request was sent.
        assertNull(snackbar(activity));

        email.setText(ana.email);
        reset.performClick();
        idle();
        // A registered email gets the reset message in a snackbar.
        assertEquals("Please check your email for a password reset link!", snackbar(activity));

        // A new activity, so the snackbar from the last request is not read again; an unknown
        // address gets the failure text.
        LoginActivity other = login();
        click(other, "Log in with email");
        other.findViewById(R.id.buttonForgotPassword).performClick();
        idle();
        ((EditText) other.findViewById(R.id.editTextEmailForgotPassword)).setText("nobody@example.com");
        other.findViewById(R.id.buttonResetPassword).performClick();
        idle();
        assertEquals("Something went wrong. Please try again!", snackbar(other));
    }

    @Test
    public void facebookLoginCreatesOrRoutesTheUser() throws Exception {
        // The profile is set before the login, and it is where the new account's full name "Dora
        // Melo" comes from.
        Profile.setCurrentProfile(new Profile("1001", "Dora", null, "Melo", "Dora Melo", null));
        LoginActivity activity = login();
        // An unknown token creates a new account, shows the sign-up toast and opens the proceed
        // choice, just as email sign-up does.
        assertEquals(ProceedChoiceNewAccount.class.getName(), facebookLogIn(activity, "token-dora"));
        assertEquals("Sign up successful!", ShadowToast.getTextOfLatestToast());
        User dora = user(FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Dora Melo", dora.fullName);
        assertTrue(dora.isFacebookSignedIn);
        assertEquals(Constants.STEP_PROCEED_CHOICE, dora.step);

        // Later Dora chose to look for an apartment; her next Facebook login opens that screen.
        FirebaseAuth.getInstance().signOut();
        // Editing the record directly stands for Dora's later choice on the proceed-choice screen.
        dora.step = Constants.STEP_REGISTERED;
        dora.currentStatus = "noApartment";
        Seed.save(dora);
        // The same token must lead back to the same account: the uid below matches, and routing
        // follows the edited step and status.
        assertEquals(NoApartmentMainActivity.class.getName(), facebookLogIn(login(), "token-dora"));
        assertEquals(dora.userId, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void guestEntryOpensGuestMainActivity() {
        LoginActivity activity = login();
        click(activity, "Continue as guest");
        Intent next = started(activity);
        assertEquals(GuestMainActivity.class.getName(), next.getComponent().getClassName());
        // The login screen finishes itself, and GuestMainActivity built from the same intent stays
        // open.
        assertTrue(activity.isFinishing());
        assertFalse(Robolectric.buildActivity(GuestMainActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void resumeWithoutPlayServicesShowsItsDialogAndKeepsTheLanding() {
        // With no shadow replacing it, the availability check fails, so the app shows Play
        // services' dialog and asks for no location permission.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog playServices = ShadowDialog.getLatestDialog();
        assertTrue(playServices.isShowing());
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        playServices.dismiss();
        // After the dialog is dismissed, a pause and resume must leave the landing screen working.
        controller.pause().resume();
        idle();
        LoginActivity activity = controller.get();
        click(activity, "Log in with email");
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    /** The host plays a phone with Play services and GPS switched off. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Reporting success moves the app past the Play services check and on to the GPS
            // check.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void resumeAsksToEnableGpsThenForTheLocationPermission() {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // GPS is switched off before the activity starts, so its resume shows the app's GPS
        // prompt.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LoginActivity activity = login();
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This application requires GPS to work properly, do you want to enable it?",
                ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        // Accepting opens the location settings for a result, and the permission is not asked yet.
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Even a cancelled result brings the app back to its check; with GPS now on, it asks for
        // fine location only.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The landing buttons still work after the prompts.
        click(activity, "Sign up");
        assertTrue(shown(activity) instanceof SignupFragment);
    }

    @Test
    public void proceedChoiceCreatesFindsOrDefers() {
        User ana = Seed.user("Ana Lima");
        ana.step = Constants.STEP_PROCEED_CHOICE;
        // Three completed chores are stored, so the reset to 0 below is visible.
        ana.numberOfChoresCompleted = 3;
        Seed.save(ana);
        Seed.signIn(ana);

        ProceedChoiceNewAccount choice = proceedChoice();
        // The proceed button stays hidden until a card is chosen.
        assertEquals(View.INVISIBLE, choice.findViewById(R.id.buttonProceedChoice).getVisibility());
        choice.findViewById(R.id.cardViewCreateNewApartment).performClick();
        choice.findViewById(R.id.buttonProceedChoice).performClick();
        assertEquals(CreateNewApartment.class.getName(), started(choice).getComponent().getClassName());
        // Choosing to create an apartment opens the form and writes no new step.
        assertEquals(Constants.STEP_PROCEED_CHOICE, user(ana.userId).step);

        choice = proceedChoice();
        choice.findViewById(R.id.cardViewFindApartment).performClick();
        choice.findViewById(R.id.buttonProceedChoice).performClick();
        Intent next = started(choice);
        assertEquals(NoApartmentMainActivity.class.getName(), next.getComponent().getClassName());
        // The find path marks its intent with "newAccount"; the choose-later path below sets no
        // such extra.
        assertEquals("newAccount", next.getStringExtra("fromActivity"));
        User saved = user(ana.userId);
        assertEquals(Constants.STEP_REGISTERED, saved.step);
        assertEquals("noApartment", saved.currentStatus);
        // The record is rewritten with the registered step, "noApartment" and zero chores, and the
        // name is kept.
        assertEquals(0, saved.numberOfChoresCompleted);
        assertEquals("Ana Lima", saved.fullName);
        assertEquals(Constants.STEP_REGISTERED, SharedPreferenceUtilities.getStep(choice));

        ActivityController<NoApartmentMainActivity> main = Robolectric.buildActivity(NoApartmentMainActivity.class, next).setup();
        // The first setup with the "newAccount" extra sends the user on to the apartment browser.
        assertEquals(NoApartmentBrowseApartmentsActivity.class.getName(), started(main.get()).getComponent().getClassName());
        main.pause().resume();
        // After a pause and resume nothing new starts, so the redirect runs only once per launch.
        assertNull(started(main.get()));

        ana.step = Constants.STEP_PROCEED_CHOICE;
        Seed.save(ana);
        // A tap before the stored user has arrived writes nothing; a tap after it goes on. (The
        // stand-in answers the read when the looper idles; create() alone leaves it pending.)
        choice = Robolectric.buildActivity(ProceedChoiceNewAccount.class).create().get();
        choice.findViewById(R.id.proceedChoiceChooseLaterButton).performClick();
        assertNull(started(choice));
        // user() idles the looper, which also delivers the activity's pending read; the record
        // still has its email, so the early tap wrote nothing over it.
        assertEquals(ana.email, user(ana.userId).email);
        // The read has now arrived, so this tap completes and writes the registered step.
        choice.findViewById(R.id.proceedChoiceChooseLaterButton).performClick();
        next = started(choice);
        assertEquals(NoApartmentMainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("fromActivity"));
        assertEquals(Constants.STEP_REGISTERED, user(ana.userId).step);
    }

    /**
     * The map dialog of both create-apartment forms, first with location services off and no cached
     * location, then at a position the geocoder cannot name: the pin says "Unknown address", the
     * apartment can be created there, and no location updates run once the dialog is closed.
     */
    @Test
    @Config(shadows = {BrowseJoinTest.ShadowFusedLocationProviderClient.class, BrowseJoinTest.ShadowPhoneGeocoder.class,
            BrowseJoinTest.ShadowMapView.class},
            instrumentedPackages = {"com.google.android.gms.location", "com.google.android.gms.maps"})
    public void mapDialogWithoutLocationOrAddress() throws Exception {
        // Gives the icon factory its delegate so that marker icons can be made without Play
        // services.
        mapsInitialized();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The geocoder answers with no addresses while online, and the map becomes ready without
        // delay.
        BrowseJoinTest.ShadowPhoneGeocoder.addresses = Collections.emptyList();
        BrowseJoinTest.ShadowPhoneGeocoder.offline = false;
        BrowseJoinTest.ShadowMapView.delay = Duration.ZERO;
        Seed.signIn(Seed.user("Ana Lima"));
        // Both create-apartment forms must pass the same steps.
        for (Class<? extends Activity> type : Arrays.asList(CreateNewApartment.class, NoApartmentCreateNewApartmentActivity.class)) {
            Activity form = Robolectric.buildActivity(type).setup().get();
            idle();
            shadowOf(locationManager).setLocationEnabled(false);
            BrowseJoinTest.ShadowFusedLocationProviderClient.lastLocation = null;
            Dialog map = openMap(form);
            // With location off and no last location, the dialog opens but the field stays empty.
            assertEquals("", text(form, R.id.editTextApartmentLocationCreateNewApartment));
            map.findViewById(R.id.buttonBackDialogMapView).performClick();
            idle();

            shadowOf(locationManager).setLocationEnabled(true);
            Location somewhere = new Location("fused");
            somewhere.setLatitude(1.5);
            somewhere.setLongitude(-30.2);
            BrowseJoinTest.ShadowFusedLocationProviderClient.lastLocation = somewhere;
            // A known position with no address found fills the field with "Unknown address" and
            // leaves one location request running.
            map = openMap(form);
            assertEquals("Unknown address", text(form, R.id.editTextApartmentLocationCreateNewApartment));
            assertEquals(1, locationRequests(locationManager));
            map.findViewById(R.id.buttonSelectMapPosition).performClick();
            idle();
            // Selecting the position closes the dialog and removes every location request.
            assertEquals(0, locationRequests(locationManager));

            form.findViewById(R.id.cardViewOneRoomCreateNewApartment).performClick();
            ((EditText) form.findViewById(R.id.editTextApartmentNameCreateNewApartment)).setText("Sea Flat");
            ((EditText) form.findViewById(R.id.editTextRoomNameCreateNewApartment)).setText("Cabin");
            // Sets the form's current pin to the same position, as the map would.
            pinAt(form, new LatLng(1.5, -30.2));
            ArrayList<View> create = new ArrayList<>();
            // The create button is found by its text, so one lookup serves both forms.
            form.getWindow().getDecorView().findViewsWithText(create, "Create apartment", View.FIND_VIEWS_WITH_TEXT);
            create.get(0).performClick();
            idle();
            // This form asks for a confirmation in a dialog before it creates the apartment.
            if (type == NoApartmentCreateNewApartmentActivity.class) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            assertEquals(MainActivity.class.getName(), started(form).getComponent().getClassName());
            Apartment apartment = read("apartments/" + SharedPreferenceUtilities.getApartmentId(form)).getValue(Apartment.class);
            // The address and the query are joined with a space, so "Unknown address _" checks
            // both at once: the address "Unknown address" and the query "_".
            assertEquals("Unknown address _", apartment.locationAddress + " " + apartment.locationQuery);
        }
    }

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static ProceedChoiceNewAccount proceedChoice() {
        // Idle so the stored user's read is answered before any tap; the choose-later check in the
        // proceed-choice test builds with create() alone to keep it pending.
        ProceedChoiceNewAccount activity = Robolectric.buildActivity(ProceedChoiceNewAccount.class).setup().get();
        idle();
        return activity;
    }

    private static String splashTarget() {
        // The class name of the screen the splash starts.
        return started(Robolectric.buildActivity(SplashScreen.class).setup().get()).getComponent().getClassName();
    }

    private static String logInTarget(User user) {
        // Signing out first keeps a session from an earlier call from deciding the route; every
        // seeded account logs in with Seed.PASSWORD.
        FirebaseAuth.getInstance().signOut();
        LoginActivity activity = login();
        click(activity, "Log in with email");
        logIn(activity, user.email, Seed.PASSWORD);
        return started(activity).getComponent().getClassName();
    }

    /** A tap on the location field's icon; the map dialog it opens, once the map is ready. */
    private static Dialog openMap(Activity form) {
        EditText location = form.findViewById(R.id.editTextApartmentLocationCreateNewApartment);
        // Only a down event is sent, at the field's right edge where its icon sits and 5 pixels
        // below the top.
        location.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, location.getRight() - 1, 5, 0));
        idle();
        Dialog map = ShadowDialog.getLatestDialog();
        assertTrue(map.isShowing());
        return map;
    }

    private static int locationRequests(LocationManager locationManager) {
        int count = 0;
        // Sums the requests over every provider; 0 means all updates were removed.
        for (String provider : locationManager.getAllProviders()) count += shadowOf(locationManager).getLocationRequests(provider).size();
        return count;
    }

    /** The map's part: the pin on the form reports its position. */
    private static void pinAt(Activity form, LatLng position) throws Exception {
        Constructor<?> marker = null;
        // Marker's one-argument constructor takes its delegate interface; when several match, the
        // last one found is used.
        for (Constructor<?> c : Marker.class.getDeclaredConstructors()) if (c.getParameterCount() == 1) marker = c;
        Class<?> delegate = marker.getParameterTypes()[0];
        Object pin = Proxy.newProxyInstance(delegate.getClassLoader(), new Class<?>[]{delegate},
                (proxy, method, args) -> method.getName().equals("getPosition") ? position : null);
        // The form keeps its current pin in the private field "cur", which is what creating the
        // apartment reads.
        Field cur = form.getClass().getDeclaredField("cur");
        cur.setAccessible(true);
        marker.setAccessible(true);
        cur.set(form, marker.newInstance(pin));
    }

    /** Play services' maps initializer hands the icon factory its delegate. */
    private static void mapsInitialized() throws Exception {
        for (Method method : BitmapDescriptorFactory.class.getMethods()) {
            // Each public method with a single interface parameter gets a proxy of that interface.
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isInterface()) {
                Class<?> factory = method.getParameterTypes()[0];
                // Each proxy call returns its first argument, or the method's name when it has
                // none, wrapped in an ObjectWrapper.
                method.invoke(null, Proxy.newProxyInstance(factory.getClassLoader(), new Class<?>[]{factory},
                        (proxy, make, args) -> ObjectWrapper.wrap(args == null ? make.getName() : args[0])));
            }
        }
    }

    private static void logIn(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.editTextEmailLogin)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPasswordLogin)).setText(password);
        // click matches the whole text, so "Log in" does not hit "Log in with email".
        click(activity, "Log in");
    }

    /**
     * Values are taken by position; fewer than four throws ArrayIndexOutOfBoundsException.
     */
    private static void fillSignUp(Activity activity, String... fullNameEmailPasswordConfirm) {
        int[] fields = {R.id.editTextFullNameSignUp, R.id.editTextEmailSignUp, R.id.editTextPasswordSignUp,
                R.id.editTextConfirmPasswordSignUp};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(fullNameEmailPasswordConfirm[i]);
        }
    }

    /**
     * Plays Facebook's side: the login that the button starts opens FacebookActivity, which returns
     * a successful result with an access token for the given token text.
     */
    private static String facebookLogIn(LoginActivity activity, String token) throws Exception {
        click(activity, "Continue with Facebook");
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), sent.intent.getComponent().getClassName());
        // The button must start FacebookActivity for a result, with the request code of the login
        // callback.
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), sent.requestCode);

        // The login request the button sent is needed to build a result that matches it.
        Parcelable request = sent.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The user id "1001" matches the id of Dora's profile.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "1001",
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null);
        // createTokenResult is not public, so it is reached by reflection; its Parcelable is put
        // under the result key that FacebookActivity returns.
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Method createTokenResult = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        createTokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) createTokenResult.invoke(null, request, accessToken));
        // The RESULT_OK result goes to the activity as if FacebookActivity had finished; the class
        // of the screen it opens next is returned.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, data);
        return started(activity).getComponent().getClassName();
    }

    private static Fragment shown(LoginActivity activity) {
        // Idle first so that pending fragment transactions are committed before the container is
        // read.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.constraintLayoutLanding);
    }

    private static void click(Activity activity, String text) {
        Button button = button(activity, text);
        assertNotNull(text, button);
        button.performClick();
        // Idle so that the click's posted work has run before the caller asserts.
        idle();
    }

    private static Button button(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static Button find(View view, String text) {
        // A hidden view prunes its whole subtree, so buttons of a fragment out of view are never
        // matched.
        if (!view.isShown()) return null;
        // The text must match exactly; the first match in depth-first child order wins.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger goes down and up on the view at screen x (0: its middle), as a user taps. */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // x = 0 means the middle of the view; y is always its vertical middle.
        float at = x == 0 ? view.getWidth() / 2f : x;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at, y, 0));
        // The up event comes 50 ms after the down, as a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at, y, 0));
        idle();
    }

    private static void pressBackKey(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both down and up are sent, since back handling can act on the key release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static User user(String uid) {
        User[] value = new User[1];
        // A single read of users/uid; the listener fills the one-slot array.
        FirebaseDatabase.getInstance().getReference("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idle so that the read is answered; the result is null when the record is missing or no
        // answer came.
        idle();
        return value[0];
    }
}
