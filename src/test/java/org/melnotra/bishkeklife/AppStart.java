package org.melnotra.bishkeklife;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

/**
 * The README's start: opens the launcher activity against the stand-in web service and prints
 * what the main screen shows. Not a test; run it with -Dtest=AppStart.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        VideoFragment fragment = fragment(activity);
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        System.out.println(text(activity, R.id.textView) + " "
                + ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        for (Webcam webcam : fragment.webcams) {
            System.out.println("- " + webcam.getTitle() + " | " + webcam.getDescr() + " | "
                    + activity.getString(R.string.views, webcam.getViews()) + " | "
                    + activity.getString(R.string.rate, webcam.getRate()) + " | " + webcam.getDate());
        }
        System.out.println("Add button shown: " + (fragment.fab.getVisibility() == View.VISIBLE));
    }
}
