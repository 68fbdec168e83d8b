/*
 * Main screen for a user who has no apartment yet. onCreate reads the user's record once from the
 * Firebase node users/<uid>, taking the UID from shared preferences. A status of inApartment hands
 * off to MainActivity; any other status builds the screen through setUpView. setUpView wires the
 * toolbar and the bottom navigation to five freshly created fragments, and each tab switch goes
 * through openFragment and sets the toolbar title. That title is the state onKeyDown reads to
 * decide where Back leads, and onResume calls setUpView again, so the screen is rebuilt on every
 * return.
 */
package com.renreza.roomies.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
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
import com.renreza.roomies.activities.noApartmentBrowseApartments.NoApartmentBrowseApartmentsActivity;
import com.renreza.roomies.activities.userProfile.UserProfileActivity;
import com.renreza.roomies.fragments.chat.ChatWithPersonFragment;
import com.renreza.roomies.fragments.noApartment.NoApartmentChatFragment;
import com.renreza.roomies.fragments.noApartment.NoApartmentChatWithPersonFragment;
import com.renreza.roomies.fragments.noApartment.NoApartmentChoresFragment;
import com.renreza.roomies.fragments.noApartment.NoApartmentExpensesFragment;
import com.renreza.roomies.fragments.noApartment.NoApartmentHomeFragment;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.Objects;

public class NoApartmentMainActivity extends AppCompatActivity {

    public BottomNavigationView bottomNavigationGuestMainActivity;
    Toolbar toolbarGuestMainActivity;
    Menu toolbarMenu;

    Context mContext;
    /**
     * Value of the fromActivity extra; only newAccount changes behavior, sending setUpView to
     * apartment browsing instead of Home.
     */
    String intentFrom;

    User currentUser;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceCurrentUser;

    int bottomNavigationIDMainActivity;

    /**
     * Reset only in onCreate and set on the first newAccount redirect; since onResume reruns
     * setUpView on returning from browsing, this flag keeps the redirect from repeating.
     */
    boolean alreadyCameFromProceedChoice;

    /**
     * These fragments are replaced by new instances on every setUpView call.
     */
    public NoApartmentHomeFragment fragmentGuestHome;
    public NoApartmentChatFragment fragmentGuestChat;
    public NoApartmentChoresFragment fragmentGuestChores;
    public NoApartmentExpensesFragment fragmentGuestExpenses;
    public NoApartmentChatWithPersonFragment fragmentGuestChatWithPerson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_apartment_main);

        alreadyCameFromProceedChoice = false;
        mContext = this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");
        intentFrom = getIntent().getStringExtra("fromActivity");

        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceCurrentUser = firebaseDatabase.getReference("users").child(SharedPreferenceUtilities.getUID(mContext));

        // A one-time read, not a live listener, so later status changes are not seen while this
        // screen is open.
        databaseReferenceCurrentUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                currentUser = snapshot.getValue(User.class);
                // The constant comes first so a missing status falls through to setUpView instead
                // of throwing.
                if("inApartment".equals(currentUser.currentStatus)){
                    // Storing the status lets SplashScreen route straight to MainActivity on the
                    // next launch.
                    SharedPreferenceUtilities.setCurrentStatus(currentUser.currentStatus, mContext);
                    Intent intent = new Intent(NoApartmentMainActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen so Back from MainActivity cannot return to it.
                    finish();
                }else{
                    setUpView();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    public void setUpView(){
        toolbarGuestMainActivity = findViewById(R.id.toolbarGuestMainActivity); // toolbar
        setSupportActionBar(toolbarGuestMainActivity); // toolbar
        setToolbarTitle("Home");
        toolbarMenu = toolbarGuestMainActivity.getMenu(); // toolbar
        // Clearing first keeps repeated setUpView calls, one per onResume, from stacking duplicate
        // menu items.
        toolbarMenu.clear();
        getMenuInflater().inflate(R.menu.default_no_apartment_toolbar_menu_items, toolbarMenu); //toolbar

        fragmentGuestHome = new NoApartmentHomeFragment();
        fragmentGuestChat = new NoApartmentChatFragment();
        fragmentGuestChores = new NoApartmentChoresFragment();
        fragmentGuestExpenses = new NoApartmentExpensesFragment();
        fragmentGuestChatWithPerson = new NoApartmentChatWithPersonFragment();

        bottomNavigationGuestMainActivity = findViewById(R.id.bottomNavigationGuestMainActivity);
        bottomNavigationIDMainActivity = bottomNavigationGuestMainActivity.getSelectedItemId();

        // A null tint list shows the navigation icons in their own colors rather than a uniform
        // tint.
        bottomNavigationGuestMainActivity.setItemIconTintList(null);

        // Returning true marks the tapped item as selected; an unknown id returns false and leaves
        // the selection as it was.
        bottomNavigationGuestMainActivity.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.navigation_guest_home:
                    openFragment(fragmentGuestHome);
                    setToolbarTitle("Home");
                    return true;
                case R.id.navigation_guest_chat:
                    openFragment(fragmentGuestChat);
                    setToolbarTitle("Chat");
                    return true;
                case R.id.navigation_guest_chores:
                    openFragment(fragmentGuestChores);
                    setToolbarTitle("Chores");
                    return true;
                case R.id.navigation_guest_expenses:
                    openFragment(fragmentGuestExpenses);
                    setToolbarTitle("Expenses");
                    return true;
            }
            return false;
        });
        // A freshly created account goes straight to browsing apartments, once
        if(intentFrom != null && intentFrom.equals("newAccount") && !(alreadyCameFromProceedChoice)){
            alreadyCameFromProceedChoice = true;
            Intent intent = new Intent(NoApartmentMainActivity.this, NoApartmentBrowseApartmentsActivity.class);
            startActivity(intent);
        }else{
            openFragment(fragmentGuestHome);
            bottomNavigationGuestMainActivity.setSelectedItemId(R.id.navigation_guest_home);
        }
        bottomNavigationGuestMainActivity.setSelected(true);
    }

    public void setToolbarTitle(String title){
        // Throws if no support action bar is set, so setUpView must have called
        // setSupportActionBar first.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    public void openFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.frameLayoutGuestMainActivityContainer, fragment);
        // Every switch, including re-selecting the same tab, adds a back stack entry; the previous
        // fragment is removed from the container, not kept alongside.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The toolbar title decides where Back goes: Home sends the task to the background without
     * finishing, a chat message returns to the chat list, anything else returns to Home. Back is
     * reported as handled; every other key goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(toolbarGuestMainActivity.getTitle() == "Home"){
                // The activity is sent to the back, not finished, so its state survives.
                moveTaskToBack(true);
            }else{
                if(toolbarGuestMainActivity.getTitle().toString().contains("Chat Message")){
                    bottomNavigationGuestMainActivity.setVisibility(View.VISIBLE);
                    bottomNavigationGuestMainActivity.setSelectedItemId(R.id.navigation_guest_chat);
                    setToolbarTitle("Chat");
                    openFragment(fragmentGuestChat);
                }else{
                    bottomNavigationGuestMainActivity.setSelectedItemId(R.id.navigation_guest_home);
                    bottomNavigationGuestMainActivity.setVisibility(View.VISIBLE);
                    openFragment(fragmentGuestHome);
                    setToolbarTitle("Home");
                }
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the same menu resource that setUpView loads into the toolbar menu.
        getMenuInflater().inflate(R.menu.default_no_apartment_toolbar_menu_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both actions start a new activity without finishing this one, so returning triggers
        // onResume and rebuilds the view through setUpView.
        if(item.getItemId() == R.id.action_profile){
            Intent intent = new Intent(NoApartmentMainActivity.this, UserProfileActivity.class);
            startActivity(intent);
        }
        if(item.getItemId() == R.id.action_browse_apartments){
            Intent intent = new Intent(NoApartmentMainActivity.this, NoApartmentBrowseApartmentsActivity.class);
            startActivity(intent);
        }

        // The superclass result is returned even after an action was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a chat fragment built from the other user's UID and the string
     * NoApartmentMainActivity, through openFragment so it joins the back stack like the tabs.
     */
    public void startMessagingUser(String currentChatInterlocutorUID){
        ChatWithPersonFragment chatWithPersonFragment = new ChatWithPersonFragment(currentChatInterlocutorUID, "NoApartmentMainActivity");
        openFragment(chatWithPersonFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return from another activity, so the toolbar, fragments
        // and navigation listener are rebuilt each time.
        setUpView();
    }

}
