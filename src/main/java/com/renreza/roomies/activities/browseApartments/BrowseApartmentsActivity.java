/*
 * Lets a user browse apartments listed for sublet in one city, using a collapsible filter panel of
 * country and city spinners and a name search in the toolbar. Setup reads a country-to-cities
 * table from a bundled JSON asset. When location permission is granted, it also turns the last
 * known location into a country and city. That result builds the spinners, and the first
 * city-spinner event starts the first Realtime Database query; later city picks only update the
 * stored city until Apply is pressed. Query results fill a full list and a filtered list; the
 * adapter shows the filtered one, which the search rebuilds from the full one.
 */
package com.renreza.roomies.activities.browseApartments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.adapters.AdapterApartments;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseApartmentsActivity extends AppCompatActivity {

    Toolbar toolbar;
    AppBarLayout mAppBarLayout;
    ViewGroup progressView;
    /**
     * Rebuilt from the live layout on every show or hide of the filters, so it only carries
     * constraints for the length of one call.
     */
    ConstraintSet set;
    SearchView searchView;
    Menu toolbarMenu;
    /**
     * Parsed asset table, read as an object whose "data" array holds entries with a "country"
     * string and a "cities" string array; null if the asset could not be read or parsed.
     */
    JSONObject json;
    /**
     * The "data" array, cached by setupCountriesSpinner and read again by the country listener to
     * find the chosen country's cities.
     */
    JSONArray refArray;

    /**
     * True until the city spinner reports its first selection; that first event is treated as
     * caused by filling the spinner, not by the user.
     */
    boolean initialCitySelection;

    /**
     * Guards showProgressDialog so repeated calls add only one overlay until hideProgressDialog
     * clears it.
     */
    protected boolean isProgressShowing = false;
    /**
     * listApartments keeps every sublet result of the last query; listFilteredApartments is the
     * list object the adapter is bound to, and search rebuilds it from the first list.
     */
    ArrayList<Apartment> listApartments, listFilteredApartments;

    Button browseApartmentsApplyFiltersButton;
    DatabaseReference databaseApartmentsReference;
    TextView browseApartmentsShowingResultsForValueTextView;
    Context mContext;

    List<String> countriesList;
    List<String> citiesList;

    /**
     * Country and city shared by the location callback, the spinners, Apply and getApartments;
     * both stay null until the location lookup succeeds.
     */
    String cityName;
    String countryName;

    RecyclerView recyclerViewBrowseApartments;

    Spinner countrySpinner, citySpinner;

    AdapterApartments adapterApartments;

    private FusedLocationProviderClient fusedLocationClient;
    Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_apartments);
        mContext = this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");
        setUpView();
    }

    public void setToolbarTitle (String title) {
        // Throws if no support action bar is set, so this must run after setSupportActionBar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    /**
     * The location callback relies on json, the results TextView and the adapter, all of which are
     * assigned further down in this method.
     */
    public void setUpView () {
        initialCitySelection = true;

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Without either location permission the location lookup is skipped, and the screen is set
        // up without a detected country and city.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
                // The last known location may be unavailable
                if (task.isSuccessful() && task.getResult() != null) {
                    location = task.getResult();
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

                    try {
                        // Asks for at most one address; the lookup may throw IOException, which is
                        // handled below.
                        List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                        // The address may also lack a city, e.g. in the countryside.
                        if (addresses == null || addresses.isEmpty() || addresses.get(0).getLocality() == null) {
                            return;
                        }
                        countryName = addresses.get(0).getCountryName();
                        cityName = addresses.get(0).getLocality();
                        // Spinners are built only once a city is known, so without a location they
                        // stay empty.
                        setupSpinners();
                        String showingResultsFor = cityName.concat(", ").concat(countryName);
                        browseApartmentsShowingResultsForValueTextView.setText(showingResultsFor);
                        // Selecting the detected country fires the country listener, which fills
                        // the city spinner and so starts the chain that ends in the first
                        // getApartments call.
                        countrySpinner.setSelection(countriesList.indexOf(countryName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        //Loads json with countries and their cities
        json = loadJsonObjectFromAsset("countriesDb.json");

        //Collapses the appbar which contains the filters and sets up the toolbar
        mAppBarLayout = findViewById(R.id.browseApartmentsAppBar);
        mAppBarLayout.setExpanded(false);
        toolbar = findViewById(R.id.browseApartmentsToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setToolbarTitle("Browse Apartments");
        // The menu is inflated straight into the toolbar's own menu after clearing it, and
        // onOptionsItemSelected looks up the search item in this menu.
        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        getMenuInflater().inflate(R.menu.browse_apartments_toolbar_menu_items, toolbarMenu);

        // These lists are created once and only cleared afterwards, so adapters built later point
        // at the same list objects.
        listFilteredApartments = new ArrayList<>();
        listApartments = new ArrayList<>();
        browseApartmentsShowingResultsForValueTextView = findViewById(R.id.browseApartmentsShowingResultsForValueTextView);
        databaseApartmentsReference = FirebaseDatabase.getInstance().getReference("apartments");
        recyclerViewBrowseApartments = findViewById(R.id.recyclerViewBrowseApartments);
        browseApartmentsApplyFiltersButton = findViewById(R.id.browseApartmentsApplyFiltersButton);
        // Apply closes the filter panel and fetches with whatever country and city the spinners
        // last stored. Before any are known (no location yet) it only closes the panel.
        browseApartmentsApplyFiltersButton.setOnClickListener(view -> {
            toggleFilters();
            if (countryName == null || cityName == null) {
                return;
            }
            getApartments(countryName, cityName);
            adapterApartments.notifyDataSetChanged();
        });
        setupRecyclerViewApartments();


    }

    public void setupRecyclerViewApartments () {
        // The adapter wraps listFilteredApartments itself, so changes to that list appear after a
        // notify call.
        adapterApartments = new AdapterApartments((Activity) mContext, listFilteredApartments);
        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(mContext);
        recyclerViewBrowseApartments.setLayoutManager(linearLayoutManager);
        recyclerViewBrowseApartments.setItemAnimator(new DefaultItemAnimator());
        recyclerViewBrowseApartments.setAdapter(adapterApartments);
    }

    /**
     * Shows the overlay and fetches apartments whose locationQuery child equals country_city; for
     * example, "Spain" and "Madrid" give "Spain_Madrid". limitToLast keeps at most the last 30
     * matches in that ordering.
     */
    public void getApartments (String country, String city) {
        showProgressDialog();
        // Clearing before the fetch empties the shown list while the overlay is up.
        listApartments.clear();
        listFilteredApartments.clear();
        String locationQuery = country.concat("_").concat(city);
        databaseApartmentsReference
                .orderByChild("locationQuery")
                .equalTo(locationQuery)
                .limitToLast(30)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Cleared again on arrival, so each response starts from empty lists even if
                // several queries were started.
                listApartments.clear();
                listFilteredApartments.clear();
                String showingResultsFor = city.concat(", ").concat(country);
                browseApartmentsShowingResultsForValueTextView.setText(showingResultsFor);
                if (dataSnapshot.exists()) {
                    for (DataSnapshot apartment : dataSnapshot.getChildren()) {
                        Apartment value = apartment.getValue(Apartment.class);
                        // Only apartments flagged for sublet are kept, and the search list starts
                        // as a copy of the kept set.
                        if (value.isListedForSublet) {
                            listApartments.add(value);
                            listFilteredApartments.add(value);
                        }
                        adapterApartments.notifyDataSetChanged();
                    }
                }
                hideProgressDialog();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Binds a fresh adapter to the same filtered list right after starting the query, before
        // any results arrive.
        setupRecyclerViewApartments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browse_apartments_toolbar_menu_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The text listener is attached only when the search item is selected, so search works
        // only after that item has been tapped.
        if (id == R.id.action_browse_apartments_search) {
            MenuItem myActionMenuItem = toolbarMenu.findItem(R.id.action_browse_apartments_search);
            searchView = (SearchView) myActionMenuItem.getActionView();
            searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Each submit rebuilds the shown list from the full list, ignoring case. For
                    // example, "LOFT" matches "Sunny loft", and an empty query matches every
                    // apartment.
                    listFilteredApartments.clear();
                    for (Apartment apartment : listApartments) {
                        if (apartment.apartmentName.toLowerCase().contains(query.toLowerCase())) {
                            listFilteredApartments.add(apartment);
                        }
                    }
                    adapterApartments.notifyDataSetChanged();
                    // Closing the search view and collapsing the action item puts the toolbar back
                    // in its normal state after each submit.
                    if (!searchView.isIconified()) {
                        searchView.setIconified(true);
                    }
                    myActionMenuItem.collapseActionView();
                    // Returning false means the listener did not fully handle the submit, so
                    // SearchView's default action may still run.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });
        }


        if (id == R.id.action_browse_apartments_filters) {
            toggleFilters();
        }



        // Items are not consumed here; the call hands them on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when the asset is missing, unreadable or not valid JSON; each failure is logged
     * rather than thrown.
     */
    public JSONObject loadJsonObjectFromAsset(String fileName) {
        JSONObject jsonObject = null;
        try {
            String jsonString = loadStringFromAsset(fileName);
            if (jsonString != null) {
                jsonObject = new JSONObject(jsonString);
            }
        } catch (Exception ex) {
            Log.e("JsonUtils", ex.toString());
        }
        return jsonObject;
    }

    private String loadStringFromAsset(String fileName) throws Exception {
        // The whole asset is read in one call into a buffer sized by available(), then decoded as
        // UTF-8.
        InputStream is = mContext.getAssets().open(fileName);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        return new String(buffer, "UTF-8");
    }

    public void hideFilters () {

        // Collapses first, then anchors the results label and value 12dp below the toolbar so they
        // sit right under it while the panel is closed.
        mAppBarLayout.setExpanded(false);

        set = new ConstraintSet();
        ConstraintLayout layout = findViewById(R.id.browseApartmentsConstraintLayout);
        set.clone(layout);
        set.clear(R.id.browseApartmentsShowingResultsForValueTextView, ConstraintSet.TOP);
        set.clear(R.id.browseApartmentsShowingResultsForLabelTextView, ConstraintSet.TOP);
        set.connect(R.id.browseApartmentsShowingResultsForValueTextView, ConstraintSet.TOP, R.id.browseApartmentsToolbar, ConstraintSet.BOTTOM, Utilities.dpToPx(12, mContext));
        set.connect(R.id.browseApartmentsShowingResultsForLabelTextView, ConstraintSet.TOP, R.id.browseApartmentsToolbar, ConstraintSet.BOTTOM, Utilities.dpToPx(12, mContext));
        set.applyTo(layout);
    }

    public void showFilters () {
        // Re-anchors the results label and value 12dp below the coordinator layout that holds the
        // panel, then expands it; the reverse order of hideFilters.
        set = new ConstraintSet();
        ConstraintLayout layout = findViewById(R.id.browseApartmentsConstraintLayout);
        set.clone(layout);
        set.clear(R.id.browseApartmentsShowingResultsForValueTextView, ConstraintSet.TOP);
        set.clear(R.id.browseApartmentsShowingResultsForLabelTextView, ConstraintSet.TOP);
        set.connect(R.id.browseApartmentsShowingResultsForValueTextView, ConstraintSet.TOP, R.id.browseApartmentsCoordinatorLayout, ConstraintSet.BOTTOM, Utilities.dpToPx(12, mContext));
        set.connect(R.id.browseApartmentsShowingResultsForLabelTextView, ConstraintSet.TOP, R.id.browseApartmentsCoordinatorLayout, ConstraintSet.BOTTOM, Utilities.dpToPx(12, mContext));
        set.applyTo(layout);
        mAppBarLayout.setExpanded(true);

    }

    public void toggleFilters () {
        // A negative top means the app bar has been pushed up out of view, that is collapsed, so
        // the panel is opened; otherwise it is closed.
        if (mAppBarLayout.getTop() < 0) {
            showFilters();
        } else {
            hideFilters();
        }
    }

    public void setupCountriesSpinner () {

        countrySpinner = findViewById(R.id.browseApartmentFiltersCountrySpinner);

        // Countries are listed in the asset's array order; a JSON error stops the loop and keeps
        // whatever was read so far.
        countriesList = new ArrayList<>();
        try {
            refArray = json.getJSONArray("data");
            for (int i = 0; i<refArray.length(); i++) {
                JSONObject objectInArray = refArray.getJSONObject(i);
                String country = objectInArray.getString("country");
                countriesList.add(country);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView)parent.getChildAt(0)).setTextSize(16f);

                // Child 0 of the spinner is its shown selected view, restyled white on each event.
                // The chosen country is then stored, and its cities are found by scanning the
                // table for the first matching entry.
                String selected = parent.getItemAtPosition(position).toString();
                countryName = selected;
                citiesList = new ArrayList<>();
                try {
                    for (int i = 0; i < refArray.length(); i++) {
                        JSONObject objectInArray = refArray.getJSONObject(i);

                        String country = objectInArray.getString("country");

                        if (country.equals(selected)) {
                            JSONArray cities = objectInArray.getJSONArray("cities");
                            for (int j = 0; j < cities.length(); j++) {
                                citiesList.add(cities.getString(j));
                            }
                            // Replacing the city adapter makes the city spinner report a selection
                            // again, which reaches the listener set in setupCitiesSpinner.
                            ArrayAdapter<String> adapter = new ArrayAdapter<> (mContext, android.R.layout.simple_spinner_dropdown_item, citiesList);
                            citySpinner.setAdapter(adapter);
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<> (this, android.R.layout.simple_spinner_dropdown_item, countriesList);
        countrySpinner.setAdapter(adapter);

    }

    public void setupCitiesSpinner () {
        citySpinner = findViewById(R.id.browseApartmentFiltersCitySpinner);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView)parent.getChildAt(0)).setTextSize(16f);
                // On the first event, the detected city replaces position 0. For example, cities
                // [A, B, C] with detected C select index 2, and the first fetch runs. That
                // setSelection fires one more event, which the else branch handles by storing C
                // again.
                if (initialCitySelection) {
                    citySpinner.setSelection(citiesList.indexOf(cityName));
                    initialCitySelection = false;
                    getApartments(countryName, cityName);
                } else {

                    // Later picks only record the city; the query waits for the Apply button.
                    cityName = parent.getItemAtPosition(position).toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Inflates the overlay and adds it to the window's root view so it covers the whole screen,
     * including the toolbar.
     */
    public void showProgressDialog () {
        if (!isProgressShowing) {
            isProgressShowing = true;
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content).getRootView();
            contentView.addView(progressView);
        }
    }

    public void hideProgressDialog () {
        // Removes the overlay view that was last added and resets the guard, so the next
        // showProgressDialog adds a new one.
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        contentView.removeView(progressView);
        isProgressShowing = false;
    }

    /**
     * Called from the location callback; the country listener writes into citySpinner, so both
     * must be set up before a country selection is delivered.
     */
    public void setupSpinners () {
        setupCountriesSpinner();
        setupCitiesSpinner();
    }

}
