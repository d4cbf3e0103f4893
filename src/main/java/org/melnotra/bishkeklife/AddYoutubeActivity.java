/*
 * Takes a shared YouTube link, extracts the video id, and fills the title, description, follow
 * link and thumbnail from the YouTube Data API. The edited fields and the id then go to
 * SelectCategoryActivity, whose chosen category is relayed back to this screen's caller before it
 * finishes. onResume shows PrivacyActivity while the privacy flag is unset and also starts the API
 * lookup. strThumb is set only after a reply has been fully read, and once it is set, later
 * resumes neither refetch nor overwrite the user's edits. The lookup is asynchronous, so the
 * fields may fill after the screen appears, and a tap before then sends whatever the fields hold.
 */
package org.melnotra.bishkeklife;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddYoutubeActivity extends AppCompatActivity {
    EditText txtTitle;
    EditText txtFollowLink;
    EditText txtInfo;
    ImageView imgView;
    String strTitle;
    String strInfo;
    String strFollowLink;
    String strUid;
    String strThumb;
    String youtubeUrl;
    String youtube_id;
    int intCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_youtube);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        txtTitle = (EditText) findViewById(R.id.txtTitle);
        txtFollowLink = (EditText) findViewById(R.id.txtFollowLink);
        txtInfo = (EditText) findViewById(R.id.txtInfo);
        imgView = (ImageView) findViewById(R.id.imageView2);

        youtubeUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // youtube_id is null when the text matches none of the accepted link forms.
        youtube_id = getYoutube_id(youtubeUrl);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty uid is sent onward when none has been stored yet.
        strUid = prefs.getString("uid", "");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                strTitle = txtTitle.getText().toString();
                strFollowLink = txtFollowLink.getText().toString();
                strInfo = txtInfo.getText().toString();

                Intent intent = new Intent(AddYoutubeActivity.this, SelectCategoryActivity.class);
                intent.putExtra(Config.TYPE, "youtube");
                intent.putExtra(Config.TITLE, strTitle);
                intent.putExtra(Config.FOLLOWLINK, strFollowLink);
                intent.putExtra(Config.INFO, strInfo);
                intent.putExtra(Config.UID, strUid);
                intent.putExtra(Config.YOUTUBE_ID, youtube_id);

                // The category chosen on the next screen comes back through onActivityResult.
                startActivityForResult(intent, Config.RC_SELECT_CATEGORY);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case Config.RC_SELECT_CATEGORY:
                if (resultCode == RESULT_OK) {
                    // Category 0 is used if the reply carries no category extra.
                    intCategory = data.getIntExtra(Config.CATEGORY, 0);
                    // Return the result to the calling activity
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(Config.CATEGORY, intCategory);
                    setResult(Activity.RESULT_OK, returnIntent);
                    // Any result other than RESULT_OK leaves this form open.
                    finish();
                }
                break;
        }
    }

    private String getYoutube_id(String youtubeUrl) {
        Pattern p = Pattern.compile("^(?:http(?:s)?:\\/\\/)?(?:www\\.)?(?:m\\.)?(?:youtu\\.be\\/|youtube\\.com\\/(?:(?:watch)?\\?(?:.*&)?v(?:i)?=|(?:embed|v|vi|user)\\/))([^\\?&\\\"'>]+)");
        Matcher m = p.matcher(youtubeUrl);

        // Because the pattern starts with ^, find still needs the link at the very start of the
        // text, so any leading words make this return null.
        if (m.find()) return m.group(1);
        else return null;
    }


    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean yesprivacy = prefs.getBoolean(Config.YESPRIVACY, false);
        if (!yesprivacy) {
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivity(intent);
        }


        // The fields are filled from the API until it has answered once. After that a return to the
        // screen keeps what the user typed.
        if (strThumb != null) return;
        // part=snippet asks only for the snippet block, which holds the title, description and
        // thumbnails read below.
        String url = "https://www.googleapis.com/youtube/v3/videos?key=" + getString(R.string.youtube_key) +
                "&part=snippet&id=" + youtube_id;
        // Only a successful JSON-object reply is handled. After any other outcome, strThumb stays
        // null and the next resume tries again.
        HttpClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // An empty items array, for instance for an unknown id, makes get(0) throw a
                    // JSONException. It is caught below, and no field is changed.
                    JSONObject items = (JSONObject) response.getJSONArray("items").get(0);
                    JSONObject snippet = items.getJSONObject("snippet");
                    JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                    JSONObject high = thumbnails.getJSONObject("high");

                    txtTitle.setText(snippet.getString("title"));
                    txtInfo.setText(snippet.getString("description"));
                    txtFollowLink.setText(youtubeUrl);
                    // The thumbnail URL is stored last among the fields and only after every key
                    // lookup above has succeeded, which marks the prefill as done for onResume.
                    strThumb = high.getString("url");
                    Picasso.with(AddYoutubeActivity.this).load(strThumb).into(imgView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
