package org.melnotra.bishkeklife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubePlayerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends AppTestBase {
    // The main screen's first page, newest first.
    private static final int MARKET = 0;
    private static final int SNOW = 1;

    /** Opens the player as a tap on that row of the main screen's list does. */
    private static YoutubePlayerActivity openRow(int row) throws InterruptedException {
        MainActivity main = startApp();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.my_recycler_view);
        waitFor(() -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
        return open(YoutubePlayerActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static Intent clickAndGetStarted(YoutubePlayerActivity player, int id) {
        player.findViewById(id).performClick();
        return shadowOf(player).getNextStartedActivity();
    }

    @Test
    public void playsTheVideoAndCountsTheView() throws Exception {
        YoutubePlayerActivity player = openRow(SNOW);
        YouTubePlayerView view = (YouTubePlayerView) player.findViewById(R.id.youtube_view);
        assertEquals("news0000004", view.getPlayer().getVideoId());
        assertEquals("Snow in the old park", text(player, R.id.txtTitle));
        waitFor(() -> service.video("news0000004").views == 13);

        view.initialize("", player);
        assertEquals(player.getString(R.string.player_error, "INVALID_DEVELOPER_KEY"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionExtraTakesTheDetailsFromTheService() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubePlayerActivity.class);
        intent.putExtra(Config.YOUTUBE_ID, "news0000005");
        intent.putExtra(Config.ACTION, "open");
        YoutubePlayerActivity player = open(YoutubePlayerActivity.class, intent);
        waitFor(() -> text(player, R.id.txtTitle).equals("Market day"));
        assertEquals("Fresh fruit at the central market", text(player, R.id.txtInfo));
        assertEquals("Link: https://news.example/market", text(player, R.id.txtFollowLink));
        assertEquals(StubWebService.BASE + "/v/news0000005", player.inviteLink);

        intent.putExtra(Config.YOUTUBE_ID, "unknown0001");
        YoutubePlayerActivity unknown = open(YoutubePlayerActivity.class, intent);
        waitForRequest("/webcam/getdetail.php?video_id=unknown0001");
        assertEquals("", text(unknown, R.id.txtTitle));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.imgOpen).getVisibility());
    }

    @Test
    public void likeThenUnlikeMovesTheRate() throws Exception {
        YoutubePlayerActivity player = openRow(SNOW);
        ImageView like = (ImageView) player.findViewById(R.id.imgLike);
        like.performClick();
        waitFor(() -> prefs().getBoolean("news0000004", false));
        assertEquals(1, service.video("news0000004").rate);
        assertEquals(R.mipmap.ic_action_liked, shadowOf(like.getDrawable()).getCreatedFromResId());
        like.performClick();
        waitFor(() -> !prefs().getBoolean("news0000004", true));
        assertEquals(0, service.video("news0000004").rate);
        assertEquals(R.mipmap.ic_action_like, shadowOf(like.getDrawable()).getCreatedFromResId());

        // A request that fails changes neither: here the service no longer knows the video.
        service.video("news0000004").id = "gone";
        service.requests.clear();
        like.performClick();
        waitForRequest("/webcam/rate.php");
        assertFalse(prefs().getBoolean("news0000004", false));
        assertEquals(R.mipmap.ic_action_like, shadowOf(like.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheInviteLink() throws Exception {
        YoutubePlayerActivity player = openRow(SNOW);
        Intent chooser = clickAndGetStarted(player, R.id.imgShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(player.getString(R.string.openkglive) + StubWebService.BASE + "/v/news0000004",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportMailsTheAbuseAddress() throws Exception {
        YoutubePlayerActivity player = openRow(SNOW);
        Intent mail = clickAndGetStarted(player, R.id.imgMail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("abuse@livecams.example", mail.getData().getSchemeSpecificPart());
        assertEquals(player.getString(R.string.abuse_subject) + "news0000004",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void followLinkOpensItAndIsHiddenWhenEmpty() throws Exception {
        YoutubePlayerActivity player = openRow(MARKET);
        assertEquals("https://news.example/market", clickAndGetStarted(player, R.id.txtFollowLink).getDataString());
        Intent open = clickAndGetStarted(player, R.id.imgOpen);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://news.example/market", open.getDataString());

        assertEquals(View.GONE, openRow(SNOW).findViewById(R.id.imgOpen).getVisibility());
    }

    @Test
    public void onlyTheUploaderDeletes() throws Exception {
        prefs().edit().putString(Config.UID, "u-anna").commit();
        YoutubePlayerActivity other = openRow(SNOW);
        waitForRequest("/webcam/getdetail.php");
        assertEquals(View.GONE, other.findViewById(R.id.imgDelete).getVisibility());
        other.findViewById(R.id.imgDelete).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        prefs().edit().putString(Config.UID, "u-bek").commit();
        YoutubePlayerActivity owner = openRow(SNOW);
        waitFor(() -> owner.findViewById(R.id.imgDelete).getVisibility() == View.VISIBLE);
        owner.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        waitFor(owner::isFinishing);
        assertNull(service.video("news0000004"));
    }

    @Test
    public void backShowsTheAdOnceAnHour() throws Exception {
        YoutubePlayerActivity player = openRow(SNOW);
        player.onBackPressed();
        assertFalse(player.isFinishing());
        int hour = Integer.parseInt(new SimpleDateFormat("yyyyMMddHH").format(new Date()));
        assertEquals(hour + 1, prefs().getInt("sp_date2", 0));
        waitFor(player::isFinishing);

        YoutubePlayerActivity again = openRow(SNOW);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
