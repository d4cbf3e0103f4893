/*
 * Shows a paged, searchable list of webcam streams for the category picked in a spinner, and
 * offers a floating menu for adding a local video or a YouTube link. Picking a category sets the
 * base URL in tmpVIDEO and calls loadFirstTime. Scrolling near the end calls loadMoreItems for the
 * next page. Each request runs a GetActualStreams task, which parses the server's XML off the main
 * thread. Its onPostExecute then appends the rows to webcams and creates or refreshes the adapter.
 * The webcams, page, isLoading and finishLoad fields are shared by the scroll listener, the
 * loaders, search and the task, so they must be reset together before a new first page.
 */
package org.melnotra.bishkeklife;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoFragment extends Fragment implements SearchView.OnQueryTextListener {
    SharedPreferences sp;
    public FloatingActionMenu actionMenu;
    public FloatingActionButton fab;
    Spinner spinner;
    TextView textView;
    /**
     * Base request URL of the selected category, without page or search parameters; it is null
     * until the spinner first reports a selection.
     */
    String tmpVIDEO;
    public String searchStr;
    ArrayList<Webcam> webcams;
    FFmpeg ffmpeg;
    SearchView searchView;
    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    public WebcamAdapter mAdapter;
    /**
     * Blocks the scroll listener from starting another request while one is running; only
     * onPostExecute clears it.
     */
    Boolean isLoading = false;
    /**
     * Set once a response carried a finish tag, or after a search; loadMoreItems then requests no
     * further pages.
     */
    Boolean finishLoad = false;
    /**
     * How many items before the end the last visible one may be when the next page is requested.
     */
    int visibleThreshold = 1;
    /**
     * Index of the last page requested; onPostExecute also reads it to choose between a new
     * adapter and a refresh.
     */
    int page = 0;

    public static VideoFragment newInstance() {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public VideoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Runs before onCreateView, so fab is still null and setUserVisibleHint only records the
        // hint here.
        setUserVisibleHint(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        textView = (TextView) rootView.findViewById(R.id.textView);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        spinner = (Spinner) rootView.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.categories_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // The spinner position is the category number. For example, position 3 gives
                // "category=3", and the loaders then append the page or search parameters.
                tmpVIDEO = "https://streams.example:9443/webcam/video.php?category=" + position;
                loadFirstTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        ffmpeg = FFmpeg.getInstance(getActivity());
        // Always replaced by one of the three branches below.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);

        // Large and extra-large screens get two columns in either orientation. Smaller screens get
        // a single column in portrait and two columns in landscape.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
        } else if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            mLayoutManager = new LinearLayoutManager(getActivity());
        } else {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast also holds for GridLayoutManager, which extends LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                        .getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager
                        .findLastVisibleItemPosition();
                // With 10 items and a threshold of 1, scrolling so that index 9 is visible gives
                // 10 <= 10 and loads the next page. Index 8 gives 10 <= 9, so nothing is loaded.
                // Once finishLoad is set, loadMoreItems does nothing, but isLoading still becomes
                // true, so scrolling stays idle until a first load completes.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    loadMoreItems();
                    isLoading = true;
                }
            }
        });

        //Action
        ImageView icon = new ImageView(getActivity());
        icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_add));
        FloatingActionButton.LayoutParams layoutParams = new FloatingActionButton.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.fab_diameter),
                getResources().getDimensionPixelSize(R.dimen.fab_diameter));
        int margin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        // The bottom margin equals a full button diameter, so the button sits that far above the
        // bottom edge.
        int marginBottom = getResources().getDimensionPixelSize(R.dimen.fab_diameter);
        layoutParams.setMargins(margin, margin, margin, marginBottom);
        fab = new FloatingActionButton.Builder(getActivity())
                .setLayoutParams(layoutParams)
                .setContentView(icon)
                .setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_fab))
                .build();
        fab.setVisibility(getUserVisibleHint() ? View.VISIBLE : View.GONE);
        // Sub-buttons are 90% of the main button's size. A 100 px diameter gives 90.0, and
        // intValue truncates any fraction.
        Double subFabWidth = fab.getLayoutParams().width * 0.9;
        Double subFabHeight = fab.getLayoutParams().height * 0.9;

        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(getActivity());

        ImageView itemIcon1 = new ImageView(getActivity());
        itemIcon1.setImageDrawable(getResources().getDrawable(R.mipmap.ic_video));
        SubActionButton button1 = itemBuilder
                .setContentView(itemIcon1)
                .setLayoutParams(new FloatingActionButton.LayoutParams(subFabWidth.intValue(),
                        subFabHeight.intValue()))
                .setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_fab))
                .build();
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionMenu.close(true);
                // Until the privacy screen has been accepted, the chosen action is deferred. Its
                // request code resumes it in onActivityResult.
                if (!sp.getBoolean("yesprivacy", false)) {
                    startActivityForResult(new Intent(getActivity(), PrivacyActivity.class),
                            Config.RC_OPEN_PRIVACY_FORVIDEO);
                } else {
                    openVideoSelector();
                }
            }
        });

        ImageView itemIcon2 = new ImageView(getActivity());
        itemIcon2.setImageDrawable(getResources().getDrawable(R.mipmap.ic_youtube));
        SubActionButton button2 = itemBuilder
                .setContentView(itemIcon2)
                .setLayoutParams(new FloatingActionButton.LayoutParams(subFabWidth.intValue(),
                        subFabHeight.intValue()))
                .setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_fab))
                .build();
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionMenu.close(true);
                // Same privacy gate as the video button, with its own request code so the YouTube
                // dialog opens after acceptance.
                if (!sp.getBoolean("yesprivacy", false)) {
                    startActivityForResult(new Intent(getActivity(), PrivacyActivity.class),
                            Config.RC_OPEN_PRIVACY_FORYOUTUBE);
                } else {
                    openYoutubeDialog();
                }
            }
        });

        // The two sub-buttons fan out between 200 and 250 degrees around the main button.
        actionMenu = new FloatingActionMenu.Builder(getActivity())
                .addSubActionView(button1)
                .addSubActionView(button2)
                .setRadius(getResources().getDimensionPixelSize(R.dimen.fab_menu_radius))
                .setStartAngle(200)
                .setEndAngle(250)
                .attachTo(fab)
                .build();

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // fab exists only after onCreateView. Hiding the fragment also closes the menu so it is
        // not left open.
        if (fab != null) {
            if (isVisibleToUser) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
                actionMenu.close(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. RC_ADD_YOUTUBE from AddYoutubeActivity has no case, so it
        // is ignored too.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Config.SELECT_VIDEO_REQUEST:
                    Intent intent = new Intent(getActivity(), AddVideoActivity.class);
                    // Hands the picked video's content URI, as a string, to AddVideoActivity.
                    intent.putExtra(Intent.EXTRA_STREAM, data.getData().toString());
                    startActivity(intent);
                    break;
                case Config.RC_OPEN_PRIVACY_FORYOUTUBE:
                    openYoutubeDialog();
                    break;
                case Config.RC_OPEN_PRIVACY_FORVIDEO:
                    openVideoSelector();
                    break;
                case Config.RC_SELECT_CATEGORY:
                    int category = data.getIntExtra("category", 0);
                    // Changing the spinner selection goes through its listener, which rebuilds
                    // tmpVIDEO and reloads from page 0.
                    spinner.setSelection(category);
                    break;
            }
        }
    }

    public void openYoutubeDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_youtube, null);
        AlertDialog.Builder dialogBuild = new AlertDialog.Builder(getActivity());
        dialogBuild.setView(dialogView);
        dialogBuild.setTitle(getResources().getString(R.string.youtube_link));
        dialogBuild.setMessage(getResources().getString(R.string.youtube_msg));
        // The link text is passed on unchecked, and an empty field is sent as an empty string.
        final EditText txtLink = (EditText) dialogView.findViewById(R.id.txtLink);

        dialogBuild.setPositiveButton(getResources().getString(R.string.btn_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(getActivity(), AddYoutubeActivity.class);
                        intent.putExtra(Intent.EXTRA_TEXT, txtLink.getText().toString());
                        startActivityForResult(intent, Config.RC_ADD_YOUTUBE);
                    }
                });

        dialogBuild.setNegativeButton(getResources().getString(R.string.btn_negative),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        Dialog dialog = dialogBuild.create();
        dialog.show();
    }

    public void openVideoSelector() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, Config.SELECT_VIDEO_REQUEST);
    }

    /**
     * Writes synchronously with commit. It depends on sp, which is set only in onCreateView.
     */
    public void putValue(String str, Integer k) {
        Log.d("DEBUG", "Put count: " + k);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(str, k);
        editor.commit();
    }

    /**
     * Resets the list, the end flag and the page counter before requesting page 0 of the current
     * category URL. Scrolling loads no further page until page 0 has come.
     */
    private void loadFirstTime() {
        webcams = new ArrayList<>();
        finishLoad = false;
        page = 0;
        isLoading = true;
        // The request URL becomes, for example, "...category=3&page=0". The task is built after
        // webcams is replaced, so it captures the new list.
        new GetActualStreams().execute(tmpVIDEO + "&page=" + page);
    }

    private void loadMoreItems() {
        // Each call advances page before the request, so pages are asked for in order 1, 2, 3 and
        // so on.
        if (!finishLoad) {
            page++;
            new GetActualStreams().execute(tmpVIDEO + "&page=" + page);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_video, menu);
        SearchManager searchManager = (SearchManager) getActivity().
                getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView)
                menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
        final MenuItem searchItem = menu.findItem(R.id.search);
        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true; // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Closing the search view restores the category controls and reloads the
                        // category list, discarding the search results.
                        spinner.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        loadFirstTime();
                        return true; // Return true to collapse action view
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_refresh) {
            loadFirstTime();
        }
        // The refresh still falls through to the superclass, which returns false for items it does
        // not handle.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        spinner.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        // The query is percent-encoded, so "red square" becomes "&search=red%20square". The field
        // keeps the last query, but no loader reuses it.
        searchStr = "&search=" + Uri.encode(query);
        webcams = new ArrayList<>();
        finishLoad = false;
        page = 0;
        // Search sends no page parameter and expects its results in one response. page stays 0, so
        // onPostExecute builds a fresh adapter.
        new GetActualStreams().execute(tmpVIDEO + searchStr);
        // Set right after starting the request so scrolling cannot append pages of the category
        // list to the search results. This overrides the false assigned just above.
        finishLoad = true;
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the search view's default handling, so the list changes
        // only on submit.
        return false;
    }

    private class GetActualStreams
            extends AsyncTask<String, Void, ArrayList<Webcam>> {
        // The list that loadFirstTime or onQueryTextSubmit last reset when this request started,
        // and the rows and end mark that this request reads for it.
        final ArrayList<Webcam> list = webcams;
        final ArrayList<Webcam> rows = new ArrayList<>();
        /**
         * Set when the response contains a finish tag. Written on the background thread and read
         * in onPostExecute.
         */
        Boolean finish = false;

        @Override
        protected ArrayList<Webcam> doInBackground(String... params) {
            try {
                // parse fills the rows field as it goes, so its return value is not needed here.
                parse(params[0]);
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
            // On a network or parse error this still returns the rows added before the failure.
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<Webcam> rows) {
            // The rows are added to the shared webcams field on the main thread, where the adapter
            // reads it. A request for a list that has been reset since is dropped.
            if (list != webcams) {
                return;
            }
            // The adapter shares this same list object, which is why later pages only need
            // notifyDataSetChanged.
            webcams.addAll(rows);
            if (finish) {
                finishLoad = true;
            }
            // Uses the current page field. Page 0, from a first load or a search, installs a new
            // adapter over the replaced list.
            if (page == 0) {
                mAdapter = new WebcamAdapter(getActivity(), webcams);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            // Cleared only after the rows are in, so the scroll listener cannot request the next
            // page during the append.
            isLoading = false;
        }

        private InputStream downloadUrl(String urlString) throws IOException {
            URL url = new URL(urlString);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Waits up to 15 s to connect and 10 s between reads; a timeout surfaces as an
            // IOException in doInBackground.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            return conn.getInputStream();
        }

        public ArrayList<Webcam> parse(String urlString)
                throws XmlPullParserException, IOException {
            Webcam tempWEBCAM = null;
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the charset from the XML declaration.
            parser.setInput(downloadUrl(urlString), null);

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();
                // Each field's data is carried in a value attribute rather than element text; for
                // example, <title value="X"/> sets the title to X.
                String tagVal = parser.getAttributeValue(null, "value");

                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        // A webcam tag starts a new row, which is added at once. The tags after
                        // it, up to the next webcam tag, fill that row.
                        if (tagName.equalsIgnoreCase("webcam")) {
                            tempWEBCAM = new Webcam();
                            rows.add(tempWEBCAM);

                        } else if (tagName.equalsIgnoreCase("title")) {
                            // Tag names are matched case-insensitively, and a tag without a value
                            // attribute stores null.
                            tempWEBCAM.setTitle(tagVal);
                        } else if (tagName.equalsIgnoreCase("provider")) {
                            tempWEBCAM.setDescr(tagVal);
                        } else if (tagName.equalsIgnoreCase("urlVideo")) {
                            tempWEBCAM.setUrlVideo(tagVal);
                        } else if (tagName.equalsIgnoreCase("urlImage")) {
                            tempWEBCAM.setUrlImage(tagVal);
                        } else if (tagName.equalsIgnoreCase("dynLink")) {
                            tempWEBCAM.setDynLink(tagVal);
                        } else if (tagName.equalsIgnoreCase("info")) {
                            tempWEBCAM.setInfo(tagVal);
                        } else if (tagName.equalsIgnoreCase("views")) {
                            tempWEBCAM.setViews(tagVal);
                        } else if (tagName.equalsIgnoreCase("rate")) {
                            tempWEBCAM.setRate(tagVal);
                        } else if (tagName.equalsIgnoreCase("date")) {
                            tempWEBCAM.setDate(tagVal);
                        } else if (tagName.equalsIgnoreCase("finish")) {
                            // The finish tag can appear anywhere in the response. It does not stop
                            // parsing; it only marks this response as the last page.
                            finish = true;
                        }
                        break;
                }
                // Only start tags are acted on; every other event is skipped until the document
                // ends.
                parser.next();
            }
            return rows;
        }
    }
}
