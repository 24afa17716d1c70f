/*
 * Tests LoginActivity's three-page welcome pager under Robolectric. The dots image follows the
 * page, and the button appears only on the last page, where its label and click depend on whether
 * GPS is on. Both paths save welcomescreen_completed. With GPS on, the click goes straight to
 * Registration; with it off, the click asks for location settings and waits for that result.
 */
package com.zalteza.zapr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.zalteza.zaprSdkBase.Zapr;

import in.zapr.zapreuropredictor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torrolia.Registration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void lastPageButtonOpensRegistration() {
        LoginActivity login = start(true);
        ViewPager pager = login.findViewById(R.id.pager);
        View dots = login.findViewById(R.id.dots);
        Button button = login.findViewById(R.id.getStarted);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(View.INVISIBLE, button.getVisibility());

        pager.setCurrentItem(1);
        assertEquals(R.drawable.dots3_2, shadowOf(dots.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Pages count from 0, so index 2 is the last of the 3, where the dots give way to the
        // button.
        pager.setCurrentItem(2);
        assertEquals(View.INVISIBLE, dots.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Get Started", button.getText().toString());

        // The click saves the flag, starts Registration and finishes this screen, all before the
        // click returns.
        button.performClick();
        assertTrue(prefs(login).getBoolean("welcomescreen_completed", false));
        assertEquals(Registration.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void pageStatesAndGpsOffAsksForLocationSettings() {
        LoginActivity login = start(false);
        ViewPager pager = login.findViewById(R.id.pager);
        View dots = login.findViewById(R.id.dots);
        Button button = login.findViewById(R.id.getStarted);
        // Going to the last page and back checks that leaving it restores the dots and hides the
        // button again.
        pager.setCurrentItem(2);
        pager.setCurrentItem(0);
        assertEquals(R.drawable.dots3_1, shadowOf(dots.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals("Continue", button.getText().toString());

        pager.setCurrentItem(2);
        // With GPS off, the click builds the Google API client for the location check instead of
        // leaving the screen.
        button.performClick();
        assertTrue(prefs(login).getBoolean("welcomescreen_completed", false));
        assertNotNull(login.googleApiClient);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // The location dialog's answer: cancel asks again, turning location on opens registration.
        login.onActivityResult(LoginActivity.REQUEST_CHECK_SETTINGS, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        login.onActivityResult(LoginActivity.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        assertEquals(Registration.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    private static LoginActivity start(boolean gpsOn) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // GPS is set after setup, so the activity can only see it in code that runs later, such as
        // page changes and clicks.
        shadowOf((LocationManager) login.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        return login;
    }

    private static android.content.SharedPreferences prefs(Context c) {
        // The SDK-named preference file where the activity stores welcomescreen_completed.
        return c.getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
