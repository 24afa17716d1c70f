/*
 * Runs a three-page welcome pager and then hands off to the Registration screen once location
 * settings allow it. The Get Started button reads the position the page-change listener stores in
 * currentFragment and either advances the pager or, on the last page, stores
 * "welcomescreen_completed" and calls startRegistration. When GPS is off, settingsrequest asks
 * Play services to check location settings, and the outcome arrives in its result callback or,
 * after the resolution dialog, in onActivityResult. One GoogleApiClient is created lazily for
 * those checks and disconnected in onDestroy.
 */
package com.zalteza.zapr;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zalteza.zaprSdkBase.Zapr;

import java.util.ArrayList;
import java.util.List;

import in.zapr.zapreuropredictor.R;
import torrolia.Registration;

public class LoginActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
    /**
     * Only onPageSelected updates this, and the Get Started click reads it to choose between
     * advancing and finishing onboarding.
     */
    int currentFragment = 0;
    GoogleApiClient googleApiClient;
    /**
     * Page count reported to the adapter; getItem indexes _fragments directly, so raising this
     * above the three fragments added in addWelcomeScreens makes paging throw
     * IndexOutOfBoundsException.
     */
    public static int FRAGMENTS = 3;

    private ViewPager pager;
    private FragmentPagerAdapter _fragmentPagerAdapter;
    /**
     * Passed to startResolutionForResult and matched in onActivityResult to recognise the answer
     * from the location-settings dialog.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    private List<Fragment> _fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/FuturaStd-Book.otf");

        // The completion flag is written to the preference file named by
        // Zapr.ZAPR_PREFERENCE_NAME; the editor is captured by the click listener below.
        final SharedPreferences pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = pref.edit();

        Button getStarted = (Button) findViewById(R.id.getStarted);
        getStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With FRAGMENTS at 3, positions 0 and 1 move to the next page (position 1 goes to
                // 2), and only position 2 records completion and starts registration.
                if (currentFragment < FRAGMENTS - 1) {
                    pager.setCurrentItem(currentFragment + 1);
                } else {
                    prefEditor.putBoolean("welcomescreen_completed", true);
                    // commit writes synchronously, so the flag is stored before the registration
                    // hand-off begins.
                    prefEditor.commit();
                    startRegistration();
                }
            }
        });

        addWelcomeScreens();
    }

    public void startRegistration() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Registration opens only when the GPS provider is enabled; otherwise the settings check
        // runs and onActivityResult opens it once the user turns location on.
        if(!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
        {
            settingsrequest();
        }
        else {

            // Finishing removes the welcome pager from the back stack, so pressing back in
            // Registration does not return here.
            Intent registration = new Intent(this, Registration.class);
            startActivity(registration);
            finish();
        }
    }
    public void settingsrequest()
    {
        // Built and connected only once, so repeated calls such as the retry after a declined
        // dialog reuse the same client, which onDestroy later disconnects.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            googleApiClient.connect();
        }
        LocationRequest locationRequest = LocationRequest.create();
        // High accuracy with a 30 second interval and 5 second fastest interval only describes
        // what the settings check must satisfy; no location updates are requested here.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // Asks Play services to show the enable-location dialog without its "never" option, so
        // each retry can ask the user again.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                // Status codes other than these three have no case, so no screen is opened for
                // them.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        startActivity(new Intent(LoginActivity.this, Registration.class));
                        finish();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(
                                    LoginActivity.this,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog, and registration opens without them.
                        startActivity(new Intent(LoginActivity.this, Registration.class));
                        finish();
                        break;
                }
            }
        });

    }

    public void addWelcomeScreens() {
        pager = (ViewPager) findViewById(R.id.pager);
        // A limit of 2 keeps every page of the three-page pager alive from any position, so
        // fragments are not destroyed and recreated while swiping.
        pager.setOffscreenPageLimit(2);
        // Replaces the list made at field initialisation; the adapter hands out these same three
        // instances instead of creating fragments on demand.
        _fragments = new ArrayList<Fragment>();
        _fragments.add(new Welcome_F1());
        _fragments.add(new Welcome_F3());
        _fragments.add(new Welcome_F4());

        _fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return FRAGMENTS;
            }

            @Override
            public Fragment getItem(int position) {
                return _fragments.get(position);
            }

        };

        pager.setAdapter(_fragmentPagerAdapter);
        pager.setCurrentItem(0);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                View dots = findViewById(R.id.dots);
                Button gettingStarted = (Button) findViewById(R.id.getStarted);

                currentFragment = arg0;

                // Pages 0 and 1 keep Get Started invisible while still holding its layout space
                // and show the dots matching the position; page 2 sets the get-started text, shows
                // the button and hides the dots, so after a page change the button can be tapped
                // only there.
                switch (arg0) {
                    case 0:
                        View skip = findViewById(R.id.skip);
                        skip.setVisibility(View.GONE);
                        dots.setVisibility(View.VISIBLE);
                        gettingStarted.setVisibility(View.INVISIBLE);
                        dots.setBackgroundResource(R.drawable.dots3_1);
                        gettingStarted.setText("Continue");
                        break;
                    case 1:
                        View skip1 = findViewById(R.id.skip);
                        skip1.setVisibility(View.GONE);
                        gettingStarted.setText("Continue");
                        dots.setVisibility(View.VISIBLE);
                        gettingStarted.setVisibility(View.INVISIBLE);
                        dots.setBackgroundResource(R.drawable.dots3_2);
                        break;
                    case 2:
                        View skip3 = findViewById(R.id.skip);
                        skip3.setVisibility(View.GONE);
                        gettingStarted.setText(getString(R.string.getstarted));
                        gettingStarted.setVisibility(View.VISIBLE);
                        dots.setVisibility(View.INVISIBLE);
                        dots.setBackgroundResource(R.drawable.dots3_3);
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location-settings request code is handled; any other code gets just the
        // superclass handling.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    // The user accepted the location dialog, so the same hand-off as a SUCCESS
                    // result follows.
                    case RESULT_OK:
                        startActivity(new Intent(this, Registration.class));
                        finish();
                        break;
                    // Declining runs the whole settings check again, so declining never opens
                    // Registration.
                    case RESULT_CANCELED:
                        settingsrequest();//keep asking
                        break;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The client exists only if settingsrequest ran at least once.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Required by the interfaces the client is built with in settingsrequest; these take no
     * action, and the settings check is issued without waiting for onConnected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
