/*
 * Checks the main screen against the service: the category spinner and add button, the feed's
 * paging per category, refresh, search, and opening a row in the player. A fresh load of the list
 * shows up as a new adapter on the RecyclerView, so waitForList waits for an adapter other than
 * the previous one that has the expected row count; appended pages keep the same adapter and only
 * grow its count. feedRequests filters the service's request log to show which feed pages were
 * asked for.
 */
package org.melnotra.bishkeklife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    static List<String> shownTitles(MainActivity activity) {
        // Reads the fragment's backing list rather than the views, so rows that are off screen are
        // counted too.
        List<String> titles = new ArrayList<>();
        for (Webcam webcam : fragment(activity).webcams) {
            titles.add(webcam.getTitle());
        }
        return titles;
    }

    /** Waits until the list shows a new adapter with count rows. */
    private static RecyclerView.Adapter waitForList(MainActivity activity, RecyclerView.Adapter old, int count)
            throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        // With old null, any adapter qualifies; otherwise a new one is required, so the previous
        // list can't pass just by having a matching count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != old
                && list.getAdapter().getItemCount() == count);
        return list.getAdapter();
    }

    private List<String> feedRequests() {
        // startsWith keeps only the feed calls and drops every other request in the same log.
        return service.requests.stream().filter(r -> r.startsWith("/webcam/video.php"))
                .collect(Collectors.toList());
    }

    @Test
    public void launcherShowsCategoriesAndAddButton() {
        MainActivity activity = startApp();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        String[] categories = activity.getResources().getStringArray(R.array.categories_array);
        // The spinner holds every category of the array and starts on the first one.
        assertEquals(categories.length, spinner.getCount());
        assertEquals(categories[0], spinner.getSelectedItem());
        assertEquals(View.VISIBLE, fragment(activity).fab.getVisibility());
    }

    @Test
    public void browsesByCategoryWithThumbnails() throws Exception {
        MainActivity activity = startApp();
        // Category 0's first load is exactly PAGE_SIZE rows, which tells that the category has
        // more than one page.
        RecyclerView.Adapter first = waitForList(activity, null, StubWebService.PAGE_SIZE);
        assertEquals(service.titles(0).subList(0, StubWebService.PAGE_SIZE), shownTitles(activity));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.imgThumb);
        // Picasso loads the thumbnail asynchronously, so the test waits for it to appear.
        waitFor(() -> thumb.getDrawable() != null);

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // Category 1 fits on one page, so its whole title list is expected at once.
        waitForList(activity, first, service.titles(1).size());
        assertEquals(service.titles(1), shownTitles(activity));
        // Changing the category requests page 0 of the new category.
        assertTrue(service.requests.contains("/webcam/video.php?category=1&page=0"));
    }

    @Test
    public void scrollingToTheEndAppendsPagesUntilFinish() throws Exception {
        MainActivity activity = startApp();
        RecyclerView.Adapter adapter = waitForList(activity, null, StubWebService.PAGE_SIZE);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        // Scrolling to the last row of the first page loads the next page into the same adapter,
        // until it holds every title.
        list.scrollToPosition(StubWebService.PAGE_SIZE - 1);
        int all = service.titles(0).size();
        waitFor(() -> adapter.getItemCount() == all && !fragment(activity).isLoading);
        assertEquals(service.titles(0), shownTitles(activity));

        list.scrollToPosition(all - 1);
        // At the end of the feed a scroll still sets isLoading, but the log holds only the two
        // page requests, so no further page is fetched.
        waitFor(() -> fragment(activity).isLoading);
        settle();
        assertEquals(2, feedRequests().size());
    }

    @Test
    public void refreshReloadsTheFirstPage() throws Exception {
        MainActivity activity = startApp();
        RecyclerView.Adapter adapter = waitForList(activity, null, StubWebService.PAGE_SIZE);
        service.reset();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Tapped again, and the list scrolled to its end, while the first page still loads.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).scrollBy(0, 10000);
        waitForList(activity, adapter, StubWebService.PAGE_SIZE);
        settle();
        assertEquals(service.titles(0).subList(0, StubWebService.PAGE_SIZE), shownTitles(activity));
        // Exactly two first-page requests and no page 1: scrolling to the end during the reload
        // doesn't ask for the next page.
        assertEquals(Collections.nCopies(2, "/webcam/video.php?category=0&page=0"), feedRequests());
    }

    @Test
    public void searchShowsMatchesAndCollapsingRestoresTheCategory() throws Exception {
        MainActivity activity = startApp();
        RecyclerView.Adapter adapter = waitForList(activity, null, StubWebService.PAGE_SIZE);
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The menu is built after startup, so the test waits for the search item to exist.
        waitFor(() -> bar.getMenu().findItem(R.id.search) != null);
        MenuItem search = bar.getMenu().findItem(R.id.search);
        search.expandActionView();

        ((SearchView) search.getActionView()).setQuery("SNOW", true);
        // Matching ignores case: "SNOW" finds the single title "Snow in the old park", and during
        // a search the spinner and its label are hidden.
        adapter = waitForList(activity, adapter, 1);
        assertEquals(Arrays.asList("Snow in the old park"), shownTitles(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textView).getVisibility());
        ((SearchView) search.getActionView()).setQuery("no such video", true);
        // A query with no match gives a new, empty adapter.
        adapter = waitForList(activity, adapter, 0);

        // Collapsing the search reloads the category's first page and shows the spinner and label
        // again.
        search.collapseActionView();
        waitForList(activity, adapter, StubWebService.PAGE_SIZE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void tappingARowOpensThePlayer() throws Exception {
        MainActivity activity = startApp();
        waitForList(activity, null, StubWebService.PAGE_SIZE);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        // Row 1 is the second feed entry; the asserted extras come straight from that Webcam's
        // fields.
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(YoutubePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("news0000004", intent.getStringExtra(Config.YOUTUBE_ID));
        assertEquals("Snow in the old park", intent.getStringExtra(Config.TITLE));
        assertEquals("First snow of the winter", intent.getStringExtra(Config.INFO));
        assertEquals("http://", intent.getStringExtra(Config.FOLLOWLINK));
        assertEquals(StubWebService.BASE + "/v/news0000004", intent.getStringExtra(Config.DYNLINK));
    }
}
