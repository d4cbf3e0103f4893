/*
 * Shows a thumbnail of a shared video, collects a title, follow link and description, and passes
 * them with the video Uri and the stored uid to SelectCategoryActivity. The Uri arrives in the
 * EXTRA_STREAM extra. getRealPathFromURI turns it into a file path so the thumbnail can be read.
 * When the category screen replies with RESULT_OK, the chosen category is handed back to whichever
 * activity started this one, and this screen finishes. On every resume, PrivacyActivity is opened
 * on top while the privacy flag in default shared preferences is unset.
 */
package org.melnotra.bishkeklife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public class AddVideoActivity extends AppCompatActivity {
    EditText txtTitle;
    EditText txtFollowLink;
    EditText txtInfo;
    ImageView imgView;
    MenuItem actionSendItem;
    String strTitle;
    String strInfo;
    String strFollowLink;
    String strUid;
    Bitmap bitmap;
    String videoPath;
    String tmpFilePath;
    int intCategory;
    Boolean compressed = false;
    Boolean submitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_video);


        // The Uri is kept as its text form, which Uri.parse below reads back and the category
        // screen receives unchanged.
        videoPath = getIntent().getExtras().get(Intent.EXTRA_STREAM).toString();

        txtTitle = (EditText) findViewById(R.id.txtTitle);
        txtFollowLink = (EditText) findViewById(R.id.txtFollowLink);
        txtInfo = (EditText) findViewById(R.id.txtInfo);
        imgView = (ImageView) findViewById(R.id.imageView2);

        // createVideoThumbnail needs a file path rather than a content Uri, hence the lookup.
        // MINI_KIND asks for a small frame, and a null result leaves the ImageView empty.
        bitmap = ThumbnailUtils.createVideoThumbnail(getRealPathFromURI(this, Uri.parse(videoPath)), MediaStore.Images.Thumbnails.MINI_KIND);
        imgView.setImageBitmap(bitmap);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty uid is sent onward when none has been stored yet.
        strUid = prefs.getString("uid", "");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read at click time, so edits made after onCreate are included.
                strTitle = txtTitle.getText().toString();
                strFollowLink = txtFollowLink.getText().toString();
                strInfo = txtInfo.getText().toString();


                Intent intent = new Intent(AddVideoActivity.this, SelectCategoryActivity.class);
                intent.putExtra(Config.TYPE, "video");
                intent.putExtra(Config.TITLE, strTitle);
                intent.putExtra(Config.INFO, strInfo);
                intent.putExtra(Config.FOLLOWLINK, strFollowLink);
                intent.putExtra(Config.UID, strUid);
                intent.putExtra(Intent.EXTRA_STREAM, videoPath);

                // The request code marks the reply so onActivityResult can pick it out; the
                // category comes back there, not here.
                startActivityForResult(intent, Config.RC_SELECT_CATEGORY);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean yesprivacy = prefs.getBoolean(Config.YESPRIVACY, false);
        // This runs on each resume, including the return from PrivacyActivity, so the privacy
        // screen comes back until the flag is true.
        if (!yesprivacy) {
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivity(intent);
        }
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
                    // setResult comes before finish so the caller receives the category. Any other
                    // result code leaves this form open for another try.
                    finish();
                }
                break;
        }

    }


    /**
     * Maps a content Uri to a file path using the DATA column of the first result row. A Uri that
     * no provider answers with that column, such as a file Uri, gives its own path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            // A null cursor or a missing DATA column both give -1, which sends control to the
            // fallback.
            int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) return contentUri.getPath();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
