/*
 * Hosts the guest (not logged in) screens: a toolbar plus a bottom bar that switches the Home,
 * Chores and Expenses guest fragments in one container. setUpView runs once from onCreate. It
 * builds the toolbar menu, creates one instance of each fragment and routes every tab choice
 * through openFragment and setToolbarTitle. The toolbar title is also the screen marker that
 * onKeyDown reads to decide what back does. The toolbar's login item opens LoginActivity and
 * closes this screen.
 */
package com.renreza.roomies.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.onboarding.LoginActivity;
import com.renreza.roomies.fragments.guest.GuestChoresFragment;
import com.renreza.roomies.fragments.guest.GuestExpensesFragment;
import com.renreza.roomies.fragments.guest.GuestHomeFragment;
import com.renreza.roomies.util.Utilities;

import java.util.Objects;

public class GuestMainActivity extends AppCompatActivity {

    public BottomNavigationView bottomNavigationGuestMainActivity;
    /**
     * The three fragment instances are created once in setUpView and reused on every tab switch,
     * so a tab shows the same instance each time it is opened.
     */
    public GuestHomeFragment fragmentGuestHome;
    public GuestExpensesFragment fragmentGuestExpenses;
    public GuestChoresFragment fragmentGuestChores;
    Context mContext;
    Toolbar toolbarGuestMainActivity;
    Menu toolbarMenu;

    int bottomNavigationIDMainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guest_main);

        mContext = this;

        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");

        // Must follow setContentView, because setUpView looks up the toolbar and bottom bar by id.
        setUpView();
    }

    public void setUpView() {

        toolbarGuestMainActivity = findViewById(R.id.toolbarGuestMainActivity);

        setSupportActionBar(toolbarGuestMainActivity);
        setToolbarTitle("Home");

        toolbarMenu = toolbarGuestMainActivity.getMenu();
        // Clearing first keeps inflate from appending the guest items a second time to whatever
        // the toolbar menu already holds.
        toolbarMenu.clear();
        getMenuInflater().inflate(R.menu.default_guest_toolbar_menu_items, toolbarMenu);

        fragmentGuestHome = new GuestHomeFragment();
        fragmentGuestChores = new GuestChoresFragment();
        fragmentGuestExpenses = new GuestExpensesFragment();

        bottomNavigationGuestMainActivity = findViewById(R.id.bottomNavigationGuestMainActivity);
        bottomNavigationIDMainActivity = bottomNavigationGuestMainActivity.getSelectedItemId();
        // A null tint list makes the bar draw each icon in its own colours instead of tinting it.
        bottomNavigationGuestMainActivity.setItemIconTintList(null);
        // Returning true marks the tapped item selected; an id outside the three cases returns
        // false, so the highlight stays where it was.
        bottomNavigationGuestMainActivity.setOnNavigationItemSelectedListener(item -> {

            switch (item.getItemId()) {
                case R.id.navigation_guest_chores:
                    openFragment(fragmentGuestChores);
                    setToolbarTitle("Chores");
                    return true;

                case R.id.navigation_guest_expenses:
                    openFragment(fragmentGuestExpenses);
                    setToolbarTitle("Expenses");
                    return true;

                case R.id.navigation_guest_home:
                    openFragment(fragmentGuestHome);
                    setToolbarTitle("Home");
                    return true;

            }
            return false;
        });

        // Home is placed in the container directly, and the bar is then set to the home item so
        // the highlighted tab matches what is shown.
        openFragment(fragmentGuestHome);
        bottomNavigationGuestMainActivity.setSelectedItemId(R.id.navigation_guest_home);
        bottomNavigationGuestMainActivity.setSelected(true);

    }

    public void setToolbarTitle(String title) {

        Objects.requireNonNull(getSupportActionBar()).setTitle(title);

    }

    /**
     * Replaces whatever is in the container and pushes a back stack entry. Back never pops this
     * stack because onKeyDown handles it. Plain commit is used here, unlike MainActivity's
     * version, which allows state loss.
     */
    public void openFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameLayoutGuestMainActivityContainer, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The title is compared with the literal that setToolbarTitle sets for home. If it
            // matches, the task goes to the background; otherwise the bar, the container and the
            // title are all reset to home.
            if (toolbarGuestMainActivity.getTitle() == "Home") {

                moveTaskToBack(true);

            } else {

                bottomNavigationGuestMainActivity.setSelectedItemId(R.id.navigation_guest_home);
                // Shows the bar again before home is reopened.
                bottomNavigationGuestMainActivity.setVisibility(View.VISIBLE);

                openFragment(fragmentGuestHome);
                setToolbarTitle("Home");

            }

        }

        // Back is marked handled, so the default back behaviour never runs; every other key, such
        // as volume, goes on to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.default_guest_toolbar_menu_items, menu);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.loginSignup) {

            startActivity(new Intent(GuestMainActivity.this, LoginActivity.class));
            // Finishing removes the guest screen, so back from login does not return here.
            finish();

        }

        return super.onOptionsItemSelected(item);
    }
}
