/*
 * Drives the adding flows end to end: privacy consent as a gate, a YouTube link resolved to its
 * title and details through the data API, a picked or shared video, and the category screen's
 * post. It then checks that the new videos lead their category's feed. A content provider
 * registered for PICKED's authority plays the gallery. It is backed by a temp file whose metadata
 * and one frame are registered with the shadow retriever, so a thumbnail can be made from it. Each
 * test sets the consent flag first, since every flow branches on it.
 */
package org.melnotra.bishkeklife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class AddingTest extends AppTestBase {
    /**
     * The authority gallery.test is the one setUpGallery registers GalleryProvider under, so the
     * app's resolver reaches that provider for this Uri.
     */
    private static final Uri PICKED = Uri.parse("content://gallery.test/video/7");
    /**
     * Arbitrary bytes: the upload is only compared with them, so they never need to decode as
     * video.
     */
    private static final byte[] VIDEO = "not really a video".getBytes();
    /**
     * Static because the provider is instantiated by Robolectric and can reach the file only
     * through a static field; setUpGallery replaces it before each test.
     */
    private static File videoFile;

    /** The gallery's part, which the host plays: the picked video's file path and bytes. */
    public static class GalleryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with one row whose DATA column holds the file's path, so a
            // lookup of the picked video's path finds the temp file.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
            cursor.addRow(new Object[]{videoFile.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Hands out the real file read-only, so openInputStream on PICKED yields exactly
            // VIDEO.
            return ParcelFileDescriptor.open(videoFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // The category screen sends this type as the upload's content type.
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // None of the flows write to the gallery, so insert, delete and update just return
            // null or zero to satisfy the abstract class.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUpGallery() throws Exception {
        // The file is written before the provider is registered, so every read in the test sees
        // VIDEO.
        videoFile = File.createTempFile("picked", ".mp4");
        Files.write(videoFile.toPath(), VIDEO);
        Robolectric.setupContentProvider(GalleryProvider.class, PICKED.getAuthority());
        // Metadata is keyed by the file path: 320 by 240 pixels and 2000 ms long.
        ShadowMediaMetadataRetriever.addMetadata(videoFile.getPath(),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(videoFile.getPath(),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(videoFile.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // One 320 by 240 frame is registered at 1000000 microseconds, one second into the 2000 ms
        // clip, so a frame request for that time gets a bitmap.
        ShadowMediaMetadataRetriever.addFrame(videoFile.getPath(), 1000000,
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    private static void setPrivacy(boolean accepted) {
        // commit stores the flag synchronously, before the next click reads it.
        prefs().edit().putBoolean(Config.YESPRIVACY, accepted).commit();
    }

    private static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next start
        // and the same intent is never returned twice.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks an entry of the main screen's floating add menu: 0 a video, 1 a YouTube link. */
    private static Intent clickAdd(MainActivity main, int item) {
        // Items are indexed in the floating menu's order; started then takes the intent that the
        // click launched.
        fragment(main).actionMenu.getSubActionItems().get(item).view.performClick();
        return started(main);
    }

    /** Where Android sends a share of that type into the app. */
    private static String shareTarget(Intent share) {
        // resolveActivity matches the share against the manifest's intent filters; the activity
        // name shows which screen receives it.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share, 0).activityInfo.name;
    }

    @Test
    public void privacyConsentGatesAddingAndResumesTheAction() throws Exception {
        MainActivity main = startApp();
        Intent privacy = clickAdd(main, 1);
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyActivity page = open(PrivacyActivity.class, privacy);
        assertEquals(Config.URLPRIVACY, shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.findViewById(R.id.btnAccept).performClick();
        assertTrue(prefs().getBoolean(Config.YESPRIVACY, false));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Passing the page's RESULT_OK back to the main screen resumes the action that was tapped;
        // for item 1 that is the link dialog.
        shadowOf(main).receiveResult(privacy, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Consent is cleared again to show that the gate also guards the video entry; once
        // resumed, item 0 fires ACTION_PICK.
        setPrivacy(false);
        privacy = clickAdd(main, 0);
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        shadowOf(main).receiveResult(privacy, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_PICK, started(main).getAction());

        setPrivacy(true);
        assertEquals("video/*", clickAdd(main, 0).getType());

        // Shares straight into the add screens are gated too: without consent, each one starts the
        // privacy page.
        setPrivacy(false);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://youtu.be/concert0001");
        assertEquals(PrivacyActivity.class.getName(),
                started(open(AddYoutubeActivity.class, share)).getComponent().getClassName());
        share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, PICKED);
        assertEquals(PrivacyActivity.class.getName(),
                started(open(AddVideoActivity.class, share)).getComponent().getClassName());
    }

    @Test
    public void youtubeLinkFillsTheFieldsFromTheDataApi() throws Exception {
        setPrivacy(true);
        MainActivity main = startApp();
        // Consent is already set, so item 1 shows the link dialog immediately.
        clickAdd(main, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtLink)).setText("https://youtu.be/concert0001");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The link is looked up with a background request, so the test waits until the main screen
        // starts something.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent link = started(main);
        assertEquals(AddYoutubeActivity.class.getName(), link.getComponent().getClassName());

        ActivityController<AddYoutubeActivity> screen = Robolectric.buildActivity(AddYoutubeActivity.class, link).setup();
        AddYoutubeActivity add = screen.get();
        waitFor(() -> text(add, R.id.txtTitle).equals("Open-air concert"));
        assertEquals("A band plays in the park on a summer night", text(add, R.id.txtInfo));
        assertEquals("https://youtu.be/concert0001", text(add, R.id.txtFollowLink));
        waitFor(() -> ((ImageView) add.findViewById(R.id.imageView2)).getDrawable() != null);
        // The user's edit stays when the screen comes back from another one.
        ((EditText) add.findViewById(R.id.txtTitle)).setText("Park concert");
        // Passing through restart and resume, then letting late answers arrive, shows that a
        // reload doesn't overwrite the user's edit.
        screen.pause().stop().restart().resume();
        settle();

        add.findViewById(R.id.fab).performClick();
        Intent select = started(add);
        assertEquals(SelectCategoryActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("youtube", select.getStringExtra(Config.TYPE));
        // Only the id is taken from the link, without the host.
        assertEquals("concert0001", select.getStringExtra(Config.YOUTUBE_ID));
        assertEquals("Park concert", select.getStringExtra(Config.TITLE));
    }

    @Test
    public void sharedTextGivesTheIdOfEachUrlFormOrLeavesTheFieldsToType() throws Exception {
        setPrivacy(true);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        assertEquals(AddYoutubeActivity.class.getName(), shareTarget(share));
        for (String url : new String[]{"https://www.youtube.com/watch?v=concert0001&t=5",
                "http://m.youtube.com/embed/concert0001", "youtu.be/concert0001"}) {
            // The same share intent is reused; putExtra replaces EXTRA_TEXT on each round, so each
            // URL form is checked on its own.
            AddYoutubeActivity add = open(AddYoutubeActivity.class, share.putExtra(Intent.EXTRA_TEXT, url));
            assertEquals("concert0001", add.youtube_id);
        }
        for (String text : new String[]{"https://youtu.be/unknown0001", "see the park concert"}) {
            // The log is cleared first, so waitForRequest is satisfied only by this screen's
            // request.
            service.requests.clear();
            AddYoutubeActivity add = open(AddYoutubeActivity.class, share.putExtra(Intent.EXTRA_TEXT, text));
            // Both an unknown id and plain text still query /youtube/v3/videos; when no video is
            // found, the title and follow link stay empty for the user to fill in.
            waitForRequest("/youtube/v3/videos");
            assertEquals("", text(add, R.id.txtTitle));
            assertEquals("", text(add, R.id.txtFollowLink));
        }
    }

    @Test
    public void pickedOrSharedVideoGoesToTheCategoryScreen() throws Exception {
        setPrivacy(true);
        MainActivity main = startApp();
        Intent pick = clickAdd(main, 0);
        // The gallery's answer carries PICKED as its data; the main screen then opens the video
        // add screen with it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
        Intent picked = started(main);
        assertEquals(AddVideoActivity.class.getName(), picked.getComponent().getClassName());
        assertEquals(AddVideoActivity.class.getName(),
                shareTarget(new Intent(Intent.ACTION_SEND).setType("video/mp4")));

        AddVideoActivity add = open(AddVideoActivity.class, picked);
        // The thumbnail is made from the registered frame and is already present right after
        // setup.
        assertNotNull(((ImageView) add.findViewById(R.id.imageView2)).getDrawable());
        ((EditText) add.findViewById(R.id.txtTitle)).setText("Fountain at night");
        add.findViewById(R.id.fab).performClick();
        Intent select = started(add);
        assertEquals("video", select.getStringExtra(Config.TYPE));
        assertEquals("Fountain at night", select.getStringExtra(Config.TITLE));
        // The stream goes on as the Uri's string form, which the category screen parses back into
        // a Uri.
        assertEquals(PICKED.toString(), select.getStringExtra(Intent.EXTRA_STREAM));

        // A share of a file Uri, which no provider answers, takes the thumbnail from its path.
        add = open(AddVideoActivity.class, new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile)));
        assertNotNull(((ImageView) add.findViewById(R.id.imageView2)).getDrawable());
    }

    /** Posts what the add screen sends under category 1; gives the category screen. */
    private static SelectCategoryActivity selectCategory(Activity add) {
        // Tapping the button starts the category screen, and open builds it from that intent, so
        // it carries the add screen's extras.
        add.findViewById(R.id.fab).performClick();
        SelectCategoryActivity select = open(SelectCategoryActivity.class, started(add));
        // The ListView is the only child of the content frame, because setContentView put it
        // there.
        ListView list = (ListView) ((android.view.ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1, so both the post and the result carry category 1.
        shadowOf(list).performItemClick(1);
        return select;
    }

    @Test
    public void choosingACategoryPostsAndTheVideoShowsInThatCategory() throws Exception {
        setPrivacy(true);
        AddYoutubeActivity youtube = open(AddYoutubeActivity.class, new Intent()
                .putExtra(Intent.EXTRA_TEXT, "https://youtu.be/concert0001"));
        waitFor(() -> text(youtube, R.id.txtTitle).equals("Open-air concert"));
        SelectCategoryActivity select = selectCategory(youtube);
        // The post is answered in the background, and the category screen finishes only once the
        // service has accepted it.
        waitFor(select::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(1, shadowOf(select).getResultIntent().getIntExtra(Config.CATEGORY, -1));
        // Returns the category result to the add screen, which then finishes with the same
        // category.
        shadowOf(youtube).receiveResult(new Intent(youtube, SelectCategoryActivity.class), Activity.RESULT_OK,
                shadowOf(select).getResultIntent());
        assertTrue(youtube.isFinishing());
        assertEquals(1, shadowOf(youtube).getResultIntent().getIntExtra(Config.CATEGORY, -1));

        AddVideoActivity video = open(AddVideoActivity.class, new Intent().putExtra(Intent.EXTRA_STREAM, PICKED));
        ((EditText) video.findViewById(R.id.txtTitle)).setText("Fountain at night");
        select = selectCategory(video);
        waitFor(select::isFinishing);
        // The service keeps the first upload as upload1; its bytes must equal VIDEO, meaning the
        // file was streamed unchanged.
        assertArrayEquals(VIDEO, service.video("upload1").upload);
        shadowOf(video).receiveResult(new Intent(video, SelectCategoryActivity.class), Activity.RESULT_OK,
                shadowOf(select).getResultIntent());
        assertEquals(1, shadowOf(video).getResultIntent().getIntExtra(Config.CATEGORY, -1));

        MainActivity main = startApp();
        waitFor(() -> fragment(main).mAdapter != null);
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
        // The feed lists newest first, so the video added last leads category 1, followed by the
        // YouTube entry.
        assertEquals(Arrays.asList("Fountain at night", "Open-air concert"), service.titles(1).subList(0, 2));
        // Only the first page loads, so the screen shows the category's first PAGE_SIZE titles.
        waitFor(() -> MainScreenTest.shownTitles(main).equals(service.titles(1).subList(0, StubWebService.PAGE_SIZE))
                && fragment(main).mAdapter.getItemCount() == StubWebService.PAGE_SIZE);

        ((EditText) video.findViewById(R.id.txtTitle)).setText("");
        // With an empty title the post is still sent, but the service refuses it; once the request
        // has been made, the category screen must still be open.
        service.requests.clear();
        SelectCategoryActivity refused = selectCategory(video);
        waitForRequest("/webcam/post.php");
        assertFalse(refused.isFinishing());
    }
}
