/*
 * Shows the apartments listed for sublet in one city, fetched from the Firebase "apartments" node,
 * with a collapsible country and city filter and a search by apartment name. Setup asks the fused
 * location client for the last location and turns it into a country and city with the geocoder. It
 * then fills the country spinner from a bundled JSON asset. Choosing a country refills the city
 * spinner, and the first city selection starts the initial fetch. countryName and cityName are
 * shared by the geocoder callback, the spinners and the Apply button. A single progress overlay is
 * added to and removed from the window's root view around the slow steps.
 */
package com.renreza.roomies.activities.noApartmentBrowseApartments;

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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.adapters.noApartment.AdapterNoApartmentApartments;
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

public class NoApartmentBrowseApartmentsActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate, and used inside listeners and callbacks where this means
     * the anonymous class.
     */
    Context mContext;

    FusedLocationProviderClient fusedLocationClient;
    Location location;

    Spinner countrySpinner, citySpinner;
    /**
     * The asset's "data" array, kept so the country listener can find the chosen country's cities.
     */
    JSONArray refArray;
    List<String> countriesList, citiesList;
    JSONObject json;
    TextView browseApartmentsShowingResultsForValueTextView;
    Button browseApartmentsApplyFiltersButton;

    /**
     * Keeps overlays from stacking: showProgressDialog adds a view only while this is false, and
     * hideProgressDialog resets it.
     */
    protected boolean isProgressShowing = false;

    /**
     * True until the city spinner first reports a selection; that first report selects the
     * geocoded city and runs the initial fetch instead of storing the reported item.
     */
    boolean initialCitySelection;

    /**
     * Current filter values: set by the geocoder, then overwritten by spinner selections; Apply
     * fetches with them, and while either is null it only toggles the filters.
     */
    String cityName, countryName;

    Toolbar toolbar;
    Menu toolbarMenu;
    SearchView searchView;

    DatabaseReference databaseApartmentsReference;

    RecyclerView recyclerViewBrowseApartments;

    /**
     * listApartments keeps the last fetch result for searching; listFilteredApartments backs the
     * adapter, so both are cleared and refilled in place, never replaced.
     */
    ArrayList<Apartment> listApartments, listFilteredApartments;
    AdapterNoApartmentApartments adapterApartments;

    AppBarLayout mAppBarLayout;

    ConstraintSet set;

    ViewGroup progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_apartments);
        mContext = this;
        Utilities.changeStatusBarColor(getWindow(), mContext, "Purple");
        setUpView();
    }

    /**
     * Throws NullPointerException if called before setSupportActionBar has installed the toolbar,
     * as setUpView does just before calling it.
     */
    public void setToolbarTitle(String title) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    public void setUpView() {

        showProgressDialog();

        initialCitySelection = true;

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Without either location permission the location lookup is skipped, and the screen is set
        // up without a detected country and city.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The callback runs later and uses json and the result text view, which the rest of
            // setUpView assigns after registering it.
            fusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
                // The last known location may be unavailable
                if (task.isSuccessful() && task.getResult() != null) {

                    location = task.getResult();
                    LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());

                    // getFromLocation blocks and throws IOException when the geocoding service
                    // can't be reached; that case shows a toast and falls through to hide the
                    // overlay.
                    Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

                    List<Address> addresses;
                    try {
                        addresses = geocoder.getFromLocation(ll.latitude, ll.longitude, 1);
                        // The geocoder may find no address, or one without a city, e.g. in the
                        // countryside.
                        if (addresses == null || addresses.isEmpty() || addresses.get(0).getLocality() == null) {
                            hideProgressDialog();
                            return;
                        }

                        countryName = addresses.get(0).getCountryName();
                        cityName = addresses.get(0).getLocality();

                        // The spinners are built only once a city is known, so without a location
                        // they stay empty and no fetch runs.
                        setupSpinners();

                        String resultsForText = cityName.concat(", ").concat(countryName);
                        browseApartmentsShowingResultsForValueTextView.setText(resultsForText);

                        // Selecting the detected country makes its listener fill the city spinner,
                        // whose first selection event then starts the initial fetch.
                        countrySpinner.setSelection(countriesList.indexOf(countryName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Something went wrong, please try again!", Toast.LENGTH_SHORT).show();
                    }

                }
                hideProgressDialog();
            });
        }

        // Adds no second overlay while isProgressShowing is still true.
        showProgressDialog();
        // Expected shape: an object whose "data" array holds entries with a "country" string and a
        // "cities" string array.
        json = loadJsonObjectFromAsset("countriesDb.json");

        mAppBarLayout = findViewById(R.id.browseApartmentsAppBar);
        mAppBarLayout.setExpanded(false);

        toolbar = findViewById(R.id.browseApartmentsToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setToolbarTitle("Browse Apartments");

        toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        getMenuInflater().inflate(R.menu.browse_apartments_toolbar_menu_items, toolbarMenu);

        listFilteredApartments = new ArrayList<>();
        listApartments = new ArrayList<>();

        browseApartmentsShowingResultsForValueTextView = findViewById(R.id.browseApartmentsShowingResultsForValueTextView);

        databaseApartmentsReference = FirebaseDatabase.getInstance().getReference("apartments");

        recyclerViewBrowseApartments = findViewById(R.id.recyclerViewBrowseApartments);

        browseApartmentsApplyFiltersButton = findViewById(R.id.browseApartmentsApplyFiltersButton);
        // Apply collapses or expands the filter area and reloads using whatever country and city
        // the spinners last stored. Before any are known (no location yet) it only toggles.
        browseApartmentsApplyFiltersButton.setOnClickListener(v -> {
            toggleFilters();
            if (countryName == null || cityName == null) {
                return;
            }
            getApartments(countryName, cityName);
            adapterApartments.notifyDataSetChanged();
        });

        setupRecyclerViewApartments();
        // Removes the overlay even if the location callback has not finished yet.
        hideProgressDialog();
    }

    public void setupRecyclerViewApartments() {
        // The adapter wraps listFilteredApartments itself, so in-place changes to that list appear
        // on notifyDataSetChanged.
        adapterApartments = new AdapterNoApartmentApartments((Activity) mContext, listFilteredApartments);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerViewBrowseApartments.setLayoutManager(linearLayoutManager);
        recyclerViewBrowseApartments.setItemAnimator(new DefaultItemAnimator());
        recyclerViewBrowseApartments.setAdapter(adapterApartments);
    }

    /**
     * Clears both lists, queries one city, and refills them asynchronously with the apartments
     * listed for sublet.
     */
    public void getApartments(final String country, final String city) {

        showProgressDialog();

        listApartments.clear();
        listFilteredApartments.clear();
        // e.g. country "France" and city "Paris" give the key "France_Paris", which must equal an
        // apartment's locationQuery child exactly.
        String refString = country.concat("_").concat(city);
        // Matches are ordered by locationQuery and then by key when the values are equal, so
        // limitToLast(30) keeps the 30 matches with the highest keys.
        Query allApartmentsQuery = databaseApartmentsReference.orderByChild("locationQuery").equalTo(refString).limitToLast(30);

        allApartmentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Cleared again when the answer arrives, so the lists hold only this snapshot's
                // apartments.
                listApartments.clear();
                listFilteredApartments.clear();
                String showingResultsFor = city + ", " + country;
                browseApartmentsShowingResultsForValueTextView.setText(showingResultsFor);
                if (dataSnapshot.exists()) {
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        Apartment ap = data.getValue(Apartment.class);
                        // Apartments not flagged isListedForSublet are skipped; each one kept goes
                        // into both lists, so a later search starts from the full result.
                        if (ap.isListedForSublet) {
                            listApartments.add(ap);
                            listFilteredApartments.add(ap);
                        }
                        adapterApartments.notifyDataSetChanged();
                    }
                }
                hideProgressDialog();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                hideProgressDialog();
            }
        });
        // Rebuilds the adapter over the same list right after the request; the callback reads
        // adapterApartments when it runs, so it notifies this new adapter.
        setupRecyclerViewApartments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browse_apartments_toolbar_menu_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The query listener is attached each time the search item is tapped, replacing any
        // earlier one on the same SearchView.
        if (item.getItemId() == R.id.action_browse_apartments_search) {

            final MenuItem myActionMenuItem = toolbarMenu.findItem(R.id.action_browse_apartments_search);

            searchView = (SearchView) myActionMenuItem.getActionView();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {

                    listFilteredApartments.clear();

                    for (Apartment a : listApartments) {
                        // Case-insensitive substring match against the last fetch, e.g. the query
                        // "loft" keeps "Sunny Loft".
                        if (a.apartmentName.toLowerCase().contains(query.toLowerCase())) {
                            listFilteredApartments.add(a);
                        }
                    }

                    adapterApartments.notifyDataSetChanged();

                    if (!searchView.isIconified()) {
                        searchView.setIconified(true);
                    }
                    myActionMenuItem.collapseActionView();
                    // Returning false leaves SearchView's own submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }

            });
        }

        if (item.getItemId() == R.id.action_browse_apartments_filters) {
            toggleFilters();
        }

        return super.onOptionsItemSelected(item);
    }

    public JSONObject loadJsonObjectFromAsset(final String fileName) {
        JSONObject jsonObject = null;
        try {
            // Any read or parse failure is logged and gives null instead of propagating.
            String jsonString = loadStringFromAsset(fileName);
            if (jsonString != null)
                jsonObject = new JSONObject(jsonString);
        } catch (Exception ex) {
            Log.e("JsonUtils", ex.toString());
        }
        return jsonObject;
    }

    private String loadStringFromAsset(final String fileName) throws Exception {
        InputStream is = mContext.getAssets().open(fileName);

        // available() is taken as the whole asset length, and a single read fills the buffer.
        int size = is.available();

        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        return new String(buffer, "UTF-8");
    }

    /**
     * Collapses the app bar and re-anchors both "showing results for" labels 12dp below the
     * toolbar instead of below the coordinator layout.
     */
    public void hideFilters() {
        mAppBarLayout.setExpanded(false);
        set = new ConstraintSet();
        ConstraintLayout layout = findViewById(R.id.browseApartmentsConstraintLayout);
        set.clone(layout);
        set.clear(R.id.browseApartmentsShowingResultsForValueTextView, ConstraintSet.TOP);
        set.clear(R.id.browseApartmentsShowingResultsForLabelTextView, ConstraintSet.TOP);
        set.connect(R.id.browseApartmentsShowingResultsForValueTextView, ConstraintSet.TOP, R.id.browseApartmentsToolbar, ConstraintSet.BOTTOM, Utilities.dpToPx(12, mContext));
        set.connect(R.id.browseApartmentsShowingResultsForLabelTextView, ConstraintSet.TOP, R.id.browseApartmentsToolbar, ConstraintSet.BOTTOM, Utilities.dpToPx(12, mContext) );
        set.applyTo(layout);
    }

    /**
     * Anchors both labels 12dp below the coordinator layout, then expands the app bar.
     */
    public void showFilters() {
        set = new ConstraintSet();
        ConstraintLayout layout = findViewById(R.id.browseApartmentsConstraintLayout);
        set.clone(layout);
        set.clear(R.id.browseApartmentsShowingResultsForValueTextView, ConstraintSet.TOP);
        set.clear(R.id.browseApartmentsShowingResultsForLabelTextView, ConstraintSet.TOP);
        set.connect(R.id.browseApartmentsShowingResultsForValueTextView, ConstraintSet.TOP, R.id.browseApartmentsCoordinatorLayout, ConstraintSet.BOTTOM, Utilities.dpToPx(12, mContext));
        set.connect(R.id.browseApartmentsShowingResultsForLabelTextView, ConstraintSet.TOP, R.id.browseApartmentsCoordinatorLayout, ConstraintSet.BOTTOM, Utilities.dpToPx(12, mContext) );
        set.applyTo(layout);
        mAppBarLayout.setExpanded(true);
    }

    public void toggleFilters() {
        // A negative top means the app bar is at least partly scrolled off the top, so the filters
        // count as hidden and get shown; otherwise they are hidden.
        if (mAppBarLayout.getTop() < 0) {
            showFilters();
        } else {
            hideFilters();
        }
    }

    public void setupCountriesSpinner() {
        countrySpinner = findViewById(R.id.browseApartmentFiltersCountrySpinner);
        countriesList = new ArrayList<>();

        try {
            // Country names keep asset order; a JSON error stops the loop and leaves the list with
            // the countries read so far.
            refArray = json.getJSONArray("data");
            for (int i = 0; i < refArray.length(); i++) {
                JSONObject country = refArray.getJSONObject(i);
                // This local countryName shadows the field, which stays unchanged here.
                String countryName = country.getString("country");
                countriesList.add(countryName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) adapterView.getChildAt(0)).setTextSize(16f);
                // The chosen name becomes the filter country, and its cities are found by a linear
                // scan of refArray.
                String item = adapterView.getItemAtPosition(i).toString();
                countryName = item;
                citiesList = new ArrayList<>();
                try {
                    for (int j = 0; j < refArray.length(); j++) {
                        JSONObject country = refArray.getJSONObject(j);
                        String countryName = country.getString("country");
                        if (!countryName.equals(item)) {
                            continue;
                        }
                        JSONArray cities = country.getJSONArray("cities");

                        for (int l1 = 0; l1 < cities.length(); l1++) {
                            citiesList.add(cities.getString(l1));
                        }
                        ArrayAdapter<String> citiesArrayAdapter = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_spinner_dropdown_item,
                                citiesList);
                        // A new adapter makes the city spinner report a selection, which updates
                        // cityName or, the first time, runs the initial fetch.
                        citySpinner.setAdapter(citiesArrayAdapter);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, countriesList);
        countrySpinner.setAdapter(adapter);
    }

    /**
     * Only installs the listener; the city adapter comes from the country listener.
     */
    public void setupCitiesSpinner() {
        citySpinner = findViewById(R.id.browseApartmentFiltersCitySpinner);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) adapterView.getChildAt(0)).setTextSize(16f);

                // First report: jump to the geocoded city and fetch once; that setSelection causes
                // another report, which goes to the else branch.
                if (initialCitySelection) {
                    citySpinner.setSelection(citiesList.indexOf(cityName));
                    initialCitySelection = false;
                    getApartments(countryName, cityName);

                } else {
                    // Later reports only store the choice; the fetch waits for the Apply button.
                    cityName = adapterView.getItemAtPosition(i).toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void setupSpinners() {
        setupCountriesSpinner();
        setupCitiesSpinner();
    }

    /**
     * Adds the overlay to the window's root view, above the content view.
     */
    public void showProgressDialog() {
        if (!isProgressShowing) {
            isProgressShowing = true;
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            ((ViewGroup) findViewById(android.R.id.content).getRootView()).addView(
                    progressView);
        }
    }

    /**
     * Removes whichever overlay showProgressDialog last added and clears the flag, so the next
     * call adds a new one.
     */
    public void hideProgressDialog() {
        ((ViewGroup) findViewById(android.R.id.content).getRootView()).removeView(progressView);
        isProgressShowing = false;
    }

}
