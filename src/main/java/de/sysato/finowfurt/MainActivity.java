package de.sysato.finowfurt;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

/**
 * Opened by a tap on the widget; shows the station's current weather page.
 */
public class MainActivity
    extends Activity
{
    private static final String TAG_NAME = "MainActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Ws.DEV) Log.i(TAG_NAME, "onCreate");

        WebView webView = new WebView(this);
        // The WebView is the whole content view; the tests find it as the first child of
        // android.R.id.content.
        setContentView(webView);
        webView.loadUrl(Ws.WEB_URL);
    }
}
