/*
 * Main screen for a user who belongs to an apartment. onCreate reads the stored user's record once
 * from the Firebase "users" node. The toolbar, fragments and bottom bar are built by setUpView
 * only when currentStatus is "inApartment"; any other status sends the user to
 * NoApartmentMainActivity and finishes this screen. All screen switches go through openFragment,
 * and the toolbar title is the marker onKeyDown reads to choose where back leads. The public
 * helpers let other code show the chore dialog, the complaint and note lists, a conversation or a
 * full-window progress overlay.
 */
package com.renreza.roomies.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.browseApartments.BrowseApartmentsActivity;
import com.renreza.roomies.activities.userProfile.UserProfileActivity;
import com.renreza.roomies.fragments.chat.ChatFragment;
import com.renreza.roomies.fragments.chat.ChatWithPersonFragment;
import com.renreza.roomies.fragments.home.ChoresFragment;
import com.renreza.roomies.fragments.home.ComplaintsAllFragment;
import com.renreza.roomies.fragments.home.ExpensesFragment;
import com.renreza.roomies.fragments.home.HomeFragment;
import com.renreza.roomies.fragments.home.NotesAllFragment;
import com.renreza.roomies.fragments.home.RoomFragment;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * The public bar and fragments are only assigned in setUpView, so they stay null until the
     * user read succeeds with "inApartment".
     */
    public BottomNavigationView bottomNavigationMainActivity;
    public ChatFragment fragmentChat;
    public ChatWithPersonFragment fragmentChatWithPerson;
    public ChoresFragment fragmentChores;
    public ComplaintsAllFragment fragmentComplaintsAll;
    public NotesAllFragment fragmentNotesAll;
    Context mContext;
    Toolbar toolbarMainActivity;
    Menu toolbarMenu;

    int bottomNavigationIDMainActivity;
    FirebaseDatabase firebaseDatabase;
    //Fragments
    HomeFragment fragmentHome;
    RoomFragment fragmentRoom;
    ExpensesFragment fragmentExpenses;
    DatabaseReference databaseReferenceCurrentUser;
    ViewGroup progressView;
    /**
     * Guards showProgressDialog so repeated calls add only one overlay until hideProgressDialog
     * clears it.
     */
    protected boolean isProgressShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mContext = this;

        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        firebaseDatabase = FirebaseDatabase.getInstance();
        // Points at users/<uid>, where the uid is the one stored in shared preferences at login.
        databaseReferenceCurrentUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));

        // A single-value read fetches the record once and does not keep listening, so a later
        // status change does not re-route this open screen.
        databaseReferenceCurrentUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                User loggedInUser = snapshot.getValue(User.class);

                // No record for the stored uid (e.g. the account was deleted elsewhere) is shown
                // as a failed read.
                if (loggedInUser == null) {
                    Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Calling equals on the literal sends a null currentStatus to the else branch,
                // just like any other status such as a user who has left.
                if ("inApartment".equals(loggedInUser.currentStatus)) {

                    setUpView();

                } else {

                    Intent intent = new Intent(MainActivity.this, NoApartmentMainActivity.class);
                    startActivity(intent);
                    // Finishing keeps back on the no-apartment screen from returning to this
                    // unbuilt screen.
                    finish();

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On a failed read setUpView never runs, so the toolbar and bar fields stay null;
                // the null check in onKeyDown covers that state.
                Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
            }
        });


    }

    public void setUpView() {

        toolbarMainActivity = findViewById(R.id.toolbarMainActivity);

        setSupportActionBar(toolbarMainActivity);
        setToolbarTitle("Home");

        toolbarMenu = toolbarMainActivity.getMenu();
        toolbarMenu.clear();
        // Clearing first stops the default items from being appended twice to the toolbar's menu.
        getMenuInflater().inflate(R.menu.default_toolbar_menu_items, toolbarMenu);

        fragmentHome = new HomeFragment();
        fragmentRoom = new RoomFragment();
        fragmentChat = new ChatFragment();
        fragmentChores = new ChoresFragment();
        fragmentExpenses = new ExpensesFragment();
        // startMessagingUser builds its own instance for each uid rather than using this one.
        fragmentChatWithPerson = new ChatWithPersonFragment();
        fragmentComplaintsAll = new ComplaintsAllFragment();
        fragmentNotesAll = new NotesAllFragment();

        // Home is shown before the bar is wired, so the container is never empty while the
        // listener is attached.
        openFragment(fragmentHome);

        bottomNavigationMainActivity = findViewById(R.id.bottomNavigationMainActivity);
        bottomNavigationIDMainActivity = bottomNavigationMainActivity.getSelectedItemId();
        bottomNavigationMainActivity.setItemIconTintList(null);
        // Each case swaps the container and sets the title that onKeyDown later reads; an unknown
        // id returns false and leaves the selection unchanged.
        bottomNavigationMainActivity.setOnNavigationItemSelectedListener(item -> {

            switch (item.getItemId()) {
                case R.id.navigation_chat:
                    openFragment(fragmentChat);
                    setToolbarTitle("Chat");
                    return true;

                case R.id.navigation_chores:
                    openFragment(fragmentChores);
                    setToolbarTitle("Chores");
                    return true;

                case R.id.navigation_expenses:
                    openFragment(fragmentExpenses);
                    setToolbarTitle("Expenses");
                    return true;

                case R.id.navigation_home:
                    openFragment(fragmentHome);
                    setToolbarTitle("Home");
                    return true;

                case R.id.navigation_room:
                    openFragment(fragmentRoom);
                    setToolbarTitle("My Room");
                    return true;

            }
            return false;
        });

        // Marks the home tab so the highlighted item matches the fragment opened above.
        bottomNavigationMainActivity.setSelectedItemId(R.id.navigation_home);
        bottomNavigationMainActivity.setSelected(true);

    }

    public void setToolbarTitle(String title) {

        Objects.requireNonNull(getSupportActionBar()).setTitle(title);

    }

    /**
     * Every switch replaces the container's fragment and pushes a back stack entry; back presses
     * are handled in onKeyDown, not by popping that stack. The first switch can come from the
     * user read after the activity was sent to the background, so the commit allows state loss.
     */
    public void openFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameLayoutMainActivityContainer, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back from home sends the task to the background. Back from a conversation, marked by
            // a title containing "Chat Message", returns to the chat tab. Back from anywhere else
            // returns to home. Before setUpView has run (no toolbar yet) back acts as on home.
            if (toolbarMainActivity == null || toolbarMainActivity.getTitle() == "Home") {

                moveTaskToBack(true);

            } else if (toolbarMainActivity.getTitle().toString().contains("Chat Message")) {

                // Shows the bar again before returning to the chat tab.
                bottomNavigationMainActivity.setVisibility(View.VISIBLE);

                bottomNavigationMainActivity.setSelectedItemId(R.id.navigation_chat);
                setToolbarTitle("Chat");
                openFragment(fragmentChat);

            } else {

                bottomNavigationMainActivity.setSelectedItemId(R.id.navigation_home);
                bottomNavigationMainActivity.setVisibility(View.VISIBLE);

                openFragment(fragmentHome);
                setToolbarTitle("Home");


            }

        }

        // Every key, not only back, is reported as handled here, so no key press reaches the
        // default handling while this activity has focus.
        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.default_toolbar_menu_items, menu);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Neither item finishes this screen, so back from the profile or browse screen returns
        // here.
        if (item.getItemId() == R.id.action_profile) {

            startActivity(new Intent(MainActivity.this, UserProfileActivity.class));

        }

        if (item.getItemId() == R.id.action_browse_apartments) {

            startActivity(new Intent(MainActivity.this, BrowseApartmentsActivity.class));

        }

        return super.onOptionsItemSelected(item);

    }

    public void displayDialogChoresCannotComplete() {

        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.DatePickerDialog).create();
        alertDialog.setTitle("Action restricted!");
        alertDialog.setMessage("You cannot complete a chore that is not assigned to you!");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                (dialog, which) -> dialog.dismiss());

        alertDialog.show();

    }

    public void viewAllComplaints() {

        openFragment(fragmentComplaintsAll);

    }

    public void viewAllRoomNotes() {

        openFragment(fragmentNotesAll);

    }

    public void startMessagingUser(String uid) {

        // A new fragment is built for each call, carrying the other user's uid and this activity's
        // name as a tag; it shadows the field of the same name, which is left unchanged.
        ChatWithPersonFragment fragmentChatWithPerson = new ChatWithPersonFragment(uid, "MainActivity");
        openFragment(fragmentChatWithPerson);

    }

    public void showProgressDialog() {

        if (!isProgressShowing) {

            isProgressShowing = true;

            // The root view of the content view is the top of the window's hierarchy, so the
            // overlay covers the toolbar and bottom bar as well as the container.
            ViewGroup parent = (ViewGroup) findViewById(android.R.id.content).getRootView();
            LayoutInflater inflater = getLayoutInflater();
            // Inflated with no parent, so the layout root's own layout parameters are not applied
            // when it is added below.
            progressView = (ViewGroup)inflater.inflate(R.layout.progressbar_layout, null);
            parent.addView(progressView);

        }

    }

    /**
     * Removes the overlay saved by showProgressDialog and clears the flag, so the next show call
     * inflates a new one.
     */
    public void hideProgressDialog() {

        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content).getRootView();
        parent.removeView(progressView);
        isProgressShowing = false;

    }

}
