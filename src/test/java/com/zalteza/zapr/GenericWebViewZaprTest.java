/*
 * Drives GenericWebViewZapr under Robolectric through its page cycle. start opens the screen with
 * a url extra. loaded reports whether the shadow WebView loaded that URL and clears the record, so
 * each load is seen once. finishPage plays the system's end of a load: it sets the title the
 * shadow returns and calls the activity's WebViewClient. One test covers a good load and the
 * refresh item; the other covers a failed load whose dialog retries or closes the screen, worded
 * by whether a network is active.
 */
package com.zalteza.zapr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import in.zapr.zapreuropredictor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GenericWebViewZaprTest {

    private static final String URL = "http://www.example/pages/fifarules";

    @Test
    public void loadsTheUrlShowsThePageAndRefreshReloads() {
        GenericWebViewZapr activity = start();
        WebView web = activity.findViewById(R.id.wikiWeb);
        View bar = activity.findViewById(R.id.progressBar);
        // Opening the screen loads the URL at once and keeps the progress bar up until the page
        // finishes.
        assertTrue(loaded(web));
        assertEquals(View.VISIBLE, bar.getVisibility());

        finishPage(web, "Rules");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(loaded(web));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void aFailedPageOffersTryAgainOrCancelWordedByTheNetwork() {
        GenericWebViewZapr activity = start();
        WebView web = activity.findViewById(R.id.wikiWeb);
        View bar = activity.findViewById(R.id.progressBar);
        loaded(web);

        // A missing title counts as a failed page, like the title Webpage not available used
        // below. The web view and bar both hide and a dialog opens.
        finishPage(web, null);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Webpage not available.", shadowOf(dialog).getTitle().toString());
        // The positive button retries; the main looper is idled before checking for the reload.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(loaded(web));
        assertEquals(View.VISIBLE, bar.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network changes only the dialog's wording, and the negative button
        // then closes the screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        finishPage(web, "Webpage not available");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet available.", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static GenericWebViewZapr start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericWebViewZapr.class).putExtra("url", URL);
        return Robolectric.buildActivity(GenericWebViewZapr.class, intent).setup().get();
    }

    /** True when the page was (re)loaded since the last call. */
    private static boolean loaded(WebView web) {
        boolean loaded = URL.equals(shadowOf(web).getLastLoadedUrl());
        // Clearing the field makes a later call true only if loadUrl ran again in between.
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", null);
        return loaded;
    }

    /** The system's part: the page ends with this title (the shadow answers getTitle from this field). */
    private static void finishPage(WebView web, String title) {
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", title);
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
    }
}
