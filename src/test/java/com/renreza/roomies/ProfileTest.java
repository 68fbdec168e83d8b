/*
 * Robolectric tests for the user profile screen, its settings screen and the screens that settings
 * opens. Each test uses Seed to create accounts, users/<uid> records and apartments in the shared
 * FirebaseAuth, FirebaseDatabase and FirebaseStorage instances. It then signs a user in, builds an
 * activity, clicks views, and checks the texts, visibilities, started intents, toasts, snackbars
 * and stored records. Seed.user signs out after creating each account, so every test must call
 * Seed.signIn, or the settings helper that wraps it, before it builds a screen. The open,
 * authenticate and fillPasswords helpers chain a click with building the next screen or filling a
 * dialog.
 */
package com.renreza.roomies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.activities.SplashScreen;
import com.renreza.roomies.activities.onboarding.LoginActivity;
import com.renreza.roomies.activities.userProfile.ProfileSettingsActivity;
import com.renreza.roomies.activities.userProfile.UserProfileActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangeApartmentImageActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangeBioActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangeEmailActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangeNameActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangePasswordActivity;
import com.renreza.roomies.activities.userProfile.settings.ChangeProfileImageActivity;
import com.renreza.roomies.activities.userProfile.settings.DeleteAccountActivity;
import com.renreza.roomies.activities.userProfile.settings.DeleteApartmentActivity;
import com.renreza.roomies.activities.userProfile.settings.KickRoommateActivity;
import com.renreza.roomies.activities.userProfile.settings.LeaveApartmentActivity;
import com.renreza.roomies.activities.userProfile.settings.ListApartmentForSubletActivity;
import com.renreza.roomies.activities.userProfile.settings.NoApartmentCreateNewApartmentActivity;
import com.renreza.roomies.activities.userProfile.settings.SwitchRoomActivity;
import com.renreza.roomies.activities.userProfile.settings.TransferApartmentOwnershipActivity;
import com.renreza.roomies.activities.userProfile.settings.ViewJoinRequestsActivity;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.PreviousApartment;
import com.renreza.roomies.models.RoomNote;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The unqualified idle, started, read and snackbar calls used throughout are inherited from
 * AppTest.
 */
public class ProfileTest extends AppTest {

    @Test
    public void profileShowsUserDataPhotoAndRatedApartments() throws IOException {
        User ana = Seed.user("Ana Lima");
        ana.profileDescription = "Quiet, tidy";
        ana.currentAddress = "Rua 1, Porto";
        ana.numberOfChoresCompleted = 4;
        ana.numberOfComplaintsSubmitted = 1;
        ana.numberOfComplaintsAgainstMe = 2;
        ana.numberOfComplaintsResolved = 3;
        ana.numberOfPreviousApartments = 2;
        // The record was already saved by Seed.user, so it is written again here to overwrite it
        // with the profile values set above.
        Seed.save(ana);
        // The third constructor argument drives the row's stars. The asserts below show that 3
        // fills three of five stars and that -1 shows the no-rating label instead.
        FirebaseDatabase.getInstance().getReference("users").child(ana.userId).child("previousApartments")
                .child("a1").setValue(new PreviousApartment("a1", "Old Flat", 3));
        FirebaseDatabase.getInstance().getReference("users").child(ana.userId).child("previousApartments")
                .child("a2").setValue(new PreviousApartment("a2", "Dorm", -1));
        // A 7x5 PNG is used so that the later width check of 7 can tell this upload apart from any
        // other image the view might show.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FirebaseStorage.getInstance().getReference().child("userPhotos/" + ana.userId + "/profilePicture.jpg").putFile(Uri.fromFile(photo));
        // Signing in comes after every write. Seed.signIn also stores the uid, email, name, step
        // and status in the preferences that the login screen would fill.
        Seed.signIn(ana);

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        idle();
        assertEquals("Ana Lima", text(profile, R.id.userProfileName));
        assertEquals("Quiet, tidy", text(profile, R.id.userProfileDescription));
        assertEquals("Rua 1, Porto", text(profile, R.id.userProfileAddress));
        assertEquals("4", text(profile, R.id.userProfileNumberOfChoresCompletedTextView));
        assertEquals("1", text(profile, R.id.userProfileNumberOfComplaintsSubmittedTextView));
        assertEquals("2", text(profile, R.id.userProfileNumberOfComplaintsAgainstMeTextView));
        assertEquals("3", text(profile, R.id.userProfileNumberOfComplaintsResolvedTextView));
        // The title is built from numberOfPreviousApartments, which is 2 here, not from the number
        // of rows in the list.
        assertEquals("Number of previous apartments: 2", text(profile, R.id.userProfileNumberOfPreviousApartmentsTitleTextView));
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.userProfilePicture)).getDrawable()).getBitmap();
        assertEquals(7, shown.getWidth());

        RecyclerView list = profile.findViewById(R.id.recyclerViewUserProfileDetailsPreviousApartments);
        // A RecyclerView creates no child rows until it is measured and laid out. The fixed
        // 1000x2000 box is large enough for both rows to be bound, so getChildAt can reach them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Child 0 is expected to be the a1 apartment and child 1 the a2 apartment, matching the
        // order of their keys.
        View rated = list.getChildAt(0);
        assertEquals("Old Flat", text(rated, R.id.userProfilePreviousApartmentName));
        assertEquals(View.GONE, rated.findViewById(R.id.userProfilePreviousApartmentNoRating).getVisibility());
        int[] stars = {R.id.userProfilePreviousApartmentStar1, R.id.userProfilePreviousApartmentStar2,
                R.id.userProfilePreviousApartmentStar3, R.id.userProfilePreviousApartmentStar4, R.id.userProfilePreviousApartmentStar5};
        // With a rating of 3, stars 1 to 3 must come from the filled drawable and stars 4 and 5
        // from the outline drawable. getCreatedFromResId reports which resource each drawable was
        // loaded from.
        for (int i = 0; i < 5; i++) {
            ImageView star = rated.findViewById(stars[i]);
            assertEquals(View.VISIBLE, star.getVisibility());
            assertEquals(i < 3 ? R.drawable.ic_baseline_star_24 : R.drawable.ic_baseline_star_outline_24,
                    shadowOf(star.getDrawable()).getCreatedFromResId());
        }
        View unrated = list.getChildAt(1);
        assertEquals("Dorm", text(unrated, R.id.userProfilePreviousApartmentName));
        assertEquals(View.VISIBLE, unrated.findViewById(R.id.userProfilePreviousApartmentNoRating).getVisibility());
        // Only the first star is checked for the unrated row, and it must be GONE rather than just
        // INVISIBLE.
        assertEquals(View.GONE, unrated.findViewById(R.id.userProfilePreviousApartmentStar1).getVisibility());
        // The rated row's holder, recycled for the unrated apartment.
        RecyclerView.ViewHolder recycled = list.getChildViewHolder(rated);
        // Binding the unrated position into a holder that last showed three stars checks that the
        // bind sets both the label and the stars every time. A bind that only changed them in one
        // direction would leave stale stars on reused rows.
        list.getAdapter().bindViewHolder(recycled, 1);
        assertEquals(View.VISIBLE, recycled.itemView.findViewById(R.id.userProfilePreviousApartmentNoRating).getVisibility());
        assertEquals(View.GONE, recycled.itemView.findViewById(R.id.userProfilePreviousApartmentStar1).getVisibility());

        // Only the class name of the started intent is compared, not its extras.
        profile.findViewById(R.id.action_profile_settings).performClick();
        assertEquals(ProfileSettingsActivity.class.getName(), started(profile).getComponent().getClassName());
    }

    /**
     * The expected strings are compared whole, so each test checks both which buttons are visible
     * and their order in the layout.
     */
    @Test
    public void settingsShowTheButtonsOfTheUsersState() {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Ode");
        User cat = Seed.user("Cat Ray");
        // A Facebook sign-in must hide Change Email and Change Password, as the expected string
        // for cat shows.
        cat.isFacebookSignedIn = true;
        Seed.save(cat);
        String common = "Change Profile Image, Change Name, Change Bio, Change Email, Change Password, Log Out, Delete Account";
        String member = "Change Profile Image, Change Name, Change Bio, Change Email, Change Password, Change Apartment Photo, "
                + "Switch Room, Leave Apartment, Log Out, Delete Account";

        // Each shownButtons call signs in its own user through settings, so the signed-in account
        // changes from one assertion to the next.
        assertEquals("Create Apartment, " + common, shownButtons(ana));
        assertEquals("Create Apartment, Change Profile Image, Change Name, Change Bio, Log Out, Delete Account", shownButtons(cat));
        // ana is passed first, so she becomes the owner and gets room 1, and ben gets room 2. Only
        // the owner's list gains the sublet, join-request, kick, transfer and delete-apartment
        // buttons.
        Seed.apartment("Flat", 2, ana, ben);
        assertEquals(member, shownButtons(ben));
        assertEquals("Change Profile Image, Change Name, Change Bio, Change Email, Change Password, Change Apartment Photo, "
                + "Switch Room, List Apartment For Sublet, View Join Requests, Kick Roommate, Transfer Apartment Ownership, "
                + "Leave Apartment, Delete Apartment, Log Out, Delete Account", shownButtons(ana));
    }

    /**
     * The screen stays open while the apartment is created behind it. The preferences stored at
     * sign-in still say noApartment with no apartment id, so the buttons after resume must come
     * from what the screen reads when it resumes.
     */
    @Test
    public void settingsShowTheApartmentButtonsAfterAnApartmentIsMadeFromThem() {
        User ana = Seed.user("Ana Lima");
        Seed.signIn(ana);
        ActivityController<ProfileSettingsActivity> settings = Robolectric.buildActivity(ProfileSettingsActivity.class).setup();
        idle();
        // isShown is true only when the view and all of its ancestors are visible, so a hidden
        // container also counts as not shown.
        assertFalse(settings.get().findViewById(R.id.userProfileSettingsLeaveApartmentButton).isShown());

        Seed.apartment("Flat", 2, ana, Seed.user("Ben Ode"));
        settings.pause().resume();
        idle();
        for (int id : new int[]{R.id.userProfileSettingsLeaveApartmentButton, R.id.userProfileSettingsSwitchRoomButton,
                R.id.userProfileSettingsChangeApartmentPhotoButton, R.id.userProfileSettingsKickRoommateButton,
                R.id.userProfileSettingsTransferApartmentOwnershipButton}) {
            assertTrue(settings.get().findViewById(id).isShown());
        }
        assertFalse(settings.get().findViewById(R.id.userProfileSettingsCreateApartmentButton).isShown());
    }

    /**
     * Collects the labels of the visible children of the log-out button's parent, joined by ", "
     * in child order. Visibility is checked only on each child, not on its ancestors. Every
     * visible child is cast to TextView, which also covers Button.
     */
    private static String shownButtons(User user) {
        Activity settings = settings(user);
        StringBuilder shown = new StringBuilder();
        // The log-out button is used only to reach the shared button container.
        ViewGroup buttons = (ViewGroup) settings.findViewById(R.id.userProfileSettingsLogOutButton).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (button.getVisibility() == View.VISIBLE) {
                shown.append(shown.length() > 0 ? ", " : "").append(((TextView) button).getText());
            }
        }
        return shown.toString();
    }

    @Test
    public void settingsButtonsOpenTheirScreens() {
        User ana = Seed.user("Ana Lima");
        Activity settings = settings(ana);
        settings.findViewById(R.id.userProfileSettingsCreateApartmentButton).performClick();
        assertEquals(NoApartmentCreateNewApartmentActivity.class.getName(), started(settings).getComponent().getClassName());

        Seed.apartment("Flat", 2, ana, Seed.user("Ben Ode"));
        // A new settings screen is built because the first one was set up before ana had an
        // apartment.
        settings = settings(ana);
        Object[][] screens = {
                {R.id.userProfileSettingsChangeProfileImageButton, ChangeProfileImageActivity.class},
                {R.id.userProfileSettingsChangeNameButton, ChangeNameActivity.class},
                {R.id.userProfileSettingsChangeBioButton, ChangeBioActivity.class},
                {R.id.userProfileSettingsChangeEmailButton, ChangeEmailActivity.class},
                {R.id.userProfileSettingsChangePasswordButton, ChangePasswordActivity.class},
                {R.id.userProfileSettingsChangeApartmentPhotoButton, ChangeApartmentImageActivity.class},
                {R.id.userProfileSettingsSwitchRoomButton, SwitchRoomActivity.class},
                {R.id.userProfileSettingsListApartmentForSubletButton, ListApartmentForSubletActivity.class},
                {R.id.userProfileSettingsViewJoinRequestsButton, ViewJoinRequestsActivity.class},
                {R.id.userProfileSettingsKickRoommateButton, KickRoommateActivity.class},
                {R.id.userProfileSettingsTransferApartmentOwnershipButton, TransferApartmentOwnershipActivity.class},
                {R.id.userProfileSettingsLeaveApartmentButton, LeaveApartmentActivity.class},
                {R.id.userProfileSettingsDeleteApartmentButton, DeleteApartmentActivity.class},
                {R.id.userProfileSettingsDeleteAccountButton, DeleteAccountActivity.class},
        };
        // isShown is asserted before each click because performClick still runs a listener on a
        // hidden view. Without it, a button hidden by the user's state could pass the test.
        for (Object[] screen : screens) {
            assertTrue(settings.findViewById((Integer) screen[0]).isShown());
            settings.findViewById((Integer) screen[0]).performClick();
            assertEquals(((Class<?>) screen[1]).getName(), started(settings).getComponent().getClassName());
        }
    }

    @Test
    public void logOutReturnsToLoginSignedOutWithPreferencesCleared() {
        User ana = Seed.user("Ana Lima");
        // The record is saved as online so that reading offline after log-out proves the log-out
        // wrote the status.
        ana.status = "online";
        Seed.save(ana);
        Activity settings = settings(ana);

        settings.findViewById(R.id.userProfileSettingsLogOutButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling must start nothing and leave the stored uid in place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(started(settings));
        assertEquals(ana.userId, SharedPreferenceUtilities.getUID(settings));

        settings.findViewById(R.id.userProfileSettingsLogOutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the status, the stored uid and step, and the auth session must all be
        // cleared, and the settings screen must be finishing.
        Intent next = started(settings);
        assertEquals("offline", read("users/" + ana.userId + "/status").getValue(String.class));
        assertNull(SharedPreferenceUtilities.getUID(settings));
        assertNull(SharedPreferenceUtilities.getStep(settings));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(settings.isFinishing());
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        // The splash screen is built from the started intent. Because no one is signed in and the
        // preferences are empty, it has to go on to LoginActivity.
        Activity splash = Robolectric.buildActivity(SplashScreen.class, next).setup().get();
        assertEquals(LoginActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void changeNameAndBioFromTheProfile() {
        User ana = Seed.user("Ana Lima");
        // The description is not saved here. Seed.apartment saves each member record, which writes
        // "Quiet" along with the apartment fields.
        ana.profileDescription = "Quiet";
        // A one-room apartment puts ana, its only member and owner, in room1.
        Apartment flat = Seed.apartment("Flat", 1, ana);
        Seed.signIn(ana);
        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class).setup();
        idle();
        Activity settings = open(profile.get(), R.id.action_profile_settings);

        Activity changeName = open(settings, R.id.userProfileSettingsChangeNameButton);
        EditText name = changeName.findViewById(R.id.changeNameNameEditText);
        // The edit field must start with the current name.
        assertEquals("Ana Lima", name.getText().toString());
        name.setText("Ana Souza");
        changeName.findViewById(R.id.changeNameSaveButton).performClick();
        idle();
        assertEquals("Successfully updated name!", ShadowToast.getTextOfLatestToast());
        assertTrue(changeName.isFinishing());

        Activity changeBio = open(settings, R.id.userProfileSettingsChangeBioButton);
        EditText bio = changeBio.findViewById(R.id.changeBioBioEditText);
        assertEquals("Quiet", bio.getText().toString());
        bio.setText("Quiet, tidy");
        changeBio.findViewById(R.id.changeBioSaveButton).performClick();
        idle();
        assertEquals("Successfully updated bio!", ShadowToast.getTextOfLatestToast());
        assertTrue(changeBio.isFinishing());

        // Reading the whole record checks the two edits and also that the email field survived
        // them.
        User saved = read("users/" + ana.userId).getValue(User.class);
        assertEquals("Ana Souza", saved.fullName);
        assertEquals("Quiet, tidy", saved.profileDescription);
        assertEquals(ana.email, saved.email);
        // Pausing and resuming the profile must refresh it with the new name and description.
        profile.pause().resume();
        idle();
        assertEquals("Ana Souza", text(profile.get(), R.id.userProfileName));
        assertEquals("Quiet, tidy", text(profile.get(), R.id.userProfileDescription));

        // StartApp.launch creates the Facebook init provider, builds the splash screen and follows
        // each started activity until none is started. With ana signed in it must end on
        // MainActivity, or the cast fails.
        MainActivity main = (MainActivity) StartApp.launch(SplashScreen.class);
        main.bottomNavigationMainActivity.setSelectedItemId(R.id.navigation_room);
        idle();
        main.findViewById(R.id.buttonFragmentRoomAddNewNote).performClick();
        // The latest dialog is the bottom sheet that the add-note button just opened.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddRoomNoteRoomNoteName)).setText("Fridge");
        ((EditText) sheet.findViewById(R.id.editTextBottomSheetDialogAddRoomNoteRoomNoteDescription)).setText("Shelf two");
        sheet.findViewById(R.id.buttonBottomSheetDialogAddRoomNoteAddNewNote).performClick();
        idle();
        // room1 is ana's room from Seed.apartment, and a single child means exactly one note was
        // added.
        DataSnapshot notes = read("roomNotes/" + flat.apartmentId + "/room1");
        assertEquals(1, notes.getChildrenCount());
        // The note must carry the renamed "Ana Souza" rather than the seeded "Ana Lima", showing
        // the rename reached the room-note flow.
        assertEquals("Ana Souza", notes.getChildren().iterator().next().getValue(RoomNote.class).createdByUserName);
    }

    /** Clicks the view and starts the screen that the click started. */
    private static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        Intent next = started(from);
        try {
            // The started intent is passed to the new activity so its extras reach it. asSubclass
            // throws ClassCastException if the named class is not an Activity.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            idle();
            return screen;
        } catch (ClassNotFoundException e) {
            // The checked exception is wrapped so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs the user in and builds the settings screen after idle, so every call switches the
     * signed-in account.
     */
    private static Activity settings(User user) {
        Seed.signIn(user);
        Activity settings = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        idle();
        return settings;
    }

    @Test
    public void changeEmailAfterTheRightPassword() {
        User ana = Seed.user("Ana Lima");
        Activity changeEmail = open(settings(ana), R.id.userProfileSettingsChangeEmailButton);
        EditText email = changeEmail.findViewById(R.id.changeEmailEmailEditText);
        assertEquals(ana.email, email.getText().toString());
        email.setText("ana.souza@example.com");

        // A five-letter password is answered with a toast. The wrong full-length password below is
        // answered with a snackbar instead.
        authenticate(changeEmail, R.id.changeEmailSaveButton, "short");
        assertEquals("Please enter a valid password", ShadowToast.getTextOfLatestToast());
        authenticate(changeEmail, R.id.changeEmailSaveButton, "wrong-password");
        assertEquals("Authentication Failed", snackbar(changeEmail));
        // After the failed attempt, the auth account must still have the old email and the screen
        // must stay open.
        assertEquals(ana.email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertFalse(changeEmail.isFinishing());

        // Only the correct password updates the users/<uid> email, the stored preference email and
        // the auth account itself.
        authenticate(changeEmail, R.id.changeEmailSaveButton, Seed.PASSWORD);
        assertEquals("Email Successfully Modified", snackbar(changeEmail));
        assertTrue(changeEmail.isFinishing());
        assertEquals("ana.souza@example.com", read("users/" + ana.userId + "/email").getValue(String.class));
        assertEquals("ana.souza@example.com", SharedPreferenceUtilities.getEmail(changeEmail));
        // Signing out and back in with the new address proves the auth email changed, not just the
        // database record.
        FirebaseAuth.getInstance().signOut();
        assertTrue(signIn("ana.souza@example.com", Seed.PASSWORD).isSuccessful());
    }

    /**
     * Clicks the save button, fills the first EditText found in the password dialog that the click
     * opened, and confirms it. If the dialog has no EditText, findEditText returns null and
     * setText throws.
     */
    private static void authenticate(Activity activity, int saveButton, String password) {
        activity.findViewById(saveButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheOldPassword() {
        User ana = Seed.user("Ana Lima");
        Activity settings = settings(ana);
        Activity changePassword = open(settings, R.id.userProfileSettingsChangePasswordButton);
        int[] errors = {R.id.changePasswordOldPasswordErrorMessageTextView, R.id.changePasswordNewPasswordErrorMessageTextView,
                R.id.changePasswordConfirmNewPasswordErrorMessageTextView};

        // An empty old password and a five-letter new one both show errors. The matching
        // confirmation keeps its error INVISIBLE, which is how these error views are hidden.
        fillPasswords(changePassword, "", "short", "short");
        assertEquals("VISIBLE VISIBLE INVISIBLE", visibilities(changePassword, errors));
        // A fresh screen is opened so the error states from the previous case do not carry into
        // this check.
        changePassword = open(settings, R.id.userProfileSettingsChangePasswordButton);
        // The two new passwords differ only in the case of one letter, and both the new and the
        // confirm errors must show.
        fillPasswords(changePassword, Seed.PASSWORD, "newsecret", "newsecreT");
        assertEquals("INVISIBLE VISIBLE VISIBLE", visibilities(changePassword, errors));

        changePassword = open(settings, R.id.userProfileSettingsChangePasswordButton);
        // A wrong old password gives a snackbar, shows only the old-password error, and keeps the
        // screen open.
        fillPasswords(changePassword, "wrong-password", "newsecret", "newsecret");
        assertEquals("Your old password is not correct!", snackbar(changePassword));
        assertEquals("VISIBLE INVISIBLE INVISIBLE", visibilities(changePassword, errors));
        assertFalse(changePassword.isFinishing());

        // The same screen is reused for the retry with the right old password.
        fillPasswords(changePassword, Seed.PASSWORD, "newsecret", "newsecret");
        assertEquals("Password Successfully Modified", snackbar(changePassword));
        assertTrue(changePassword.isFinishing());
        FirebaseAuth.getInstance().signOut();
        // After the change, the old password must fail and the new one must succeed.
        assertFalse(signIn(ana.email, Seed.PASSWORD).isSuccessful());
        assertTrue(signIn(ana.email, "newsecret").isSuccessful());
    }

    /**
     * Fills the old, new and confirm fields in that order, then clicks save and calls idle.
     */
    private static void fillPasswords(Activity activity, String old, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.changePasswordOldPasswordEditText)).setText(old);
        ((EditText) activity.findViewById(R.id.changePasswordNewPasswordEditText)).setText(password);
        ((EditText) activity.findViewById(R.id.changePasswordConfirmNewPasswordEditText)).setText(confirm);
        activity.findViewById(R.id.changePasswordSaveButton).performClick();
        idle();
    }

    /**
     * Turns each view's visibility into a word, joined by single spaces in argument order. Any
     * value other than VISIBLE or INVISIBLE is written as GONE.
     */
    private static String visibilities(Activity activity, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            int visibility = activity.findViewById(id).getVisibility();
            out.append(out.length() > 0 ? " " : "").append(visibility == View.VISIBLE ? "VISIBLE" : visibility == View.INVISIBLE ? "INVISIBLE" : "GONE");
        }
        return out.toString();
    }

    /**
     * The task is returned only after idle, because isSuccessful is also false for a task that has
     * not yet completed.
     */
    private static Task<AuthResult> signIn(String email, String password) {
        Task<AuthResult> task = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        idle();
        return task;
    }

    /**
     * Casts the found view to TextView, which also accepts EditText and Button. A view of another
     * type throws ClassCastException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
