/*
 * Shows the web page whose address arrives in the "url" intent extra, in a WebView with a progress
 * bar and a refresh menu item. onCreate reads the address, onStart loads it and attaches the
 * NoBrowser client, and that client runs the progress bar and decides when a load has failed. A
 * failed load hides the WebView and opens a dialog whose "Try again" reloads the same address and
 * whose "Cancel" closes the activity. The client, the menu and the dialog share the isPBAnimating
 * and noInternetDialogShowing flags.
 */
package com.zalteza.zapr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import in.zapr.zapreuropredictor.R;

public class GenericWebViewZapr extends BaseActivity {
    /**
     * Set once in onCreate and reused by every reload, so refresh and Try again load this original
     * address rather than a page reached by following links.
     */
    String url;
    private WebView webView;
    private ProgressBar pd;
    /**
     * Guards onPageStarted so the progress animation is started once until refresh resets the
     * flag.
     */
    boolean isPBAnimating;
    /**
     * Set just before the dialog is shown and cleared by either button, so a second failed load
     * while the dialog is up does not open another one.
     */
    protected boolean noInternetDialogShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wiki_layout);
        pd=(ProgressBar) findViewById(R.id.progressBar);
        this.url = getIntent().getStringExtra("url");
    }

    @Override
    protected void onStart() {
        super.onStart();
        try{
            // Running in onStart rather than onCreate means the page loads again each time the
            // activity becomes visible.
            webView=(WebView) findViewById(R.id.wikiWeb);
            webView.loadUrl(url);
            webView.setWebViewClient(new NoBrowser());
        }
        catch (Exception e){e.printStackTrace();}
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId()==R.id.refresh){
            // Clearing the flag and showing the bar lets onPageStarted run the animation again for
            // this reload.
            try{isPBAnimating=false;
                pd.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
                webView.setWebViewClient(new NoBrowser());
            }
            catch (Exception e){e.printStackTrace();}
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new dialog is built on each call; Try again reloads and shows the bar, and the next
     * onPageFinished decides again between showing the page and this dialog.
     */
    public void noInternetDialog(String noInternetMessage,String noInternetTitle){
        try
        {
            AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(GenericWebViewZapr.this,AlertDialog.THEME_HOLO_DARK);
            noInternetDialog.setMessage(noInternetMessage);
            noInternetDialog.setTitle(noInternetTitle);
            noInternetDialog.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    noInternetDialogShowing=false;
                    try{
                        webView.loadUrl(url);
                        pd.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            noInternetDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    noInternetDialogShowing=false;
                    finish();
                }
            });

            // With cancel disabled the back key cannot dismiss the dialog, so the user must pick
            // one of the two buttons.
            noInternetDialog.setCancelable(false);

            if(!noInternetDialogShowing){
                noInternetDialogShowing = true;
                noInternetDialog.show();
            }
            noInternetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    noInternetDialogShowing=false;
                }
            });
        }catch (Exception e){e.printStackTrace();}
    }

    private class NoBrowser extends WebViewClient {
        /**
         * Returning false keeps link navigation inside this WebView instead of handing it to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.v("Page", "Started");
            if(!isPBAnimating) {
                Log.v("Showing","PB");
                pd.animate();
                isPBAnimating = true;
            }
        }

        public void onPageFinished(WebView view,String url){
            super.onPageFinished(view,url);
            String webpageTitle = view.getTitle();
            String errorMessage = "";
            String errorTitle = "";
            // A null title or the exact title "Webpage not available" counts as a failed load; a
            // page titled "Scores" becomes visible, while a null title hides the WebView and opens
            // the dialog.
            if(webpageTitle!=null && !webpageTitle.equals("Webpage not available")){
                webView.setVisibility(View.VISIBLE);
            }else{
                webView.setVisibility(View.GONE);

                // The inherited network check only picks which message and title the dialog shows;
                // both branches open the same dialog.
                if(!isNetworkAvailable()){
                    errorMessage = "It appears that you have lost internet connectivity. Try again when connectivity resumes.";
                    errorTitle = "No internet available.";
                }else{
                    errorMessage = "It appears that requested webpage is unavailable as of now. Please try again later.";
                    errorTitle = "Webpage not available.";
                }
                noInternetDialog(errorMessage,errorTitle);
            }
            // The bar is looked up again if the field is null, then stopped and hidden after both
            // successful and failed loads.
            if(pd== null){
                pd=(ProgressBar) findViewById(R.id.progressBar);
            }
            pd.clearAnimation();
            pd.setVisibility(View.GONE);
        }
        /**
         * Only logs the code; failures are detected through the page title in onPageFinished.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
