/*
 * Plays one YouTube video chosen by intent extras and shows its title, info and follow link,
 * either taken from those extras or, when an "action" extra is present, downloaded as XML by the
 * GetDetails background task. Like, share, report by email, open link and owner-only delete all go
 * through one click switch. Server calls use HttpClient.get with a JSON handler whose onSuccess
 * updates the views or SharedPreferences. Preferences hold the stored uid, a like flag per video
 * id and an hour stamp that throttles interstitial ads: onResume requests a fresh ad, and
 * onBackPressed shows it when loaded and visible, then finishes once it closes.
 */
package org.melnotra.bishkeklife;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class YoutubePlayerActivity extends YouTubeFailureRecoveryActivity implements
        YouTubePlayer.OnInitializedListener, View.OnClickListener {

    String youTubeId;
    String strInfo;
    String strTitle;
    String strFollowLink;
    String strUid;
    String action;
    String inviteLink;
    TextView txtFollowLink;
    TextView txtInfo;
    TextView txtTitle;
    ImageView imgLike;
    ImageView imgShare;
    ImageView imgMail;
    ImageView imgOpen;
    ImageView imgDelete;
    /**
     * Becomes true only when the checkowner request succeeds; the delete case in onClick does
     * nothing while it is false.
     */
    Boolean isOwner = false;
    SharedPreferences sp;
    /**
     * True from onResume until onPause, so onBackPressed never shows an ad while another screen
     * covers this one.
     */
    boolean isActivityIsVisible = true;
    InterstitialAd mInterstitialAd;
    /**
     * Hour stamp from the pattern yyyyMMddHH parsed as an int: ten digits, which stays below the
     * int maximum for years up to 2147.
     */
    int currentDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        youTubeId = intent.getStringExtra("youtube_id");
        strInfo = intent.getStringExtra("info");
        strTitle = intent.getStringExtra("title");
        strFollowLink = getIntent().getStringExtra("followlink");
        inviteLink = getIntent().getStringExtra("dynlink");

        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        // The API key comes from resources; initialization results arrive in
        // onInitializationSuccess on this activity.
        youTubeView.initialize(getString(R.string.youtube_key), this);
        txtInfo = (TextView) findViewById(R.id.txtInfo);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtFollowLink = (TextView) findViewById(R.id.txtFollowLink);
        txtFollowLink.setOnClickListener(this);

        action = intent.getStringExtra("action");

        imgLike = (ImageView) findViewById(R.id.imgLike);
        imgLike.setOnClickListener(this);
        imgShare = (ImageView) findViewById(R.id.imgShare);
        imgShare.setOnClickListener(this);
        imgMail = (ImageView)findViewById(R.id.imgMail);
        imgMail.setOnClickListener(this);
        imgDelete = (ImageView)findViewById(R.id.imgDelete);
        imgDelete.setOnClickListener(this);
        imgOpen = (ImageView)findViewById(R.id.imgOpen);
        imgOpen.setOnClickListener(this);
        // With an action extra the server's details replace the extras once GetDetails finishes;
        // without one the extras are shown directly.
        if (action != null) {
            new GetDetails().execute("https://livecams.example:9443/webcam/getdetail.php?video_id="
                    + youTubeId + "&action=getdetail");
        } else {
            txtInfo.setText(strInfo);
            txtTitle.setText(strTitle);
            if (strFollowLink.equals("http://")) {
                imgOpen.setVisibility(View.GONE);
            } else {
                txtFollowLink.setText(getResources().getString(R.string.followlink) + strFollowLink);
            }
        }
        // sp must be assigned before checkOwner and onResume, which both read it; onResume runs
        // after onCreate returns.
        sp =  PreferenceManager.getDefaultSharedPreferences(this);
        checkOwner();
    }

    /**
     * Sends the stored uid, or an empty string if none is stored, with the video id; any
     * successful JSON response marks this user as owner and reveals the delete icon. No failure
     * handler is set, so on error isOwner stays false.
     */
    public void checkOwner() {
        strUid = sp.getString("uid", "");
        RequestParams params = new RequestParams();
        params.put("video_id", youTubeId);
        params.put("uid", strUid);
        params.put("action", "checkowner");
        HttpClient.get("https://livecams.example:9443/webcam/getdetail.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                isOwner = true;
                imgDelete.setVisibility(View.VISIBLE);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Like state is stored under the video id itself and defaults to not liked.
        if (sp.getBoolean(youTubeId, false) == false ) {
            imgLike.setImageResource(R.mipmap.ic_action_like);
        } else {
            imgLike.setImageResource(R.mipmap.ic_action_liked);
        }
        isActivityIsVisible = true;
        // Each resume builds a new InterstitialAd, replacing the one held in mInterstitialAd.
        requestNewInterstitial();

    }

    @Override
    public void onBackPressed() {

        // Shows the ad only if it finished loading and the activity is visible; the close listener
        // then finishes the activity instead of running the default back handling.
        if (mInterstitialAd.isLoaded() && isActivityIsVisible) {
            // Next ad no earlier than the following hour
            putInt("sp_date2", currentDate + 1);
            mInterstitialAd.show();
            mInterstitialAd.setAdListener(new AdListener() {
                             @Override
                             public void onAdClosed() {
                                 super.onAdClosed();
                                 finish();
                             }
                         }

            );
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads an ad only when the stored stamp is lower than the current hour stamp. With no stored
     * value the default 0 lets the first load happen. After an ad is shown at stamp S, S+1 is
     * stored, so loading resumes only from stamp S+2 on.
     */
    private void requestNewInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        currentDate = Integer.parseInt(sdf.format(new Date()));
        int sp_date = sp.getInt("sp_date2", 0);
        if (sp_date < currentDate) {
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * commit writes synchronously, so the stamp is stored before the ad is shown.
     */
    public void putInt(String key, Integer value){
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    @Override
    public void onPause () {
        super.onPause();
        isActivityIsVisible = false;

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {

        // A restored player already holds the video and only resumes; otherwise the video is
        // loaded by id.
        if (!wasRestored) {
            player.loadVideo(youTubeId);
        } else {
            player.play();
        }
        // Reports the view to get.php; the response is ignored.
        RequestParams params = new RequestParams();
        params.put("video_id", youTubeId);
        HttpClient.get("https://livecams.example:9443/webcam/get.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgLike:
                // Toggles the like: an unliked video sends rate=up, a liked one rate=down. The
                // stored flag and icon change only in onSuccess, so a failed request leaves both
                // as they were.
                if (sp.getBoolean(youTubeId, false) == false) {
                    RequestParams params = new RequestParams();
                    params.put("video_id", youTubeId);
                    params.put("rate", "up");
                    HttpClient.get("https://livecams.example:9443/webcam/rate.php", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            putLiked(youTubeId, true);
                            imgLike.setImageResource(R.mipmap.ic_action_liked);
                        }
                    });
                } else {
                    RequestParams params = new RequestParams();
                    params.put("video_id", youTubeId);
                    params.put("rate", "down");
                    HttpClient.get("https://livecams.example:9443/webcam/rate.php", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            putLiked(youTubeId, false);
                            imgLike.setImageResource(R.mipmap.ic_action_like);
                        }
                    });
                }
            break;
            case R.id.imgShare:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // inviteLink comes from the "dynlink" extra or, after GetDetails, from the XML
                // dynLink tag.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.openkglive) + inviteLink);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.wheretosend)));
            break;
            case R.id.imgMail:
                // The report mail carries the video id in its subject so the recipient can
                // identify the video.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","abuse@livecams.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.abuse_subject) + youTubeId);
                emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.abuse_msg));
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
            break;
            case R.id.imgDelete:
                // The confirm button sends a delete request with the same uid used for checkowner
                // and closes the player only when the server answers successfully.
                if (isOwner) {
                    AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);
                    dialogBuild.setTitle(getResources().getString(R.string.delete_title));
                    dialogBuild.setMessage(getResources().getString(R.string.delete_msg));
                    dialogBuild.setPositiveButton(getResources().getString(R.string.btn_positive), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            RequestParams params = new RequestParams();
                            params.put("video_id", youTubeId);
                            params.put("uid", strUid);
                            params.put("action", "delete");
                            HttpClient.get("https://livecams.example:9443/webcam/getdetail.php", params, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    finish();
                                }
                            });
                        }
                    });
                    dialogBuild.setNegativeButton(getResources().getString(R.string.btn_negative), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    Dialog dialog = dialogBuild.create();
                    dialog.show();
                }
            break;
            // The follow link text and the open icon both launch strFollowLink in a viewer.
            case R.id.txtFollowLink:
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setData(Uri.parse(strFollowLink));
                startActivity(openIntent);
                break;
            case R.id.imgOpen:
                Intent openIntent2 = new Intent(Intent.ACTION_VIEW);
                openIntent2.setData(Uri.parse(strFollowLink));
                startActivity(openIntent2);
                break;
        }
    }

    /**
     * commit stores the flag synchronously under the given key, which callers pass as the video
     * id.
     */
    public void putLiked(String key, Boolean val){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    /**
     * Fetches the video's details off the main thread; doInBackground yields a Webcam or null, and
     * onPostExecute applies it to the views.
     */
    private class GetDetails extends AsyncTask<String, Void, Webcam> {

        Webcam webcam;

        @Override
        protected Webcam doInBackground(String... urls) {

            try
            {
                // On a parse or network exception the trace is printed and webcam keeps its
                // previous value, null on a first run.
                webcam = parse(urls[0]);

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return webcam;
        }

        @Override
        protected void onPostExecute(Webcam webcam) {
            // Download or parsing failed
            if (webcam == null) {
                return;
            }
            txtTitle.setText(webcam.getTitle());
            txtInfo.setText(webcam.getInfo());
            inviteLink = webcam.getDynLink();
            // The follow link is the value of the XML provider tag, stored through setDescr.
            strFollowLink = webcam.getDescr();
            if (strFollowLink.equals("http://")) {
                imgOpen.setVisibility(View.GONE);
            } else {
                imgOpen.setVisibility(View.VISIBLE);
                txtFollowLink.setText(getResources().getString(R.string.followlink) + strFollowLink);
            }
        }

        /**
         * Opens a GET connection with a 15 second connect and 10 second read timeout and returns
         * the response body; connection failures surface as IOException to parse.
         */
        private InputStream downloadUrl(String urlString) throws IOException {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Start the query
            conn.connect();
            return conn.getInputStream();
        }

        /**
         * Walks the pull-parser events and reads each start tag's "value" attribute. A webcam tag
         * creates a new Webcam, and title, provider, dynLink and info tags, matched
         * case-insensitively, fill the current one. If several webcam tags appear, the last is
         * returned; with none, the result is null.
         */
        public Webcam parse(String urlString) throws XmlPullParserException, IOException {

            Webcam tempWEBCAM = null;
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(downloadUrl(urlString), null);
            while(parser.getEventType() != XmlPullParser.END_DOCUMENT)
            {
                String tagName = parser.getName();
                String tagVal = parser.getAttributeValue(null, "value");
                switch(parser.getEventType())
                {
                    case XmlPullParser.START_TAG:
                        if(tagName.equalsIgnoreCase("webcam"))
                        {
                            tempWEBCAM = new Webcam();
                        }
                        else if(tagName.equalsIgnoreCase("title"))
                        {
                            tempWEBCAM.setTitle(tagVal);
                        }
                        else if(tagName.equalsIgnoreCase("provider"))
                        {
                            tempWEBCAM.setDescr(tagVal);
                        }
                        else if(tagName.equalsIgnoreCase("dynLink"))
                        {
                            tempWEBCAM.setDynLink(tagVal);
                        }
                        else if (tagName.equalsIgnoreCase("info"))
                        {
                            tempWEBCAM.setInfo(tagVal);
                        }
                        break;
                }
                // Advancing after each event is what moves the loop toward END_DOCUMENT.
                parser.next();
            }
            return tempWEBCAM;

        }
    }
}
