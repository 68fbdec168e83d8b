/*
 * Robolectric tests that drive the browse, apartment details and join request screens through
 * their real activities and check what they show and what they write to the database. Each test
 * seeds users and apartments, writes the fields that other screens would write (listed, askToJoin,
 * storePhoto), opens screens with intents, taps views, then idles the main looper so database,
 * storage and map callbacks run. The three nested shadows answer Play services and geocoder calls
 * from static fields. phoneInBerlin resets those fields before every test, and individual tests
 * change them to reach other paths.
 */
package com.renreza.roomies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.activities.browseApartments.ApartmentDetailsActivity;
import com.renreza.roomies.activities.browseApartments.BrowseApartmentsActivity;
import com.renreza.roomies.activities.noApartmentBrowseApartments.NoApartmentApartmentDetailsActivity;
import com.renreza.roomies.activities.noApartmentBrowseApartments.NoApartmentBrowseApartmentsActivity;
import com.renreza.roomies.activities.userProfile.settings.JoinRequestDetailsActivity;
import com.renreza.roomies.activities.userProfile.settings.ViewJoinRequestsActivity;
import com.renreza.roomies.adapters.AdapterApartments;
import com.renreza.roomies.adapters.AdapterJoinRequests;
import com.renreza.roomies.adapters.noApartment.AdapterNoApartmentApartments;
import com.renreza.roomies.fragments.chat.ChatWithPersonFragment;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.ChatMessage;
import com.renreza.roomies.models.JoinRequest;
import com.renreza.roomies.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Browse apartments, an apartment's details and join requests. The phone's part:
 * location permission granted, Play services' last location in Berlin, the geocoder naming it and a
 * map that comes ready.
 */
@Config(shadows = {BrowseJoinTest.ShadowFusedLocationProviderClient.class, BrowseJoinTest.ShadowPhoneGeocoder.class,
        BrowseJoinTest.ShadowMapView.class},
        instrumentedPackages = {"com.google.android.gms.location", "com.google.android.gms.maps"})
public class BrowseJoinTest extends AppTest {
    // The property is JVM-wide, so it is set before each test and cleared after, and only this
    // class's tests get the real spinner selection behaviour.
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    // JUnit 4 runs the superclass's @Before first, so this sees a fresh process. It resets every
    // static field of the three shadows, so one test's changes don't leak into the next.
    // browseWithoutAPlace also calls it mid-test to undo a changed case.
    @Before
    public void phoneInBerlin() {
        // A phone's spinner reports a selection after its next layout, with its views in place.
        System.setProperty(REAL_SPINNER_SELECTION, "true");
        // browseWithoutAPlace later denies this permission, and the next call here grants it
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location("fused");
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        // getLastLocation wraps this in an already completed task, so the app's success listener
        // gets it without waiting on any clock.
        ShadowFusedLocationProviderClient.lastLocation = location;
        Address address = new Address(Locale.US);
        address.setCountryName("Germany");
        address.setLocality("Berlin");
        // The browse screen shows locality then country, "Berlin, Germany", as asserted in browse.
        ShadowPhoneGeocoder.addresses = Collections.singletonList(address);
        ShadowPhoneGeocoder.offline = false;
        // The marker list is static and accumulates across tests, so it must start empty.
        ShadowMapView.markers.clear();
        // With zero delay, onMapReady is posted to run on the next idle(), so a plain open()
        // already puts the marker on the map.
        ShadowMapView.delay = Duration.ZERO;
    }

    @After
    public void restoreSpinners() {
        // Removing the property, rather than setting it to false, leaves later test classes with
        // Robolectric's default spinner behaviour.
        System.clearProperty(REAL_SPINNER_SELECTION);
    }

    // Three apartments are listed and Carl's is not, so only listed apartments may appear. The
    // browse list checked at 230 holds Sunny and Dark, whose location key matches the phone's
    // Berlin address. Harbour's key is changed to Hamburg, so it appears only after the city
    // filter. The same walk runs from both main screens, for a user without an apartment and for
    // one with an apartment.
    @Test
    public void browseFromBothMainScreens() {
        listed(Seed.apartment("Sunny Flat", 2, Seed.user("Ana Lima")), 1);
        listed(Seed.apartment("Dark Flat", 2, Seed.user("Ben Roth")), 2);
        User carl = Seed.user("Carl Meyer");
        Seed.apartment("Unlisted Flat", 2, carl);
        Apartment harbour = Seed.apartment("Harbour Flat", 2, Seed.user("Eva Klein")); // in Hamburg
        // The key is country and city joined by an underscore. It is written after seeding so it
        // replaces whatever value the seeded apartment had there.
        FirebaseDatabase.getInstance().getReference("apartments").child(harbour.apartmentId).child("locationQuery").setValue("Germany_Hamburg");
        listed(harbour, 1);

        Seed.signIn(Seed.user("Dora Weiss"));
        browse(NoApartmentMainActivity.class, NoApartmentBrowseApartmentsActivity.class, NoApartmentApartmentDetailsActivity.class, harbour);
        Seed.signIn(carl);
        browse(MainActivity.class, BrowseApartmentsActivity.class, ApartmentDetailsActivity.class, harbour);
    }

    // One full pass of the browse flow: menu to the browse screen, the detected place, a text
    // search, the city filter, then a tap on a row that opens the given details screen.
    private void browse(Class<? extends Activity> mainScreen, Class<? extends Activity> browseScreen,
                        Class<? extends Activity> detailsScreen, Apartment harbour) {
        // setup() runs create, start and resume. The idle afterwards lets the database reads the
        // screen posted finish.
        Activity main = Robolectric.buildActivity(mainScreen).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_browse_apartments);
        Intent browseIntent = started(main);
        assertEquals(browseScreen.getName(), browseIntent.getComponent().getClassName());
        Activity browse = Robolectric.buildActivity(browseScreen, browseIntent).setup().get();
        idle();
        // Location, then geocoder, then this label, all from the values set in phoneInBerlin.
        assertEquals("Berlin, Germany", text(browse, R.id.browseApartmentsShowingResultsForValueTextView));
        Spinner countries = browse.findViewById(R.id.browseApartmentFiltersCountrySpinner);
        Spinner cities = browse.findViewById(R.id.browseApartmentFiltersCitySpinner);
        // The four values are joined into one string so a failure shows the counts and both
        // selections at once.
        assertEquals("4 Germany 5 Berlin", countries.getCount() + " " + countries.getSelectedItem() + " "
                + cities.getCount() + " " + cities.getSelectedItem());
        // names binds every adapter item, not only the rows laid out on screen.
        assertEquals("[Sunny Flat, Dark Flat]", names(browse).toString());

        Toolbar toolbar = browse.findViewById(R.id.browseApartmentsToolbar);
        // The search item is expanded first so its action view exists before the query is
        // submitted.
        toolbar.getMenu().performIdentifierAction(R.id.action_browse_apartments_search, 0);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_browse_apartments_search).getActionView()).setQuery("DARK", true);
        idle();
        // "DARK" matches "Dark Flat", so the search ignores case.
        assertEquals("[Dark Flat]", names(browse).toString());

        AppBarLayout filters = browse.findViewById(R.id.browseApartmentsAppBar);
        // A negative top means the app bar holding the filters is collapsed out of view. Opening
        // the filters brings it to 0.
        assertTrue(filters.getTop() < 0);
        toolbar.getMenu().performIdentifierAction(R.id.action_browse_apartments_filters, 0);
        idle();
        assertEquals(0, filters.getTop());
        // Index 1 of the city spinner is Hamburg, as the label at 248 confirms. The idle lets the
        // spinner report the selection after its next layout.
        cities.setSelection(1);
        idle();
        browse.findViewById(R.id.browseApartmentsApplyFiltersButton).performClick();
        idle();
        // Apply both collapses the filters again and reloads the list for the new place.
        assertTrue(filters.getTop() < 0);
        assertEquals("Hamburg, Germany", text(browse, R.id.browseApartmentsShowingResultsForValueTextView));
        assertEquals("[Harbour Flat]", names(browse).toString());

        ((RecyclerView) browse.findViewById(R.id.recyclerViewBrowseApartments)).getChildAt(0).performClick();
        Intent details = started(browse);
        assertEquals(detailsScreen.getName(), details.getComponent().getClassName());
        // The details screen is told which apartment to show only through this extra.
        assertEquals(harbour.apartmentId, details.getStringExtra("apartmentId"));
    }

    // For each browse screen, five ways of not getting a place run in turn: an address with a
    // country but no locality, no address, no last location, a geocoder that throws, and a denied
    // permission. Each must leave the place label empty.
    @Test
    public void browseWithoutAPlace() {
        Address countryside = new Address(Locale.US);
        countryside.setCountryName("Germany");
        for (Class<? extends Activity> screen : Arrays.asList(BrowseApartmentsActivity.class, NoApartmentBrowseApartmentsActivity.class)) {
            // Restores Berlin and the permission, which the previous screen's last case denied.
            phoneInBerlin();
            ShadowPhoneGeocoder.addresses = Collections.singletonList(countryside);
            browseWithoutAPlace(screen);
            ShadowPhoneGeocoder.addresses = Collections.emptyList();
            browseWithoutAPlace(screen);
            ShadowFusedLocationProviderClient.lastLocation = null;
            browseWithoutAPlace(screen);
            // lastLocation was set to null just before, so Berlin is restored before the geocoder
            // is taken offline.
            phoneInBerlin();
            ShadowPhoneGeocoder.offline = true;
            browseWithoutAPlace(screen);
            // browseWithoutAPlace resets toasts first, so only the offline case is shown to
            // produce this message.
            assertEquals("Something went wrong, please try again!", ShadowToast.getTextOfLatestToast());
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            browseWithoutAPlace(screen);
        }
    }

    /** Opens the browse screen without a detected place: the filters open, and Apply only closes them. */
    private static void browseWithoutAPlace(Class<? extends Activity> screen) {
        // Clears toasts from earlier screens so a check after this call only sees this screen's
        // toast.
        ShadowToast.reset();
        Activity browse = Robolectric.buildActivity(screen).setup().get();
        idle();
        ((Toolbar) browse.findViewById(R.id.browseApartmentsToolbar)).getMenu().performIdentifierAction(R.id.action_browse_apartments_filters, 0);
        idle();
        browse.findViewById(R.id.browseApartmentsApplyFiltersButton).performClick();
        idle();
        // The filters closed again even though no place was chosen.
        assertTrue(((AppBarLayout) browse.findViewById(R.id.browseApartmentsAppBar)).getTop() < 0);
        assertEquals("", text(browse, R.id.browseApartmentsShowingResultsForValueTextView));
    }

    // The first item of each list has a stored photo and the second has none: Sunny's picture, and
    // Ana's profile photo as the requester of request1. Each of the three adapters must not let
    // the first item's late photo overwrite the row after it is reused.
    @Test
    public void recycledRowsShowOnlyTheirOwnPhoto() throws Exception {
        User ana = Seed.user("Ana Lima");
        User ben = Seed.user("Ben Roth");
        Apartment sunny = Seed.apartment("Sunny Flat", 2, ana);
        Apartment dark = Seed.apartment("Dark Flat", 2, ben);
        // Widths 7 and 3 differ so photoWidth can tell which stored image ended up in a view.
        storePhoto("apartmentPhotos/" + sunny.apartmentId + "/apartmentPicture.jpg", 7);
        storePhoto("userPhotos/" + ana.userId + "/profilePicture.jpg", 3);
        // A plain activity is enough here. It only gives the adapters a context and a parent for
        // their rows.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<Apartment> apartments = new ArrayList<>(Arrays.asList(sunny, dark));
        ArrayList<JoinRequest> requests = new ArrayList<>(Arrays.asList(
                new JoinRequest("request1", ana.userId, ana.fullName, ben.userId, ben.fullName, dark.apartmentId, dark.apartmentName, "room2", "Room 2", new Date()),
                new JoinRequest("request2", ben.userId, ben.fullName, ana.userId, ana.fullName, sunny.apartmentId, sunny.apartmentName, "room2", "Room 2", new Date())));
        assertTrue(reusedRowKeepsItsIcon(new AdapterApartments(activity, apartments), activity, R.id.listItemApartmentImageView));
        assertTrue(reusedRowKeepsItsIcon(new AdapterNoApartmentApartments(activity, apartments), activity, R.id.listItemApartmentImageView));
        assertTrue(reusedRowKeepsItsIcon(new AdapterJoinRequests(activity, requests), activity, R.id.listItemJoinRequestsRoommateCircleImageView));
    }

    /**
     * Scrolling: one row shows the first item (which has a photo) and is reused for the second (which
     * has none) before the first photo arrives. Says whether the row keeps the icon it then shows.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean reusedRowKeepsItsIcon(RecyclerView.Adapter adapter, Activity activity, int imageId) {
        // viewType 0 is passed for every item, as the adapters are used with one view type.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), 0);
        ImageView image = row.itemView.findViewById(imageId);
        adapter.bindViewHolder(row, 0);
        // The second bind happens before any idle, so the photo load started for item 0 is still
        // pending.
        adapter.bindViewHolder(row, 1);
        Drawable icon = image.getDrawable();
        idle();
        // Compares by identity. If item 0's photo lands after the reuse, the drawable changes and
        // this returns false.
        return image.getDrawable() == icon;
    }

    // The map comes ready one second after the details screen has read the apartment. The marker
    // must still be added once the map is ready.
    @Test
    public void apartmentReadBeforeTheMapIsReady() {
        Apartment sunny = Seed.apartment("Sunny Flat", 2, Seed.user("Ana Lima"));
        Seed.signIn(Seed.user("Dora Weiss"));
        ShadowMapView.delay = Duration.ofSeconds(1);
        for (Class<? extends Activity> screen : Arrays.asList(ApartmentDetailsActivity.class, NoApartmentApartmentDetailsActivity.class)) {
            Activity details = open(screen, "apartmentId", sunny.apartmentId);
            assertEquals("Sunny Flat", text(details, R.id.apartmentDetailsApartmentTitleTextView));
            // Advances the main looper clock by the delay so the posted onMapReady runs.
            shadowOf(Looper.getMainLooper()).idleFor(ShadowMapView.delay);
            // remove, not get, so the second screen's check sees only its own marker in the shared
            // list.
            assertEquals("Main St 5", ShadowMapView.markers.remove(0).getTitle());
        }
    }

    @Test
    public void apartmentDetailsChatAndRequestToJoin() throws Exception {
        User ana = Seed.user("Ana Lima");
        // Two users and one free spot give the "2 Roommates" and "1" shown below.
        Apartment sunny = listed(Seed.apartment("Sunny Flat", 2, ana, Seed.user("Ben Roth")), 1);
        storePhoto("apartmentPhotos/" + sunny.apartmentId + "/apartmentPicture.jpg", 7);
        storePhoto("userPhotos/" + ana.userId + "/profilePicture.jpg", 3);
        User dora = Seed.user("Dora Weiss");
        Seed.signIn(dora);

        Activity details = open(NoApartmentApartmentDetailsActivity.class, "apartmentId", sunny.apartmentId);
        assertEquals("Sunny Flat", text(details, R.id.apartmentDetailsApartmentTitleTextView));
        assertEquals("Main St 5", text(details, R.id.apartmentDetailsApartmentAddressTextView));
        assertEquals("2 Roommates", text(details, R.id.apartmentDetailsNumberOfRoommatesTextView) + " "
                + text(details, R.id.apartmentDetailsNumberOfRoommatesLabelTextView));
        assertEquals("2", text(details, R.id.apartmentDetailsNumberOfRoomsTextView));
        assertEquals("1", text(details, R.id.apartmentDetailsFreeSpotsTextView));
        assertEquals("Ana Lima", text(details, R.id.apartmentDetailsResponsibleContactName));
        assertEquals(7, photoWidth(details, R.id.apartmentDetailsImageView));
        // Width 7 is the apartment photo and width 3 is the responsible contact's photo, both from
        // storePhoto above.
        assertEquals(3, photoWidth(details, R.id.apartmentDetailsResponsibleContactImage));
        assertEquals("Main St 5", ShadowMapView.markers.get(0).getTitle());
        assertEquals(52.52, ShadowMapView.markers.get(0).getPosition().latitude, 1e-9);

        // The contact button hides the details layout and shows a chat with the responsible
        // person.
        details.findViewById(R.id.apartmentDetailsContactResponsiblePersonImageButton).performClick();
        idle();
        assertEquals(View.GONE, details.findViewById(R.id.apartmentDetailsMainConstraintLayout).getVisibility());
        EditText message = details.findViewById(R.id.editTextChatMessageWithPersonMessageText);
        message.setText("Is the room still free?");
        // Sending on the Done action writes the message under chats/<responsible>/<sender>.
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Is the room still free?", first("chats/" + ana.userId + "/" + dora.userId, ChatMessage.class).message);
        // Back closes the chat and shows the details layout again, without leaving the activity.
        details.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, details.findViewById(R.id.apartmentDetailsMainConstraintLayout).getVisibility());

        details.findViewById(R.id.apartmentDetailsRequestToJoinApartment).performClick();
        idle();
        assertEquals("Are you sure you want to submit a join request to this apartment?", message(latestDialog()));
        // Confirming writes the request, shows the toast, starts the no-apartment main screen and
        // finishes the details screen.
        confirm();
        assertEquals("Successfully submitted a join request!", ShadowToast.getTextOfLatestToast());
        assertEquals(NoApartmentMainActivity.class.getName(), started(details).getComponent().getClassName());
        assertTrue(details.isFinishing());
        JoinRequest request = first("joinRequests/" + sunny.apartmentId, JoinRequest.class);
        // The stored request's fields are joined into one string so one assertion covers them all.
        // The room values are the ones written by listed.
        assertEquals(dora.userId + " Dora Weiss " + ana.userId + " Ana Lima Sunny Flat room2 Room 2",
                request.byUserId + " " + request.byUserName + " " + request.apartmentResponsibleUserId + " "
                        + request.apartmentResponsibleUserName + " " + request.joinRequestApartmentName + " "
                        + request.joinRequestRoomId + " " + request.joinRequestRoomName);

        // A fresh details screen for the same apartment checks the database and refuses a second
        // request.
        open(NoApartmentApartmentDetailsActivity.class, "apartmentId", sunny.apartmentId)
                .findViewById(R.id.apartmentDetailsRequestToJoinApartment).performClick();
        idle();
        assertEquals("You already sent a join request to this apartment!", message(latestDialog()));
    }

    // From the details screen the main browse list opens, a member of the apartment is refused, an
    // outsider's request is stored once, and a repeat is refused.
    @Test
    public void requestToJoinFromMainScreenRefusesMembersAndRepeats() {
        User ana = Seed.user("Ana Lima");
        Apartment sunny = listed(Seed.apartment("Sunny Flat", 2, ana), 1);
        User carl = Seed.user("Carl Meyer");
        Seed.apartment("Carl Home", 1, carl);

        Seed.signIn(ana);
        requestToJoin(sunny);
        assertEquals("You can't send a join request to an apartment you are already in!", message(latestDialog()));
        // No joinRequests node exists at all, so the refusal happened before any write.
        assertFalse(read("joinRequests").exists());

        Seed.signIn(carl);
        Activity details = requestToJoin(sunny);
        assertEquals("Sunny Flat Ana Lima", text(details, R.id.apartmentDetailsApartmentTitleTextView) + " "
                + text(details, R.id.apartmentDetailsResponsibleContactName));
        assertEquals("Are you sure you want to submit a join request to this apartment?", message(latestDialog()));
        confirm();
        assertEquals(MainActivity.class.getName(), started(details).getComponent().getClassName());
        assertEquals(carl.userId, first("joinRequests/" + sunny.apartmentId, JoinRequest.class).byUserId);

        details = requestToJoin(sunny);
        assertEquals("You already sent a join request to this apartment!", message(latestDialog()));
        // Still one child, so the repeat wrote nothing.
        assertEquals(1, read("joinRequests/" + sunny.apartmentId).getChildrenCount());
        details.findViewById(R.id.apartmentDetailsContactResponsiblePersonImageButton).performClick();
        idle();
        // The chat opened from this screen is addressed to the apartment's responsible person,
        // Ana.
        assertEquals(ana.userId, ((ChatWithPersonFragment) ((FragmentActivity) details).getSupportFragmentManager()
                .findFragmentById(R.id.frameLayoutApartmentDetailsActivityContainer)).toUserId);
    }

    /** Opens the apartment's details as the main screen's browse list does and taps Request to join. */
    private static Activity requestToJoin(Apartment apartment) {
        // Uses the details screen that the main screen's browse list opens.
        Activity details = open(ApartmentDetailsActivity.class, "apartmentId", apartment.apartmentId);
        details.findViewById(R.id.apartmentDetailsRequestToJoinApartment).performClick();
        idle();
        return details;
    }

    // The owner sees both requests, opens Eva's, chats, rejects it, then accepts Dora's for the
    // last free spot. The apartment then fills and comes off the list.
    @Test
    public void ownerRejectsOneRequestAndAcceptsTheLastSpot() throws Exception {
        User ana = Seed.user("Ana Lima");
        Apartment sunny = listed(Seed.apartment("Sunny Flat", 2, ana), 1);
        User dora = Seed.user("Dora Weiss");
        User eva = Seed.user("Eva Klein");
        eva.profileDescription = "Quiet student";
        eva.numberOfChoresCompleted = 4;
        // Saved again so the changed bio and chore count are what the request details screen
        // reads.
        Seed.save(eva);
        storePhoto("userPhotos/" + eva.userId + "/profilePicture.jpg", 6);
        // Dora asks first. Push keys sort by creation time, so her row comes before Eva's.
        askToJoin(dora, sunny, ana);
        String evaRequest = askToJoin(eva, sunny, ana);
        Seed.signIn(ana);

        // The controller is kept so pause().resume() can be used later to make the list show the
        // current requests.
        ActivityController<ViewJoinRequestsActivity> list = Robolectric.buildActivity(ViewJoinRequestsActivity.class).setup();
        idle();
        RecyclerView rows = list.get().findViewById(R.id.viewJoinRequestsJoinRequestsRecyclerView);
        assertEquals("[Dora Weiss Room 2, Eva Klein Room 2]", requests(rows));

        // Row 1 is Eva's, as the order checked at 445 shows.
        rows.getChildAt(1).findViewById(R.id.listItemJoinRequestsViewJoinRequestButton).performClick();
        Intent detailsIntent = started(list.get());
        assertEquals(evaRequest, detailsIntent.getStringExtra("joinRequestId"));
        Activity details = Robolectric.buildActivity(JoinRequestDetailsActivity.class, detailsIntent).setup().get();
        idle();
        assertEquals("Eva Klein", text(details, R.id.joinRequestDetailsByUserNameTextView));
        assertEquals("I wish to join Room 2, named: Room 2", text(details, R.id.joinRequestDetailsWhichRoomLabel));
        assertEquals("Quiet student", text(details, R.id.joinRequestDetailsUserBioTextView));
        assertEquals("4", text(details, R.id.joinRequestDetailsNumberOfChoresCompletedTextView));
        assertEquals(6, photoWidth(details, R.id.joinRequestDetailsByUserImage));

        details.findViewById(R.id.joinRequestDetailsChatWithPersonImageButton).performClick();
        idle();
        assertEquals(View.GONE, details.findViewById(R.id.joinRequestDetailsMainConstraintLayout).getVisibility());
        assertEquals(eva.userId, ((ChatWithPersonFragment) ((FragmentActivity) details).getSupportFragmentManager()
                .findFragmentById(R.id.frameLayoutJoinRequestDetailsActivityContainer)).toUserId);
        details.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, details.findViewById(R.id.joinRequestDetailsMainConstraintLayout).getVisibility());

        // Reject asks for confirmation, and confirm() taps Yes and idles.
        details.findViewById(R.id.joinRequestDetailsRejectButton).performClick();
        confirm();
        assertEquals("Join request successfully rejected!", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        assertFalse(read("joinRequests/" + sunny.apartmentId + "/" + evaRequest).exists());
        // rows is the same RecyclerView instance, now bound to the reloaded requests.
        list.pause().resume();
        idle();
        assertEquals("[Dora Weiss Room 2]", requests(rows));

        rows.getChildAt(0).findViewById(R.id.listItemJoinRequestsViewJoinRequestButton).performClick();
        details = Robolectric.buildActivity(JoinRequestDetailsActivity.class, started(list.get())).setup().get();
        idle();
        details.findViewById(R.id.joinRequestDetailsAcceptButton).performClick();
        confirm();
        assertEquals("Join request successfully accepted!", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        // Accepting moves Dora into the listed room: apartment, room, status and the apartment's
        // address.
        User joined = read("users/" + dora.userId).getValue(User.class);
        assertEquals(sunny.apartmentId + " room2 Room 2 inApartment Main St 5", joined.apartmentId + " " + joined.roomId
                + " " + joined.roomName + " " + joined.currentStatus + " " + joined.currentAddress);
        Apartment stored = read("apartments/" + sunny.apartmentId).getValue(Apartment.class);
        assertEquals(Arrays.asList(ana.userId, dora.userId), stored.userIds);
        // One free spot was left, so accepting takes it to 0, unlists the apartment and empties
        // the free room id.
        assertEquals(0, stored.freeSpots);
        assertFalse(stored.isListedForSublet);
        assertEquals("", stored.freeRoomId);
        assertFalse(read("joinRequests/" + sunny.apartmentId).exists());
        list.pause().resume();
        idle();
        // With no requests left the list shows its empty-state text.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.viewJoinRequestsNoJoinRequestsYetTextView).getVisibility());
    }

    // With two free spots, accepting one leaves the apartment listed with one spot and the same
    // free room.
    @Test
    public void acceptingWithSpotsLeftKeepsTheListing() {
        User ana = Seed.user("Ana Lima");
        Apartment sunny = listed(Seed.apartment("Sunny Flat", 2, ana), 2);
        String request = askToJoin(Seed.user("Dora Weiss"), sunny, ana);
        Seed.signIn(ana);

        open(JoinRequestDetailsActivity.class, "joinRequestId", request).findViewById(R.id.joinRequestDetailsAcceptButton).performClick();
        confirm();
        Apartment stored = read("apartments/" + sunny.apartmentId).getValue(Apartment.class);
        assertEquals(1, stored.freeSpots);
        assertTrue(stored.isListedForSublet);
        assertEquals("room2 Room 2", stored.freeRoomId + " " + stored.freeRoomName);

        // Opened again, e.g. from a list shown before the accept: the request is gone.
        Activity again = open(JoinRequestDetailsActivity.class, "joinRequestId", request);
        // The accepted request was removed, so opening it again shows this toast and closes the
        // screen.
        assertEquals("This join request no longer exists!", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
    }

    /** The join request that the details screen writes when the user asks to join the listed room. */
    private static String askToJoin(User user, Apartment apartment, User owner) {
        // The request is stored under the apartment, keyed by a new push key that is also kept
        // inside the record.
        DatabaseReference requests = FirebaseDatabase.getInstance().getReference("joinRequests").child(apartment.apartmentId);
        String id = requests.push().getKey();
        // The room id and name match the ones listed writes, so the request points at the listed
        // room.
        requests.child(id).setValue(new JoinRequest(id, user.userId, user.fullName, owner.userId, owner.fullName,
                apartment.apartmentId, apartment.apartmentName, "room2", "Room 2", new Date()));
        // The idle lets the write land before a screen reads it.
        idle();
        return id;
    }

    // Opens a screen whose intent carries one string extra, then idles until its reads have
    // finished.
    private static Activity open(Class<? extends Activity> screen, String extra, String id) {
        Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra(extra, id)).setup().get();
        idle();
        return activity;
    }

    /** An image of the given width, stored where the app's screens read photos. */
    private static void storePhoto(String path, int width) throws Exception {
        // A new temp file is made for each call, so several photos can be stored in one test.
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is width by 5 pixels. For PNG the quality argument is ignored.
            Bitmap.createBitmap(width, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The upload is asynchronous, and the idle lets it finish before any screen tries to load
        // the photo.
        FirebaseStorage.getInstance().getReference().child(path).putFile(Uri.fromFile(file));
        idle();
    }

    private static int photoWidth(Activity activity, int id) {
        // Reads the width of the bitmap actually shown, which tells apart the widths given to
        // storePhoto.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    private static <T> T first(String path, Class<T> type) {
        // Children come in key order, so with push keys this is the oldest one. The path must have
        // at least one child.
        return read(path).getChildren().iterator().next().getValue(type);
    }

    private static AlertDialog latestDialog() {
        // The app's dialogs are appcompat AlertDialogs, so the latest dialog is cast to that type.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the view that shows an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps Yes on the confirm dialog. */
    private static void confirm() {
        // The idle after the tap lets the button's database writes, toasts and started activities
        // complete before the caller checks them.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Writes the fields the sublet screen writes when the owner lists the apartment's second room. */
    private static Apartment listed(Apartment apartment, int freeSpots) {
        // Each field is a separate write under the apartment. The return value lets a call wrap
        // Seed.apartment inline.
        DatabaseReference listing = FirebaseDatabase.getInstance().getReference("apartments").child(apartment.apartmentId);
        listing.child("isListedForSublet").setValue(true);
        listing.child("freeSpots").setValue(freeSpots);
        listing.child("freeRoomId").setValue("room2");
        listing.child("freeRoomName").setValue("Room 2");
        idle();
        return apartment;
    }

    /** The apartment names in the rows of the browse list, as the list's adapter binds them. */
    private static List<String> names(Activity activity) {
        // Each name is read from a freshly bound row, so the list reflects the adapter's data
        // rather than what is on screen.
        return rows(activity.findViewById(R.id.recyclerViewBrowseApartments), R.id.listItemApartmentNameTextView);
    }

    /** Each join request row: the requester's name and the room. */
    private static String requests(RecyclerView list) {
        // Both texts of a row are joined by a space, e.g. "Dora Weiss Room 2".
        return rows(list, R.id.listItemJoinRequestsByUserNameTextView, R.id.listItemJoinRequestsRoomNameTextView).toString();
    }

    /** The text of the given view in each row of the list (all rows, as scrolling would show them). */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list, int... textIds) {
        // Binding every index through the adapter covers items a short screen would only show
        // after scrolling.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created for each item, so no row's old text or image carries over to
            // the next one.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            StringBuilder texts = new StringBuilder();
            // A space is added before each text except the first, so one id gives just that text.
            for (int id : textIds) texts.append(texts.length() > 0 ? " " : "").append(((TextView) row.itemView.findViewById(id)).getText());
            rows.add(texts.toString());
        }
        return rows;
    }

    /** The host's Play services location: the last known location of the phone. */
    @Implements(FusedLocationProviderClient.class)
    public static class ShadowFusedLocationProviderClient {
        /**
         * When this is null the task still succeeds with a null result, which is the no-location
         * case in browseWithoutAPlace.
         */
        static Location lastLocation;

        @Implementation
        protected Task<Location> getLastLocation() {
            return Tasks.forResult(lastLocation);
        }
    }

    /**
     * The phone's geocoder, which names the place of the location. (Robolectric's ShadowGeocoder
     * keeps its results per instance, and the app makes its own Geocoder in the location callback.)
     */
    @Implements(Geocoder.class)
    public static class ShadowPhoneGeocoder {
        /**
         * The same list is returned for any coordinates and maxResults, so the tests choose the
         * place only through this field.
         */
        static List<Address> addresses;
        /** The geocoder's service can't be reached, e.g. without network. */
        static boolean offline;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            // The IOException goes to the app's location callback. The offline case expects its
            // error toast.
            if (offline) throw new IOException("Service not Available");
            return addresses;
        }
    }

    /** The host's Play services map: the map comes ready (after the delay) and keeps the markers put on it. */
    @Implements(MapView.class)
    public static class ShadowMapView extends ShadowViewGroup {
        /**
         * Shared by every map in the process. Tests read it after the map is ready, and
         * phoneInBerlin clears it.
         */
        static final List<MarkerOptions> markers = new ArrayList<>();
        /**
         * How long after getMapAsync the ready callback runs, measured on the main looper's clock.
         */
        static Duration delay;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            // Play services' maps initializer hands the camera factory its delegate (zza).
            CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) mapPart(ICameraUpdateFactoryDelegate.class));
            GoogleMap map = new GoogleMap((IGoogleMapDelegate) mapPart(IGoogleMapDelegate.class));
            // The callback is posted and not called directly, so the map comes ready only when the
            // test idles or advances the clock.
            new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onMapReady(map), delay.toMillis());
        }

        /** A part of the map service: records markers, answers each call with a plain value. */
        private static Object mapPart(Class<?> type) {
            // Each delegate method records addMarker's options, then builds its result from the
            // return type. Interface results get another such proxy, so calls chained through
            // returned delegates also work. Booleans get false, non-void primitives get 0, and
            // void and object results get null.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getName().equals("addMarker")) markers.add((MarkerOptions) args[0]);
                Class<?> result = method.getReturnType();
                if (result == IObjectWrapper.class) return ObjectWrapper.wrap(args);
                if (result.isInterface()) return mapPart(result);
                if (result == boolean.class) return false;
                return result.isPrimitive() && result != void.class ? 0 : null;
            });
        }
    }
}
