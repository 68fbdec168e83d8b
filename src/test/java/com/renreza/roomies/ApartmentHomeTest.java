/*
 * Robolectric tests that drive the apartment screens through their views against a database and
 * file store seeded per test, then check both what is shown and what was written. Each test seeds
 * users and an apartment with Seed, signs one user in, opens a screen with open, and acts through
 * click, type and answer, each of which idles afterwards so database callbacks have run before the
 * asserts. Screens that start other screens are followed by passing the intent from started(...)
 * to the next open, so one flow can span several activities. Map-dependent steps need
 * mapsInitialized before the map dialog opens, plus pinOnMap, which sets the form's private fields
 * by reflection.
 */
package com.renreza.roomies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.activities.browseApartments.BrowseApartmentsActivity;
import com.renreza.roomies.activities.details.ComplaintDetails;
import com.renreza.roomies.activities.details.NoteDetails;
import com.renreza.roomies.activities.onboarding.CreateNewApartment;
import com.renreza.roomies.activities.onboarding.ProceedChoiceNewAccount;
import com.renreza.roomies.activities.userProfile.ProfileSettingsActivity;
import com.renreza.roomies.activities.userProfile.UserProfileActivity;
import com.renreza.roomies.activities.userProfile.settings.NoApartmentCreateNewApartmentActivity;
import com.renreza.roomies.fragments.chat.ChatFragment;
import com.renreza.roomies.fragments.home.ChoresFragment;
import com.renreza.roomies.fragments.home.ComplaintsAllFragment;
import com.renreza.roomies.fragments.home.ExpensesFragment;
import com.renreza.roomies.fragments.home.HomeFragment;
import com.renreza.roomies.fragments.home.NotesAllFragment;
import com.renreza.roomies.fragments.home.RoomFragment;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.models.Chore;
import com.renreza.roomies.models.Complaint;
import com.renreza.roomies.models.Expense;
import com.renreza.roomies.models.Room;
import com.renreza.roomies.models.RoomNote;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Creating an apartment, the main screen, home, complaints and my room. No map
 * renders here (no Play services app), so the tests play its part: the maps library is initialised
 * as Play services would, and a pin is set where the map callback would set it.
 */
public class ApartmentHomeTest extends AppTest {

    /**
     * Reads the snapshot at the path and converts every child with getValue(type), keeping the
     * snapshot's child order; a path with no data yields an empty list, so callers asserting on
     * get(0) fail with an index error rather than a null.
     */
    private static <T> List<T> children(String path, Class<T> type) {
        List<T> values = new ArrayList<>();
        for (DataSnapshot child : read(path).getChildren()) values.add(child.getValue(type));
        return values;
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both return false, which is how the error
     * labels are checked.
     */
    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Casts to EditText, so passing any other view throws ClassCastException; setText still
     * notifies the field's text watchers.
     */
    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    /**
     * Compares activities by fully qualified class name; an intent without an explicit component
     * returns null here and the call throws.
     */
    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The button showing this text. */
    private static View button(Activity activity, String text) {
        // findViewsWithText matches any view whose text contains the given text, ignoring case,
        // and the first match in traversal order is returned; no match throws
        // IndexOutOfBoundsException.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Starts the screen as the intent asks (null: as the launcher would) and runs its loads. */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the whole start-up lifecycle through resume and makes the window visible
        // before idle() drains what the screen queued.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Idling after the click lets listeners that write or read data answer before the test
     * asserts; an id missing from the layout gives a NullPointerException.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Looks the id up in the dialog's own window, since bottom sheets and map dialogs are not part
     * of the activity's view tree.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Presses a button of the dialog shown last. */
    private static void answer(int which) {
        // The app uses both the AndroidX and the framework AlertDialog, which are unrelated
        // classes, so the cast is chosen by instanceof; which is a DialogInterface button constant
        // such as BUTTON_POSITIVE, and any other dialog type throws ClassCastException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** The texts of a list's rows, laid out as on a tall screen. */
    private static List<String> rows(RecyclerView list, int textId) {
        // A fixed 1080 by 4000 pixel layout makes the RecyclerView bind its rows now; only rows
        // that fit are read, so texts come back in adapter order top to bottom and a list taller
        // than 4000 pixels would be cut short.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Play services' part on a phone: MapsInitializer hands the maps library its icon factory. */
    private static void mapsInitialized() throws Exception {
        // Every public BitmapDescriptorFactory method taking one interface parameter is called
        // statically with a dynamic proxy of that interface. The proxy answers each call with an
        // ObjectWrapper around its first argument, or around the method name when there are none,
        // so icon creation in the map code gets a non-null descriptor.
        for (Method method : BitmapDescriptorFactory.class.getMethods()) {
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isInterface()) {
                Class<?> factory = method.getParameterTypes()[0];
                method.invoke(null, Proxy.newProxyInstance(factory.getClassLoader(), new Class<?>[]{factory},
                        (proxy, make, args) -> ObjectWrapper.wrap(args == null ? make.getName() : args[0])));
            }
        }
    }

    /** The map callback's part after a tap: the pin, the geocoded city, country and zip, the address. */
    private static void pinOnMap(Activity form, String address, String city, String country, LatLng position) throws Exception {
        // Marker is built through its first public constructor, whose single parameter is a
        // delegate interface; the proxy delegate returns the given position for getPosition and
        // null for every other call. The form's private fields cur, cityName, countryName and
        // cityZipCode are then set as the geocoding would, with the zip fixed at "10000" whatever
        // address is passed.
        Class<?> delegate = Marker.class.getConstructors()[0].getParameterTypes()[0];
        Object pin = Proxy.newProxyInstance(delegate.getClassLoader(), new Class<?>[]{delegate},
                (proxy, method, args) -> method.getName().equals("getPosition") ? position : null);
        set(form, "cur", Marker.class.getConstructors()[0].newInstance(pin));
        set(form, "cityName", city);
        set(form, "countryName", country);
        set(form, "cityZipCode", "10000");
        // The address is typed last so the location field holds it when the form is submitted; the
        // tests expect the form to keep this text after the map dialog closes.
        type(form.findViewById(R.id.editTextApartmentLocationCreateNewApartment), address);
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException; setAccessible lets private fields be written.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** A tap on the location field's icon; the map dialog it opens. */
    private static Dialog openMap(Activity form) {
        // A single ACTION_DOWN at x one pixel left of the field's right edge and y 5 lands on the
        // end icon; the test expects the dialog to be shown after this down event alone.
        EditText location = form.findViewById(R.id.editTextApartmentLocationCreateNewApartment);
        location.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, location.getRight() - 1, 5, 0));
        idle();
        // The map dialog is taken as the latest dialog, so nothing else may open a dialog between
        // the touch and this line.
        Dialog map = ShadowDialog.getLatestDialog();
        assertTrue(map.isShowing());
        assertTrue(map.findViewById(R.id.mapView) instanceof MapView);
        return map;
    }

    /**
     * The five error labels of the create-apartment form; a blank submit must show all of them in
     * both create flows.
     */
    private static final int[] FORM_ERRORS = {R.id.textViewApartmentNameErrorMessageCreateNewApartment,
            R.id.textViewApartmentLocationErrorMessageCreateNewApartment, R.id.textViewNumberOfRoomsErrorMessageCreateNewApartment,
            R.id.textViewYourRoomErrorMessageCreateNewApartment, R.id.textViewRoomNameErrorMessageCreateNewApartment};

    /**
     * Onboarding flow: a user at the proceed-choice step picks "create", fills the form, pins the
     * map and ends on the main screen with the apartment, its rooms and the user record written.
     */
    @Test
    public void createApartmentWhenOnboarding() throws Exception {
        // Must run before openMap so the map dialog can create its icons without Play services.
        mapsInitialized();
        User ana = Seed.user("Ana Lima");
        ana.step = Constants.STEP_PROCEED_CHOICE;
        Seed.save(ana);
        Seed.signIn(ana);
        ProceedChoiceNewAccount choice = open(ProceedChoiceNewAccount.class, null);
        click(choice, R.id.cardViewCreateNewApartment);
        // proceed is called directly with the button view, as its click handler would receive it;
        // started(choice) then reads the intent it launched.
        choice.proceed(choice.findViewById(R.id.buttonProceedChoice));
        CreateNewApartment form = open(CreateNewApartment.class, started(choice));
        // The button label here is "Create apartment", while the settings form uses "Create
        // Apartment"; button() matches either because the text search ignores case.
        View create = button(form, "Create apartment");

        // A blank submit shows every error label and writes nothing.
        create.performClick();
        for (int error : FORM_ERRORS) assertTrue(shown(form.findViewById(error)));

        // Room 5 no longer fits in 3 rooms, and room 4 cannot be picked then.
        click(form, R.id.cardViewFiveRoomsCreateNewApartment);
        click(form, R.id.cardViewFiveYourRoomCreateNewApartment);
        click(form, R.id.cardViewThreeRoomsCreateNewApartment);
        click(form, R.id.cardViewFourYourRoomCreateNewApartment);
        create.performClick();
        // With three rooms chosen only the your-room error stays: the earlier room 5 pick is no
        // longer valid and room 4 could not replace it, while the room-count error clears.
        assertTrue(shown(form.findViewById(R.id.textViewYourRoomErrorMessageCreateNewApartment)));
        assertFalse(shown(form.findViewById(R.id.textViewNumberOfRoomsErrorMessageCreateNewApartment)));

        // Everything filled and a location typed, but no pin on the map: refused.
        click(form, R.id.cardViewTwoYourRoomCreateNewApartment);
        // The name is typed in lower case; the saved apartment name is "Blue flat", so the first
        // letter is upper-cased, while the room name "Corner room" is stored as typed.
        type(form.findViewById(R.id.editTextApartmentNameCreateNewApartment), "blue flat");
        type(form.findViewById(R.id.editTextRoomNameCreateNewApartment), "Corner room");
        type(form.findViewById(R.id.editTextApartmentLocationCreateNewApartment), "Main St 5");
        create.performClick();
        // Idling after the refused submit proves no write was merely pending when "apartments" is
        // checked.
        idle();
        assertTrue(shown(form.findViewById(R.id.textViewApartmentLocationErrorMessageCreateNewApartment)));
        assertFalse(read("apartments").exists());

        Dialog map = openMap(form);
        pinOnMap(form, "Main St 5, 10115 Berlin, Germany", "Berlin", "Germany", new LatLng(52.52, 13.40));
        // The select button must dismiss the dialog, and with a pin set the next submit succeeds.
        click(map, R.id.buttonSelectMapPosition);
        assertFalse(map.isShowing());
        create.performClick();
        Intent next = started(form);

        // Success starts MainActivity and finishes the form so back cannot return to it.
        assertEquals(MainActivity.class.getName(), className(next));
        assertTrue(form.isFinishing());
        // The apartment id is read from shared preferences, so the form must have stored it there
        // before finishing.
        String id = SharedPreferenceUtilities.getApartmentId(form);
        Apartment apartment = read("apartments/" + id).getValue(Apartment.class);
        // Expected record: locationQuery joins country and city as "Germany_Berlin", latitude
        // 52.52 comes from the pin, three rooms, and the creator is both the responsible user and
        // the only member.
        assertEquals(Arrays.asList("Blue flat", "Germany_Berlin", 52.52, 3, ana.userId, Arrays.asList(ana.userId)), Arrays.asList(apartment.apartmentName,
                apartment.locationQuery, apartment.latitude, apartment.numberOfRooms, apartment.responsibleUserId, apartment.userIds));
        // Rooms are read in key order room1, room2, room3; only the picked room 2 takes the typed
        // name, and the others get "Unnamed Room".
        assertEquals(Arrays.asList("Unnamed Room", "Corner room", "Unnamed Room"),
                Arrays.asList(children("rooms/" + id, Room.class).stream().map(room -> room.roomName).toArray()));
        User saved = read("users/" + ana.userId).getValue(User.class);
        // The user record moves to inApartment with room2 and the registered step; the
        // previous-apartments counter ends at 1, and the settings test shows it rises by one per
        // creation.
        assertEquals(Arrays.asList("inApartment", id, "room2", "Corner room", Constants.STEP_REGISTERED, 1),
                Arrays.asList(saved.currentStatus, saved.apartmentId, saved.roomId, saved.roomName, saved.step, saved.numberOfPreviousApartments));
        assertTrue(read("users/" + ana.userId + "/previousApartments/" + id).exists());
        assertEquals("inApartment", SharedPreferenceUtilities.getCurrentStatus(form));
        // Opening main with the form's own intent checks that home shows the capitalised name.
        MainActivity main = open(MainActivity.class, next);
        assertEquals("Blue flat", text(main, R.id.textViewFragmentHomeApartmentName));
    }

    /**
     * Settings flow for a user already counted once in previous apartments; this form asks for
     * confirmation on every create click, so each submit is followed by a positive answer, even
     * the blank one that only shows errors.
     */
    @Test
    public void createApartmentFromSettings() throws Exception {
        mapsInitialized();
        User ana = Seed.user("Ana Lima");
        ana.numberOfPreviousApartments = 1;
        Seed.save(ana);
        Seed.signIn(ana);
        ProfileSettingsActivity settings = open(ProfileSettingsActivity.class, null);
        click(settings, R.id.userProfileSettingsCreateApartmentButton);
        NoApartmentCreateNewApartmentActivity form = open(NoApartmentCreateNewApartmentActivity.class, started(settings));
        View create = button(form, "Create Apartment");

        create.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        for (int error : FORM_ERRORS) assertTrue(shown(form.findViewById(error)));

        // One room: room 1 is yours without a pick.
        click(form, R.id.cardViewOneRoomCreateNewApartment);
        // With one room chosen no your-room card is clicked, and the typed room name goes to
        // room1.
        type(form.findViewById(R.id.editTextApartmentNameCreateNewApartment), "Loft");
        type(form.findViewById(R.id.editTextRoomNameCreateNewApartment), "Attic");
        Dialog map = openMap(form);
        pinOnMap(form, "Elm Rd 2, 80331 Munich, Germany", "Munich", "Germany", new LatLng(48.14, 11.58));
        // The map is closed with its back button, not select; the create still succeeds, so the
        // pin set on the form is kept either way.
        click(map, R.id.buttonBackDialogMapView);
        create.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(MainActivity.class.getName(), className(started(form)));
        String id = SharedPreferenceUtilities.getApartmentId(form);
        assertEquals("Loft", read("apartments/" + id).getValue(Apartment.class).apartmentName);
        // room1 carries the typed name because a one-room apartment gives the user its only room.
        assertEquals("Attic", read("rooms/" + id + "/room1").getValue(Room.class).roomName);
        User saved = read("users/" + ana.userId).getValue(User.class);
        assertEquals("room1", saved.roomId);
        // The counter goes from the seeded 1 to 2.
        assertEquals(2, saved.numberOfPreviousApartments);
    }

    /**
     * Opens the main screen as the launcher would, with no intent extras.
     */
    private static MainActivity main() {
        return open(MainActivity.class, null);
    }

    /**
     * Whichever fragment currently occupies the main container; each tab or view-all switch
     * replaces it.
     */
    private static Fragment shownFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainActivityContainer);
    }

    /**
     * Titles come from the support action bar; each fragment switch is expected to set it.
     */
    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    /**
     * A down and up pair goes through the activity's key dispatch like a hardware back key; the
     * idle lets the resulting fragment transaction finish.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * setSelectedItemId fires the navigation listener as a tap would, so the fragment switch runs;
     * the field is read directly on the activity.
     */
    private static void tab(MainActivity main, int item) {
        main.bottomNavigationMainActivity.setSelectedItemId(item);
        idle();
    }

    /**
     * Covers the gate to the no-apartment screen, tab switching with titles, back handling and the
     * two menu entries.
     */
    @Test
    public void mainScreenGateAndNavigation() {
        User ana = Seed.user("Ana Lima");
        Seed.signIn(ana);
        MainActivity gate = open(MainActivity.class, null);
        // A signed-in user with no apartment is sent on to NoApartmentMainActivity and the main
        // screen finishes itself.
        assertEquals(NoApartmentMainActivity.class.getName(), className(started(gate)));
        assertTrue(gate.isFinishing());

        User ben = Seed.user("Ben Stone");
        Seed.apartment("Flat", 2, ana, ben);
        Seed.signIn(ana);
        MainActivity main = main();
        assertTrue(shownFragment(main) instanceof HomeFragment);
        assertEquals("Home", title(main));
        // Each row gives a tab id, the fragment class it must show and the action bar title; home
        // comes last, so the loop leaves home selected.
        Object[][] tabs = {{R.id.navigation_room, RoomFragment.class, "My Room"}, {R.id.navigation_chat, ChatFragment.class, "Chat"},
                {R.id.navigation_chores, ChoresFragment.class, "Chores"}, {R.id.navigation_expenses, ExpensesFragment.class, "Expenses"},
                {R.id.navigation_home, HomeFragment.class, "Home"}};
        for (Object[] item : tabs) {
            tab(main, (Integer) item[0]);
            assertEquals(item[1], shownFragment(main).getClass());
            assertEquals(item[2], title(main));
        }

        // Back: from a tab to home, from a conversation to chat, from home the app goes to the background.
        tab(main, R.id.navigation_chores);
        back(main);
        assertTrue(shownFragment(main) instanceof HomeFragment);
        assertEquals("Home", title(main));
        assertEquals(R.id.navigation_home, main.bottomNavigationMainActivity.getSelectedItemId());
        // Opening a conversation with ben hides the bottom navigation (GONE); back then returns to
        // the chat tab and shows it again.
        main.startMessagingUser(ben.userId);
        idle();
        assertEquals(View.GONE, main.bottomNavigationMainActivity.getVisibility());
        back(main);
        assertTrue(shownFragment(main) instanceof ChatFragment);
        assertEquals("Chat", title(main));
        assertTrue(shown(main.bottomNavigationMainActivity));
        tab(main, R.id.navigation_home);
        back(main);
        assertFalse(main.isFinishing());
        assertTrue(shownFragment(main) instanceof HomeFragment);

        // clickMenuItem passes the item through the activity's options-item handling, and
        // started(main) returns the intent each item launched.
        shadowOf(main).clickMenuItem(R.id.action_profile);
        assertEquals(UserProfileActivity.class.getName(), className(started(main)));
        shadowOf(main).clickMenuItem(R.id.action_browse_apartments);
        assertEquals(BrowseApartmentsActivity.class.getName(), className(started(main)));
    }

    /**
     * Edge cases of main-screen start-up: back and backgrounding while the user record is still
     * loading, and a user record that no longer exists.
     */
    @Test
    public void mainScreenBeforeTheUserReadAndWithoutARecord() {
        User ana = Seed.user("Ana Lima"), ben = Seed.user("Ben Stone");
        Seed.apartment("Flat", 2, ana, ben);
        Seed.signIn(ana);

        // Back before the user read has answered (the controller's setup would let it answer)
        // acts as on home; home then loads.
        MainActivity early = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().get();
        back(early);
        assertFalse(early.isFinishing());
        assertTrue(shownFragment(early) instanceof HomeFragment);

        // Sent to the background before the read answers: home is there on return.
        ActivityController<MainActivity> hidden = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        // State is saved with an empty bundle before stop, and the idle after stop lets the
        // pending read answer while the screen is in the background.
        hidden.pause().saveInstanceState(new Bundle()).stop();
        idle();
        hidden.restart().resume();
        idle();
        assertTrue(shownFragment(hidden.get()) instanceof HomeFragment);
        assertEquals("Home", title(hidden.get()));

        // The account was deleted on another phone: a message instead of a crash.
        at("users/" + ana.userId).removeValue();
        main();
        assertEquals("Something went wrong, please try again!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Direct database access for seeding and changing data outside the UI.
     */
    private static DatabaseReference at(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /**
     * push() on "complaints" only creates a unique key; the record is written under
     * complaints/<apartmentId>/<key>, and time is epoch milliseconds, used by the tests to fix the
     * order.
     */
    private static void complaint(Apartment apartment, String name, User by, User against, long time) {
        String id = at("complaints").push().getKey();
        at("complaints/" + apartment.apartmentId + "/" + id)
                .setValue(new Complaint(id, name, "Too loud", by.userId, by.fullName, against.userId, against.fullName, new Date(time)));
    }

    /**
     * Home shows the apartment name, roommates, the latest complaints and counts; the apartment
     * can be renamed from ana's home, while for ben the edit button is gone.
     */
    @Test
    public void homeShowsTheApartmentAndOnlyItsOwnerRenamesIt() {
        User ana = Seed.user("Ana Lima"), ben = Seed.user("Ben Stone"), cleo = Seed.user("Cleo Park");
        Apartment flat = Seed.apartment("Flat", 3, ana, ben, cleo);
        // Times 4000, 1000, 3000 and 2000 ms make Dishes the oldest and Music the newest.
        complaint(flat, "Music", ben, ana, 4000);
        complaint(flat, "Dishes", ana, ben, 1000);
        complaint(flat, "Shoes", cleo, ben, 3000);
        complaint(flat, "Towels", ben, cleo, 2000);
        // Two chores and one expense give the counts "2" and "1" checked below.
        for (String id : new String[]{"c1", "c2"}) {
            at("chores/" + flat.apartmentId + "/" + id).setValue(new Chore(id, "Trash", ana.userId, ana.fullName, ben.userId, ben.fullName, new Date(), new Date(), false));
        }
        at("expenses/" + flat.apartmentId + "/e1").setValue(new Expense("e1", "Rent", "500", ana.userId, ana.fullName, new Date(), new Date()));
        Seed.signIn(ana);
        MainActivity main = main();

        assertEquals("Flat", text(main, R.id.textViewFragmentHomeApartmentName));
        List<String> roommates = rows(main.findViewById(R.id.recyclerViewFragmentHomeRoommates), R.id.textViewListItemRoommatesName);
        // Roommate order is not checked, so names are sorted; ana, who is signed in, is absent
        // from her own list.
        roommates.sort(null);
        assertEquals(Arrays.asList("Ben Stone", "Cleo Park"), roommates);
        // Home lists three of the four complaints, oldest first by time: Towels 2000, Shoes 3000,
        // Music 4000, with Dishes 1000 left out, while the counter still shows all 4.
        assertEquals(Arrays.asList("Towels", "Shoes", "Music"), rows(main.findViewById(R.id.recyclerViewFragmentHomeComplaints), R.id.textViewListItemComplaintName));
        assertEquals("4", text(main, R.id.textViewFragmentHomeNumberOfComplaints));
        assertEquals("2", text(main, R.id.textViewFragmentHomeNumberOfChores));
        assertEquals("1", text(main, R.id.textViewFragmentHomeNumberOfExpenses));

        click(main, R.id.buttonFragmentHomeEditApartmentName);
        Dialog sheet = ShadowDialog.getLatestDialog();
        View save = sheet.findViewById(R.id.bottomSheetDialogChangeApartmentNameSaveButton);
        // Saving an empty name keeps the sheet open and writes nothing.
        save.performClick();
        idle();
        assertTrue(sheet.isShowing());
        type(sheet.findViewById(R.id.bottomSheetDialogChangeApartmentNameEditText), "Sunny flat");
        save.performClick();
        idle();
        assertFalse(sheet.isShowing());
        // A valid save closes the sheet, writes only the apartmentName child, refreshes the header
        // and shows a snackbar.
        assertEquals("Sunny flat", read("apartments/" + flat.apartmentId + "/apartmentName").getValue(String.class));
        assertEquals("Sunny flat", text(main, R.id.textViewFragmentHomeApartmentName));
        assertEquals("Apartment name successfully changed!", snackbar(main));

        Seed.signIn(ben);
        // ben's home must read the renamed apartment from the database.
        MainActivity roommate = main();
        assertEquals("Sunny flat", text(roommate, R.id.textViewFragmentHomeApartmentName));
        assertEquals(View.GONE, roommate.findViewById(R.id.buttonFragmentHomeEditApartmentName).getVisibility());
    }

    /**
     * Checks that recycled roommate rows end with the right photo when loads finish after the rows
     * were reused for other roommates.
     */
    @Test
    public void homeRoommateRowsScrolledBeforeTheirPhotosArriveShowTheirOwn() throws Exception {
        User ana = Seed.user("Ana Lima");
        List<User> others = new ArrayList<>();
        // Twenty roommates named "Roommate A" through "Roommate T", made by adding i to the
        // character 'A'.
        for (int i = 0; i < 20; i++) others.add(Seed.user("Roommate " + (char) ('A' + i)));
        List<User> members = new ArrayList<>(others);
        // ana is put first among the members; she is the signed-in user and does not appear in her
        // own roommate list.
        members.add(0, ana);
        Seed.apartment("Flat", 2, members.toArray(new User[0]));
        // Home lists the roommates in key order; all but row 11 have a photo, as wide as 100 plus the row.
        others.sort((a, b) -> a.userId.compareTo(b.userId));
        // names holds each roommate at the index of its row in the home list, so a name found on
        // screen gives its row back.
        List<String> names = new ArrayList<>();
        for (int row = 0; row < others.size(); row++) {
            names.add(others.get(row).fullName);
            // Row 11 gets no upload, so its row must show no photo from another roommate.
            if (row == 11) continue;
            File file = File.createTempFile("photo", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Width 100 plus row, 5 pixels tall, so a loaded bitmap's width identifies its
                // row; row 3, for example, is 103 wide.
                Bitmap.createBitmap(100 + row, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Uploads go to userPhotos/<userId>/profilePicture.jpg even though the content is PNG.
            FirebaseStorage.getInstance().getReference().child("userPhotos/" + others.get(row).userId + "/profilePicture.jpg").putFile(Uri.fromFile(file));
        }
        Seed.signIn(ana);
        MainActivity main = main();

        // Two quick scrolls: rows shown on the way are reused for later ones before any photo arrives.
        RecyclerView list = main.findViewById(R.id.recyclerViewFragmentHomeRoommates);
        // Both scrolls use the first row's height and run without an idle between them, so loads
        // started for rows passed on the way are still pending when their views are reused.
        list.scrollBy(0, 5 * list.getChildAt(0).getHeight());
        list.scrollBy(0, 6 * list.getChildAt(0).getHeight());
        idle();
        // At least one row must be on screen, or the loop below checks nothing.
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View shown = list.getChildAt(i);
            int row = names.indexOf(((TextView) shown.findViewById(R.id.textViewListItemRoommatesName)).getText().toString());
            Drawable photo = ((ImageView) shown.findViewById(R.id.circleImageViewListItemRoommates)).getDrawable();
            // -1 marks a drawable that is not a bitmap, such as a placeholder or none.
            int width = photo instanceof BitmapDrawable ? ((BitmapDrawable) photo).getBitmap().getWidth() : -1;
            // Every other row must show exactly its own width. Row 11 may show anything outside
            // 100 to 119, the widths of the roommates' photos for rows 0 to 19.
            if (row != 11) assertEquals(100 + row, width);
            else assertTrue(width < 100 || width >= 120);
        }
    }

    /**
     * Covers filing a complaint from home, with validation and the assignee picker, then resolving
     * it: refused for another user and accepted for the creator.
     */
    @Test
    public void fileAComplaintAndOnlyItsCreatorResolvesIt() {
        User ana = Seed.user("Ana Lima"), ben = Seed.user("Ben Stone"), cleo = Seed.user("Cleo Park");
        Apartment flat = Seed.apartment("Flat", 3, ana, ben, cleo);
        Seed.signIn(ana);
        MainActivity main = main();

        click(main, R.id.buttonFragmentHomeAddNewComplaint);
        Dialog sheet = ShadowDialog.getLatestDialog();
        View add = sheet.findViewById(R.id.buttonBottomSheetDialogAddComplaintAddNewComplaint);
        // An empty add shows both field errors.
        add.performClick();
        assertTrue(shown(sheet.findViewById(R.id.textViewBottomSheetDialogComplaintNameError)));
        assertTrue(shown(sheet.findViewById(R.id.textViewBottomSheetDialogComplaintDescriptionError)));
        type(sheet.findViewById(R.id.editTextBottomSheetDialogAddComplaintComplaintName), "Loud music");
        type(sheet.findViewById(R.id.editTextBottomSheetDialogAddComplaintComplaintDescription), "After midnight");
        // Name and description are filled but no assignee is chosen, so nothing is written.
        add.performClick();
        idle();
        assertFalse(read("complaints").exists());

        click(sheet, R.id.buttonBottomSheetDialogAddComplaintAddAssignee);
        ListView picker = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The picker offers the two other roommates and not ana; their order is not fixed, so
        // Cleo's index is found by label.
        assertEquals(2, picker.getAdapter().getCount());
        picker.setItemChecked(picker.getAdapter().getItem(0).equals("Cleo Park") ? 0 : 1, true);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Cleo Park", ((TextView) sheet.findViewById(R.id.addComplaintBottomSheetDialogAssigneeNameTextView)).getText().toString());
        add.performClick();
        idle();

        assertFalse(sheet.isShowing());
        // The first child under the apartment's complaints is the only one filed.
        Complaint filed = children("complaints/" + flat.apartmentId, Complaint.class).get(0);
        assertEquals("Loud music", filed.complaintName);
        assertEquals(ana.userId, filed.createdByUserId);
        assertEquals(cleo.userId, filed.complaintAgainstUserId);
        // Filing raises the creator's submitted count and the assignee's against-me count, 1 each
        // here.
        assertEquals(1, read("users/" + ana.userId).getValue(User.class).numberOfComplaintsSubmitted);
        assertEquals(1, read("users/" + cleo.userId).getValue(User.class).numberOfComplaintsAgainstMe);
        assertEquals(Arrays.asList("Loud music"), rows(main.findViewById(R.id.recyclerViewFragmentHomeComplaints), R.id.textViewListItemComplaintName));
        assertEquals("1", text(main, R.id.textViewFragmentHomeNumberOfComplaints));

        // View all switches the main container to the complaints list; clicking its row starts
        // ComplaintDetails, and that intent is reused for two users.
        click(main, R.id.buttonFragmentHomeViewAllComplaints);
        assertTrue(shownFragment(main) instanceof ComplaintsAllFragment);
        assertEquals("Complaints", title(main));
        RecyclerView all = main.findViewById(R.id.recyclerViewFragmentComplaintsAll);
        assertEquals(Arrays.asList("Loud music"), rows(all, R.id.textViewListItemComplaintName));
        all.getChildAt(0).performClick();
        Intent details = started(main);

        Seed.signIn(ben);
        ComplaintDetails seenByOther = open(ComplaintDetails.class, details);
        assertEquals("Loud music", text(seenByOther, R.id.complaintDetailsComplaintNameTextView));
        assertEquals("Cleo Park", text(seenByOther, R.id.complaintDetailsSubmittedAgainstValueTextView));
        click(seenByOther, R.id.complaintDetailsMarkResolvedButton);
        // For a user other than the creator, resolve shows a message dialog, read through the
        // framework message view, and the complaint stays.
        assertEquals("You cannot resolve a complaint that you didn't create.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(read("complaints/" + flat.apartmentId + "/" + filed.complaintId).exists());

        Seed.signIn(ana);
        ComplaintDetails seenByCreator = open(ComplaintDetails.class, details);
        click(seenByCreator, R.id.complaintDetailsMarkResolvedButton);
        // The creator must confirm; the record is then deleted, a toast is shown, the resolved
        // count of the user it was against (cleo) goes to 1, and the details screen finishes.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(read("complaints/" + flat.apartmentId + "/" + filed.complaintId).exists());
        assertEquals("Complaint successfully resolved!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, read("users/" + cleo.userId).getValue(User.class).numberOfComplaintsResolved);
        assertTrue(seenByCreator.isFinishing());
    }

    /**
     * The assignee chosen for one complaint is not carried into the next sheet, and details for a
     * complaint deleted elsewhere stay open with empty fields.
     */
    @Test
    public void complaintSheetStartsWithoutTheLastAssigneeAndAResolvedComplaintOpensEmpty() {
        User ana = Seed.user("Ana Lima"), ben = Seed.user("Ben Stone"), cleo = Seed.user("Cleo Park");
        Apartment flat = Seed.apartment("Flat", 3, ana, ben, cleo);
        Seed.signIn(ana);
        MainActivity main = main();

        // Confirming the picker without checking anyone is enough for the first complaint to be
        // filed, and its sheet closes.
        Dialog first = complaintSheet(main, "Loud music");
        click(first, R.id.buttonBottomSheetDialogAddComplaintAddAssignee);
        answer(AlertDialog.BUTTON_POSITIVE);
        click(first, R.id.buttonBottomSheetDialogAddComplaintAddNewComplaint);
        assertFalse(first.isShowing());
        // The second sheet was never given an assignee, so add leaves it open and only "Loud
        // music" is stored.
        Dialog second = complaintSheet(main, "Dishes");
        click(second, R.id.buttonBottomSheetDialogAddComplaintAddNewComplaint);
        assertTrue(second.isShowing());
        List<Complaint> filed = children("complaints/" + flat.apartmentId, Complaint.class);
        assertEquals(Arrays.asList("Loud music"), Arrays.asList(filed.stream().map(kept -> kept.complaintName).toArray()));

        // Resolved from another phone before this one opens it.
        at("complaints/" + flat.apartmentId + "/" + filed.get(0).complaintId).removeValue();
        // Details are opened by the complaintId extra alone; with the record gone, resolve does
        // not finish the screen and the name stays empty.
        ComplaintDetails details = open(ComplaintDetails.class,
                new Intent(main, ComplaintDetails.class).putExtra("complaintId", filed.get(0).complaintId));
        click(details, R.id.complaintDetailsMarkResolvedButton);
        assertFalse(details.isFinishing());
        assertEquals("", text(details, R.id.complaintDetailsComplaintNameTextView));
    }

    /** Opens the new-complaint sheet and fills in name and description, but no assignee. */
    private static Dialog complaintSheet(MainActivity main, String name) {
        // The sheet is taken as the latest dialog, so the click must be the last thing that opened
        // one.
        click(main, R.id.buttonFragmentHomeAddNewComplaint);
        Dialog sheet = ShadowDialog.getLatestDialog();
        type(sheet.findViewById(R.id.editTextBottomSheetDialogAddComplaintComplaintName), name);
        type(sheet.findViewById(R.id.editTextBottomSheetDialogAddComplaintComplaintDescription), "Please");
        return sheet;
    }

    /**
     * Notes live under roomNotes/<apartmentId>/<roomId>; push keys sort in creation order, which
     * gives the insertion order the room lists are checked against.
     */
    private static void note(Apartment apartment, String room, String name, User by) {
        DatabaseReference notes = at("roomNotes/" + apartment.apartmentId + "/" + room);
        String id = notes.push().getKey();
        notes.child(id).setValue(new RoomNote(room, id, name, "Please", by.userId, by.fullName, new Date()));
    }

    /**
     * Covers the My Room tab: room name and rename, the room's roommates, the latest notes, adding
     * and deleting a note.
     */
    @Test
    public void myRoomNameAndNotes() {
        User ana = Seed.user("Ana Lima"), ben = Seed.user("Ben Stone"), cleo = Seed.user("Cleo Park");
        Apartment flat = Seed.apartment("Flat", 2, ana, ben, cleo);
        // Three notes in room1 and one in room2; only room1's appear on ana's room screen.
        note(flat, "room1", "Plants", cleo);
        note(flat, "room1", "Window", ana);
        note(flat, "room1", "Heating", cleo);
        note(flat, "room2", "Desk", ben);
        Seed.signIn(ana);
        MainActivity main = main();
        tab(main, R.id.navigation_room);

        // ana's room is room1, shown as "Room 1", and cleo is listed as the one roommate sharing
        // it.
        assertEquals("Room 1", text(main, R.id.textViewFragmentRoomRoomName));
        assertEquals(Arrays.asList("Cleo Park"), rows(main.findViewById(R.id.recyclerViewFragmentRoomRoommates), R.id.textViewListItemRoommatesName));
        assertEquals(Arrays.asList("Plants", "Window", "Heating"), rows(main.findViewById(R.id.recyclerViewFragmentRoomNotes), R.id.textViewListItemRoomNoteName));

        click(main, R.id.buttonFragmentRoomEditRoomName);
        Dialog rename = ShadowDialog.getLatestDialog();
        type(rename.findViewById(R.id.bottomSheetDialogChangeRoomNameEditText), "Sunny room");
        // Renaming writes only rooms/<apartmentId>/room1/roomName, then the header and a snackbar
        // update.
        click(rename, R.id.bottomSheetDialogChangeRoomNameSaveButton);
        assertFalse(rename.isShowing());
        assertEquals("Sunny room", read("rooms/" + flat.apartmentId + "/room1/roomName").getValue(String.class));
        assertEquals("Sunny room", text(main, R.id.textViewFragmentRoomRoomName));
        assertEquals("Room name successfully changed!", snackbar(main));

        click(main, R.id.buttonFragmentRoomAddNewNote);
        Dialog sheet = ShadowDialog.getLatestDialog();
        View add = sheet.findViewById(R.id.buttonBottomSheetDialogAddRoomNoteAddNewNote);
        // An empty add shows both errors and keeps the sheet open.
        add.performClick();
        assertTrue(shown(sheet.findViewById(R.id.textViewBottomSheetDialogRoomNoteNameError)));
        assertTrue(shown(sheet.findViewById(R.id.textViewBottomSheetDialogRoomNoteDescriptionError)));
        type(sheet.findViewById(R.id.editTextBottomSheetDialogAddRoomNoteRoomNoteName), "Fridge");
        type(sheet.findViewById(R.id.editTextBottomSheetDialogAddRoomNoteRoomNoteDescription), "Shelf two is mine");
        add.performClick();
        idle();
        assertFalse(sheet.isShowing());
        // The room screen shows the newest three notes in creation order; with Fridge added, the
        // oldest, Plants, drops off.
        assertEquals(Arrays.asList("Window", "Heating", "Fridge"), rows(main.findViewById(R.id.recyclerViewFragmentRoomNotes), R.id.textViewListItemRoomNoteName));

        click(main, R.id.buttonFragmentRoomViewAllNotes);
        assertTrue(shownFragment(main) instanceof NotesAllFragment);
        assertEquals("Notes", title(main));
        RecyclerView all = main.findViewById(R.id.recyclerViewFragmentNotesAll);
        // The notes list shows all four; row 3 is Fridge, whose details are opened with the intent
        // started by the row click.
        assertEquals(Arrays.asList("Plants", "Window", "Heating", "Fridge"), rows(all, R.id.textViewListItemRoomNoteName));
        all.getChildAt(3).performClick();
        NoteDetails note = open(NoteDetails.class, started(main));
        assertEquals("Fridge", text(note, R.id.noteDetailsNoteNameTextView));
        assertEquals("Shelf two is mine", text(note, R.id.noteDetailsNoteDescriptionValueTextView));
        assertEquals("Ana Lima", text(note, R.id.noteDetailsCreatedByValueTextView));
        click(note, R.id.noteDetailsDeleteButton);
        // Deletion needs confirmation, then toasts and finishes; only the three seeded notes
        // remain, in their original order.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Note successfully deleted!", ShadowToast.getTextOfLatestToast());
        assertTrue(note.isFinishing());
        List<RoomNote> left = children("roomNotes/" + flat.apartmentId + "/room1", RoomNote.class);
        assertEquals(Arrays.asList("Plants", "Window", "Heating"), Arrays.asList(left.stream().map(kept -> kept.noteName).toArray()));
    }
}
