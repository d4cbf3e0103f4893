/*
 * Builds a list of categories from the categories_array resource. A tap turns the add screen's
 * intent extras into one multipart POST to Config.URLPOST. The tapped position is both the
 * category index sent to the service and the one handed back in the result. A video named by
 * EXTRA_STREAM is attached as an input stream, while a YouTube post carries only the id. The
 * screen finishes only from the JSON success callback.
 */
package org.melnotra.bishkeklife;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * Lists the categories. Picking one posts the fields received from an add screen, with the YouTube
 * id or the video itself, to the service under that category's index. Once the service has taken
 * it, the screen returns RESULT_OK with Config.CATEGORY; otherwise it stays open.
 */
public class SelectCategoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ListView is the whole content view, so no layout resource is involved.
        ListView listView = new ListView(this);
        listView.setAdapter(ArrayAdapter.createFromResource(this, R.array.categories_array,
                android.R.layout.simple_list_item_1));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts from 0 in the array's order, so tapping the first listed
                // category sends 0 and tapping the second sends 1.
                post(position);
            }
        });
        setContentView(listView);
    }

    private void post(final int category) {
        Intent intent = getIntent();
        RequestParams params = new RequestParams();
        params.put(Config.TYPE, intent.getStringExtra(Config.TYPE));
        params.put(Config.TITLE, intent.getStringExtra(Config.TITLE));
        params.put(Config.INFO, intent.getStringExtra(Config.INFO));
        params.put(Config.FOLLOWLINK, intent.getStringExtra(Config.FOLLOWLINK));
        params.put(Config.UID, intent.getStringExtra(Config.UID));
        params.put(Config.CATEGORY, category);
        params.put(Config.YOUTUBE_ID, intent.getStringExtra(Config.YOUTUBE_ID));
        // The stream extra is read as a String, so the sender has to put the Uri's string form
        // rather than a Parcelable Uri.
        String stream = intent.getStringExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            Uri uri = Uri.parse(stream);
            try {
                params.put("video", getContentResolver().openInputStream(uri),
                        uri.getLastPathSegment(), getContentResolver().getType(uri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the Uri can't be opened, nothing is posted and the screen stays as it is.
                return;
            }
        }
        // Only a successful reply that parses as a JSON object reaches onSuccess and closes the
        // screen.
        HttpClient.post(Config.URLPOST, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Intent returnIntent = new Intent();
                // category is final so that the callback, which runs later on the looper, returns
                // the same index that was posted.
                returnIntent.putExtra(Config.CATEGORY, category);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }
}
