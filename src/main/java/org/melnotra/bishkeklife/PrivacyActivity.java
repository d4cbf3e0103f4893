/*
 * Shows the privacy page in a WebView. On accept, it writes the consent flag to the default shared
 * preferences and then finishes with RESULT_OK, so the caller can either check the result or read
 * the flag back.
 */
package org.melnotra.bishkeklife;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

/**
 * Shows the privacy policy. Accepting it stores Config.YESPRIVACY and returns RESULT_OK; leaving
 * with Back stores nothing.
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before findViewById, or neither the WebView nor the accept
        // button would be found.
        setContentView(R.layout.activity_privacy);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(Config.URLPRIVACY);

        findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(PrivacyActivity.this).edit();
                editor.putBoolean(Config.YESPRIVACY, true);
                // commit writes synchronously, so the flag is already stored by the time the
                // caller sees RESULT_OK and reads it.
                editor.commit();
                // setResult has to come before finish for the caller's onActivityResult to receive
                // RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
