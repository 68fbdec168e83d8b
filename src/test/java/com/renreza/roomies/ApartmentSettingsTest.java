/*
 * Drives the profile settings screens end to end under Robolectric. Each test seeds users and an
 * apartment through Seed, signs one user in, and opens a setting from ProfileSettingsActivity with
 * openSetting. It then clicks through the confirmation dialogs with answer or enterPassword. Last,
 * it checks the database, storage, shared preferences, toasts and the next started activity. Photo
 * tests feed the picked or captured image through the shadow content resolver, then check both the
 * stored bytes and the colour shown later. The helpers keep no fields and act on the latest dialog
 * shown, so each answer must follow the dialog it targets.
 */
package com.renreza.roomies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.activities.SplashScreen;
import com.renreza.roomies.activities.userProfile.ProfileSettingsActivity;
import com.renreza.roomies.activities.userProfile.UserProfileActivity;
import com.renreza.roomies.activities.userProfile.settings.DeleteApartmentActivity;
import com.renreza.roomies.activities.userProfile.settings.LeaveApartmentActivity;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.PreviousApartment;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * The settings screens that change photos, rooms, the listing, ownership and membership,
 * and that delete the apartment or the account. Each starts from the settings screen.
 */
public class ApartmentSettingsTest extends AppTest {

    /**
     * Gallery path. The picked bytes must reach storage unchanged and later show on the profile
     * screen.
     */
    @Test
    public void changeProfileImageFromGallery() throws Exception {
        User ana = Seed.user("Ana Lima");
        Seed.signIn(ana);
        // PNG is lossless, so the exact bytes the resolver hands out can be compared with what
        // storage holds, even though the object is named .jpg.
        byte[] png = compress(solid(Color.RED), Bitmap.CompressFormat.PNG);
        // The gallery app hands back a Uri of its own provider, which does not run here: the resolver
        // answers its bytes (the preview, which ImageView opens through the provider, stays blank).
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        shadowOf(resolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));

        Activity screen = openSetting(R.id.userProfileSettingsChangeProfileImageButton);
        screen.findViewById(R.id.changeProfileImageSaveButton).performClick();
        // The negative button of the source dialog is the gallery choice, as the ACTION_PICK check
        // on the next started intent confirms.
        answer(AlertDialog.BUTTON_NEGATIVE);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picker's result to the screen as if the gallery had returned the registered
        // Uri.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        // The saved picture value need only end with this storage path, so any prefix put before
        // it is accepted by the endsWith check below.
        String path = "userPhotos/" + ana.userId + "/profilePicture.jpg";
        assertArrayEquals(png, stored(path));
        assertTrue(read("users/" + ana.userId + "/profilePictureUri").getValue(String.class).endsWith(path));
        assertTrue(screen.isFinishing());

        // A fresh profile screen has to load the picture from the saved value, so red here proves
        // the new upload is the one shown.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        idle();
        assertShows(Color.RED, profile.findViewById(R.id.userProfilePicture));
    }

    /**
     * Camera path, run by the second member rather than the first, with both needed permissions
     * already granted.
     */
    @Test
    public void changeApartmentImageWithCamera() throws Exception {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Ode");
        Apartment flat = Seed.apartment("Flat", 2, ana, ben);
        Seed.signIn(ben);
        // Registered before the capture so that the image written under media id 1 can be read
        // back when the upload happens.
        mediaStoreKeepsFirstImage();
        // With both permissions granted, the camera choice goes straight to the capture intent
        // instead of asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        Activity screen = openSetting(R.id.userProfileSettingsChangeApartmentPhotoButton);
        screen.findViewById(R.id.changeApartmentImageSaveButton).performClick();
        // The positive button of the same source dialog is the camera choice.
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A capture with no output Uri returns its thumbnail bitmap in the "data" extra, which is
        // what this result imitates.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", solid(Color.BLUE)));
        idle();

        String path = "apartmentPhotos/" + flat.apartmentId + "/apartmentPicture.jpg";
        byte[] photo = stored(path);
        // The stored photo is re-encoded, so it is compared by dominant colour rather than byte
        // for byte.
        assertEquals(Color.BLUE, nearest(BitmapFactory.decodeByteArray(photo, 0, photo.length)));
        assertTrue(read("apartments/" + flat.apartmentId + "/apartmentPictureUri").getValue(String.class).endsWith(path));
        assertTrue(screen.isFinishing());

        // Reopening the setting must show the stored blue photo, not just the one held in memory
        // from the capture.
        Activity again = openSetting(R.id.userProfileSettingsChangeApartmentPhotoButton);
        assertShows(Color.BLUE, again.findViewById(R.id.changeApartmentImageCircleImageView));
    }

    @Test
    public void cameraAsksForStorageAgainAfterADenial() {
        User ana = Seed.user("Ana Lima");
        Seed.apartment("Flat", 1, ana);
        Seed.signIn(ana);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        Activity screen = openSetting(R.id.userProfileSettingsChangeApartmentPhotoButton);
        screen.findViewById(R.id.changeApartmentImageSaveButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Only storage is requested: the camera permission does not appear in the last request.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void switchRoom() {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Ode");
        Seed.apartment("Flat", 3, ana, ben);
        Seed.signIn(ben);

        Activity screen = openSetting(R.id.userProfileSettingsSwitchRoomButton);
        assertEquals("Room 3", text(screen.findViewById(R.id.switchRoomThirdRoomRoomNameTextView)));
        assertEquals("1", text(screen.findViewById(R.id.switchRoomFirstRoomNumberOfRoommatesValueTextView)));
        assertEquals("0", text(screen.findViewById(R.id.switchRoomThirdRoomNumberOfRoommatesValueTextView)));
        assertFalse(screen.findViewById(R.id.switchRoomFourthRoomCardView).isShown());
        assertTrue(((RadioButton) screen.findViewById(R.id.switchRoomSecondRoomRadioButton)).isChecked());

        // Tapping a room's card selects that room; its radio button is not clicked directly.
        screen.findViewById(R.id.switchRoomThirdRoomCardView).performClick();
        screen.findViewById(R.id.switchRoomSwitchButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Successfully switched room!", ShadowToast.getTextOfLatestToast());
        User saved = read("users/" + ben.userId).getValue(User.class);
        assertEquals("room3", saved.roomId);
        assertEquals("Room 3", saved.roomName);
        // The preferences must agree with the saved user record, otherwise the switch shows in the
        // database but not on the device.
        assertEquals("room3", SharedPreferenceUtilities.getRoomId(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void switchRoomAndSubletInAnApartmentWithoutRooms() {
        User ana = Seed.user("Ana Lima");
        Seed.apartment("Flat", 0, ana);
        Seed.signIn(ana);

        Activity screen = openSetting(R.id.userProfileSettingsSwitchRoomButton);
        assertTrue(screen.findViewById(R.id.switchRoomFifthRoomCardView).isShown());
        // The fifth card is the one still shown when the apartment has no rooms, so it is the only
        // one to tap.
        screen.findViewById(R.id.switchRoomFifthRoomCardView).performClick();
        screen.findViewById(R.id.switchRoomFifthRoomRadioButton).performClick();
        screen.findViewById(R.id.switchRoomSwitchButton).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());

        screen = openSetting(R.id.userProfileSettingsListApartmentForSubletButton);
        ((EditText) screen.findViewById(R.id.listApartmentForSubletNumberOfFreeSpotsEditText)).setText("2");
        screen.findViewById(R.id.listApartmentForSubletFirstRoomRadioButton).performClick();
        screen.findViewById(R.id.listApartmentForSubletSubletApartmentButton).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void listAndUnlistForSublet() {
        User ana = Seed.user("Ana Lima");
        Apartment flat = Seed.apartment("Flat", 3, ana, Seed.user("Ben Ode"));
        Seed.signIn(ana);

        Activity screen = openSetting(R.id.userProfileSettingsListApartmentForSubletButton);
        View sublet = screen.findViewById(R.id.listApartmentForSubletSubletApartmentButton);
        EditText freeSpots = screen.findViewById(R.id.listApartmentForSubletNumberOfFreeSpotsEditText);
        assertEquals("Sublet Apartment", text(sublet));
        sublet.performClick();
        // An empty field gives this toast rather than a dialog, so no answer follows.
        assertEquals("Please input a number of free spots greater than 0.", ShadowToast.getTextOfLatestToast());
        freeSpots.setText("13");
        assertEquals("", freeSpots.getText().toString());
        freeSpots.setText("0");
        assertEquals("", freeSpots.getText().toString());
        freeSpots.setText("12");
        assertEquals("12", freeSpots.getText().toString());

        // The third room becomes the free room: its id and name are both saved on the apartment.
        screen.findViewById(R.id.listApartmentForSubletThirdRoomCardView).performClick();
        sublet.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Apartment successfully listed for sublet!", ShadowToast.getTextOfLatestToast());
        Apartment listed = read("apartments/" + flat.apartmentId).getValue(Apartment.class);
        assertTrue(listed.isListedForSublet);
        assertEquals(12, listed.freeSpots);
        assertEquals("room3", listed.freeRoomId);
        assertEquals("Room 3", listed.freeRoomName);
        assertTrue(screen.isFinishing());

        // Once listed, the same screen shows the listed card and its button turns into a removal
        // of the listing.
        screen = openSetting(R.id.userProfileSettingsListApartmentForSubletButton);
        assertTrue(screen.findViewById(R.id.listApartmentForSubletApartmentIsListedCardView).isShown());
        sublet = screen.findViewById(R.id.listApartmentForSubletSubletApartmentButton);
        assertEquals("Remove Listing", text(sublet));
        sublet.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Listing removed successfully!", ShadowToast.getTextOfLatestToast());
        Apartment unlisted = read("apartments/" + flat.apartmentId).getValue(Apartment.class);
        assertFalse(unlisted.isListedForSublet);
        // Removing a listing resets the free spots to 0 and the free room id to an empty string,
        // not to null.
        assertEquals(0, unlisted.freeSpots);
        assertEquals("", unlisted.freeRoomId);
    }

    @Test
    public void transferOwnership() {
        User ana = Seed.user("Ana Lima");
        User cy = Seed.user("Cy Park");
        Apartment flat = Seed.apartment("Flat", 3, ana, Seed.user("Ben Ode"), cy);
        Seed.signIn(ana);

        Activity screen = openSetting(R.id.userProfileSettingsTransferApartmentOwnershipButton);
        // Rows are found by the name shown, because the list's order is not what the test relies
        // on.
        row(screen, R.id.transferApartmentOwnershipRoommatesLinearLayout, "Cy Park")
                .findViewById(R.id.listItemTransferApartmentOwnershipSelectRoommateRadioButton).performClick();
        screen.findViewById(R.id.transferApartmentOwnershipTransferButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Apartment ownership transferred successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(cy.userId, read("apartments/" + flat.apartmentId + "/responsibleUserId").getValue(String.class));
        assertTrue(screen.isFinishing());
        Activity settings = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        idle();
        // The kick button is only shown to the responsible user, so its absence proves ownership
        // moved away.
        assertFalse(settings.findViewById(R.id.userProfileSettingsKickRoommateButton).isShown());
    }

    @Test
    public void kickRoommateWithRating() {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Ode");
        User cy = Seed.user("Cy Park");
        Apartment flat = Seed.apartment("Flat", 3, ana, ben, cy);
        // Joining the apartment recorded it, unrated, among Ben's previous apartments.
        FirebaseDatabase.getInstance().getReference("users").child(ben.userId).child("previousApartments")
                .child(flat.apartmentId).setValue(new PreviousApartment(flat.apartmentId, "Flat", -1));
        Seed.signIn(ana);

        Activity screen = openSetting(R.id.userProfileSettingsKickRoommateButton);
        row(screen, R.id.kickRoommateRoommatesLinearLayout, "Ben Ode")
                .findViewById(R.id.listItemTransferApartmentOwnershipSelectRoommateRadioButton).performClick();
        screen.findViewById(R.id.kickRoommateKickRoommateButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Dialog rating = ShadowDialog.getLatestDialog();
        // Saving with no star chosen shows the error message and keeps the dialog open. Choosing
        // the fourth star then saves a rating of 4.
        rating.findViewById(R.id.dialogLeaveUserRatingSaveRatingButton).performClick();
        assertTrue(rating.findViewById(R.id.dialogLeaveUserRatingErrorMessageNoRating).isShown());
        rating.findViewById(R.id.dialogLeaveUserRatingImageViewStar4).performClick();
        rating.findViewById(R.id.dialogLeaveUserRatingSaveRatingButton).performClick();
        idle();

        assertEquals("Roommate kicked out successfully!", ShadowToast.getTextOfLatestToast());
        User kicked = read("users/" + ben.userId).getValue(User.class);
        // After a kick, the apartment id becomes null, while leaving or deleting sets it to an
        // empty string.
        assertNull(kicked.apartmentId);
        assertEquals("noApartment", kicked.currentStatus);
        PreviousApartment previous = read("users/" + ben.userId + "/previousApartments/" + flat.apartmentId).getValue(PreviousApartment.class);
        assertEquals("Flat", previous.apartmentName);
        assertEquals(4, previous.rating);
        // The remaining member ids keep their order, with only the kicked one taken out: owner
        // first, then the third member.
        assertEquals(Arrays.asList(ana.userId, cy.userId), read("apartments/" + flat.apartmentId).getValue(Apartment.class).userIds);
        // The member who was not kicked still belongs to the apartment.
        assertEquals(flat.apartmentId, read("users/" + cy.userId + "/apartmentId").getValue(String.class));
    }

    @Test
    public void kickAndTransferNeedARoommateChosen() {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Ode");
        Apartment flat = Seed.apartment("Flat", 2, ana, ben);
        Seed.signIn(ana);

        Activity screen = openSetting(R.id.userProfileSettingsKickRoommateButton);
        screen.findViewById(R.id.kickRoommateKickRoommateButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.dialogLeaveUserRatingImageViewStar4).performClick();
        rating.findViewById(R.id.dialogLeaveUserRatingSaveRatingButton).performClick();
        idle();
        assertEquals("Please select a roommate!", ShadowToast.getTextOfLatestToast());
        // The second member is still in the apartment, so the rating given above was not applied
        // to anyone.
        assertEquals(flat.apartmentId, read("users/" + ben.userId + "/apartmentId").getValue(String.class));
        assertFalse(screen.isFinishing());

        screen = openSetting(R.id.userProfileSettingsTransferApartmentOwnershipButton);
        screen.findViewById(R.id.transferApartmentOwnershipTransferButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please select a roommate!", ShadowToast.getTextOfLatestToast());
        assertEquals(ana.userId, read("apartments/" + flat.apartmentId + "/responsibleUserId").getValue(String.class));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void leaveAndDeleteIgnoreATapBeforeTheUserIsRead() {
        User ana = Seed.user("Ana Lima");
        Seed.apartment("Flat", 1, ana);
        Seed.signIn(ana);
        for (Class<? extends Activity> type : Arrays.asList(LeaveApartmentActivity.class, DeleteApartmentActivity.class)) {
            // The screen is up and the user record's read has not answered yet.
            Activity screen = Robolectric.buildActivity(type).create().get();
            // Both screens share this loop and differ only in the id of their confirm button.
            int button = type == LeaveApartmentActivity.class ? R.id.leaveApartmentButton : R.id.deleteApartmentButton;
            screen.findViewById(button).performClick();
            // Lets the record's read answer between the ignored tap and the one that must open the
            // confirm dialog.
            idle();
            screen.findViewById(button).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Dismissed so that a dialog still showing from this screen cannot make the next
            // screen's isShowing check pass.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void leaveApartmentAsOwnerThenAsLastMember() {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Ode");
        Apartment flat = Seed.apartment("Flat", 2, ana, ben);
        Seed.signIn(ana);

        Activity screen = openSetting(R.id.userProfileSettingsLeaveApartmentButton);
        screen.findViewById(R.id.leaveApartmentButton).performClick();
        enterPassword("wrong-password");
        // A failed sign-in is shown in a snackbar, not a toast, and the user stays a member.
        assertEquals("Authentication Failed", snackbar(screen));
        assertEquals(flat.apartmentId, read("users/" + ana.userId + "/apartmentId").getValue(String.class));

        screen.findViewById(R.id.leaveApartmentButton).performClick();
        enterPassword(Seed.PASSWORD);
        assertEquals("Successfully left apartment!", ShadowToast.getTextOfLatestToast());
        assertEquals(NoApartmentMainActivity.class.getName(), started(screen).getComponent().getClassName());
        assertEquals("noApartment", read("users/" + ana.userId + "/currentStatus").getValue(String.class));
        // The device's stored status must also switch to "noApartment", since the started screen
        // matches it.
        assertEquals("noApartment", SharedPreferenceUtilities.getCurrentStatus(screen));
        Apartment left = read("apartments/" + flat.apartmentId).getValue(Apartment.class);
        assertEquals(Collections.singletonList(ben.userId), left.userIds);
        assertEquals(ben.userId, left.responsibleUserId);

        Seed.signIn(ben);
        screen = openSetting(R.id.userProfileSettingsLeaveApartmentButton);
        screen.findViewById(R.id.leaveApartmentButton).performClick();
        enterPassword(Seed.PASSWORD);
        assertEquals(NoApartmentMainActivity.class.getName(), started(screen).getComponent().getClassName());
        // The last member leaving deletes both the apartment and its rooms, and clears that
        // member's apartment id to an empty string.
        assertFalse(read("apartments/" + flat.apartmentId).exists());
        assertFalse(read("rooms/" + flat.apartmentId).exists());
        assertEquals("", read("users/" + ben.userId + "/apartmentId").getValue(String.class));
    }

    @Test
    public void deleteApartment() {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Ode");
        Apartment flat = Seed.apartment("Flat", 2, ana, ben);
        Seed.signIn(ana);

        Activity screen = openSetting(R.id.userProfileSettingsDeleteApartmentButton);
        screen.findViewById(R.id.deleteApartmentButton).performClick();
        enterPassword("wrong-password");
        assertEquals("Authentication Failed", snackbar(screen));
        assertTrue(read("apartments/" + flat.apartmentId).exists());

        screen.findViewById(R.id.deleteApartmentButton).performClick();
        enterPassword(Seed.PASSWORD);
        assertEquals("Your apartment was deleted successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(NoApartmentMainActivity.class.getName(), started(screen).getComponent().getClassName());
        assertFalse(read("apartments/" + flat.apartmentId).exists());
        assertFalse(read("rooms/" + flat.apartmentId).exists());
        for (User member : new User[]{ana, ben}) {
            User saved = read("users/" + member.userId).getValue(User.class);
            assertEquals("", saved.apartmentId);
            assertEquals("noApartment", saved.currentStatus);
        }
        // On the device, the stored apartment id is removed entirely, so reading it back gives
        // null.
        assertNull(SharedPreferenceUtilities.getApartmentId(screen));
    }

    @Test
    public void deleteAccountWithAndWithoutApartment() {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Ode");
        User dan = Seed.user("Dan Roe");
        Apartment flat = Seed.apartment("Flat", 2, ana, ben);
        Seed.signIn(ana);

        Activity screen = openSetting(R.id.userProfileSettingsDeleteAccountButton);
        screen.findViewById(R.id.deleteAccountButton).performClick();
        enterPassword("wrong-password");
        assertEquals("Authentication Failed", snackbar(screen));
        assertTrue(read("users/" + ana.userId).exists());

        screen.findViewById(R.id.deleteAccountButton).performClick();
        enterPassword(Seed.PASSWORD);
        assertEquals("Your account was deleted successfully. We are sorry to see you go!", ShadowToast.getTextOfLatestToast());
        assertEquals(SplashScreen.class.getName(), started(screen).getComponent().getClassName());
        assertFalse(read("users/" + ana.userId).exists());
        Apartment left = read("apartments/" + flat.apartmentId).getValue(Apartment.class);
        assertEquals(Collections.singletonList(ben.userId), left.userIds);
        assertEquals(ben.userId, left.responsibleUserId);
        assertNull(SharedPreferenceUtilities.getUID(screen));
        // The old email and password no longer sign in, which shows the sign-in account itself was
        // removed along with the record.
        Task<?> signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword(ana.email, Seed.PASSWORD);
        idle();
        assertFalse(signIn.isSuccessful());

        // The third user never joined the apartment, so this covers deleting an account that has
        // no apartment to leave.
        Seed.signIn(dan);
        screen = openSetting(R.id.userProfileSettingsDeleteAccountButton);
        screen.findViewById(R.id.deleteAccountButton).performClick();
        enterPassword(Seed.PASSWORD);
        assertEquals(SplashScreen.class.getName(), started(screen).getComponent().getClassName());
        assertFalse(read("users/" + dan.userId).exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void facebookUsersConfirmWithoutPassword() {
        User eve = facebookUser("Eve Moss");
        User ben = Seed.user("Ben Ode");
        Apartment shared = Seed.apartment("Shared Flat", 2, eve, ben);
        signInWithFacebook(eve);
        Activity screen = openSetting(R.id.userProfileSettingsLeaveApartmentButton);
        screen.findViewById(R.id.leaveApartmentButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(NoApartmentMainActivity.class.getName(), started(screen).getComponent().getClassName());
        assertEquals(ben.userId, read("apartments/" + shared.apartmentId + "/responsibleUserId").getValue(String.class));

        // Signing in again writes the preferences anew from the user's fields, after the second
        // apartment was seeded.
        Apartment own = Seed.apartment("Own Flat", 1, eve);
        signInWithFacebook(eve);
        screen = openSetting(R.id.userProfileSettingsDeleteApartmentButton);
        screen.findViewById(R.id.deleteApartmentButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(NoApartmentMainActivity.class.getName(), started(screen).getComponent().getClassName());
        assertFalse(read("apartments/" + own.apartmentId).exists());

        // The user now has no apartment, so deleting the account takes the branch with no
        // apartment left to leave.
        screen = openSetting(R.id.userProfileSettingsDeleteAccountButton);
        screen.findViewById(R.id.deleteAccountButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SplashScreen.class.getName(), started(screen).getComponent().getClassName());
        assertFalse(read("users/" + eve.userId).exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // ---- host and helpers ----

    /** A user who signed up with Facebook (see signInWithFacebook), with a registered record. */
    private static User facebookUser(String fullName) {
        // Signs in only to learn the uid Firebase gives this token, then signs out so the test
        // decides when the user is signed in.
        signInWithFacebook(fullName);
        User user = new User(null, fullName);
        user.userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        user.isFacebookSignedIn = true;
        // A registered user with no apartment, written to the database with Seed.save.
        user.step = Constants.STEP_REGISTERED;
        user.currentStatus = "noApartment";
        user.status = Constants.STATUS_OFFLINE;
        Seed.save(user);
        return user;
    }

    /** The Facebook login of that name is done: the SDK holds its token and Firebase took it. */
    private static void signInWithFacebook(String fullName) {
        // The token comes from the name, for example "Eve Moss" gives "token-Eve-Moss". Tests rely
        // on the same name reaching the same uid on a later sign-in.
        String token = "token-" + fullName.replace(' ', '-');
        // The token expires an hour (3600000 ms) after it is made, so it stays current for the
        // whole test. The "fb-" prefixed value fills the token's Facebook user id.
        AccessToken.setCurrentAccessToken(new AccessToken(token, FacebookSdk.getApplicationId(), "fb-" + token,
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), null, null));
        // The sign-in task is not kept; idle() runs before the uid is read by the caller.
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token));
        idle();
    }

    /** The Facebook user is signed in on this device, with the preferences the login screen stores. */
    private static void signInWithFacebook(User user) {
        signInWithFacebook(user.fullName);
        android.content.Context app = RuntimeEnvironment.getApplication();
        // These preferences mirror the user's record so the settings screens start with the same
        // uid, step, status, apartment and room.
        SharedPreferenceUtilities.setUID(user.userId, app);
        SharedPreferenceUtilities.setStep(user.step, app);
        SharedPreferenceUtilities.setCurrentStatus(user.currentStatus, app);
        SharedPreferenceUtilities.setApartmentId(user.apartmentId, app);
        SharedPreferenceUtilities.setRoomId(user.roomId, app);
        SharedPreferenceUtilities.setRoomName(user.roomName, app);
    }

    /** The row of a roommate list that shows the name. */
    private static View row(Activity activity, int listId, String name) {
        // Only the list's direct children are checked. The AssertionError makes a missing name
        // fail the test with that name.
        ViewGroup list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row.findViewById(R.id.listItemTransferApartmentOwnershipRoommateNameTextView)))) return row;
        }
        throw new AssertionError(name + " is not listed");
    }

    private static String text(View view) {
        // The view must be a TextView; any other view makes the cast throw.
        return ((TextView) view).getText().toString();
    }

    /** Types the password into the confirm dialog on screen and authenticates. */
    private static void enterPassword(String password) {
        // The latest dialog must be an AlertDialog holding a password field. The first EditText
        // found in its window gets the text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Searches depth first and checks the view itself before its children. Returns null when no
     * view of that type is found.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The phone's media store keeps the bytes written to its first image (Robolectric's media store
     * gives that image id 1, but on Java 17 fails closing the file it writes them to).
     */
    private static void mediaStoreKeepsFirstImage() {
        // The Uri of image id 1 in the external images table, which the note above says
        // Robolectric's media store gives the first image.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        // The same stream is handed out each time, so every write lands in it. Each read then
        // opens a copy of whatever was written up to that moment.
        shadowOf(resolver()).registerOutputStreamSupplier(uri, () -> kept);
        shadowOf(resolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(kept.toByteArray()));
    }

    private static Bitmap solid(int color) {
        // Every pixel of the 16 by 16 bitmap has the colour, so sampling any single pixel later is
        // representative.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 100 gives the best JPEG; PNG is lossless and does not use the quality value.
        bitmap.compress(format, 100, bytes);
        return bytes.toByteArray();
    }

    /** Of red, green and blue, the one a bitmap's middle pixel is nearest to (JPEG shifts it). */
    private static int nearest(Bitmap bitmap) {
        // For a 16 by 16 bitmap, the middle pixel is (8, 8). Red wins only when it is strictly
        // above both other channels; otherwise green is chosen if it beats blue, else blue. For
        // example, a JPEG-shifted blue of (3, 1, 250) gives BLUE.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int red = Color.red(pixel), green = Color.green(pixel), blue = Color.blue(pixel);
        if (red > green && red > blue) return Color.RED;
        return green > blue ? Color.GREEN : Color.BLUE;
    }

    private static void assertShows(int color, ImageView view) {
        // The image view must hold a BitmapDrawable; any other drawable type makes the cast fail.
        assertEquals(color, nearest(((BitmapDrawable) view.getDrawable()).getBitmap()));
    }

    /** The settings screen of the signed-in user, with the button clicked and its screen started. */
    private static Activity openSetting(int buttonId) {
        // idle() runs before the check, so the buttons shown match the loaded user and role, such
        // as the kick button seen only by the owner.
        ProfileSettingsActivity settings = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        idle();
        // Fails early when a setting is hidden for this user, instead of clicking a button the
        // user could not see.
        assertTrue(settings.findViewById(buttonId).isShown());
        settings.findViewById(buttonId).performClick();
        return StartApp.follow(settings);
    }

    /** Clicks a button of the dialog on screen. */
    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // idle() follows the click so the work the dialog starts has finished before the test
        // checks its results.
        idle();
    }

    private static byte[] stored(String path) throws Exception {
        // The download writes into a temp file. The assertion names the path, so a missing object
        // says which one.
        File file = File.createTempFile("stored", "jpg");
        Task<?> download = FirebaseStorage.getInstance().getReference().child(path).getFile(file);
        idle();
        assertTrue(path + " is stored", download.isSuccessful());
        return Files.readAllBytes(file.toPath());
    }
}
