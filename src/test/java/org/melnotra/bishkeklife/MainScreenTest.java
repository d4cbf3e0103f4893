package org.melnotra.bishkeklife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void launcherShowsCategoriesAndAddButton() {
        MainActivity activity = startApp();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        String[] categories = activity.getResources().getStringArray(R.array.categories_array);
        assertEquals(categories.length, spinner.getCount());
        assertEquals(categories[0], spinner.getSelectedItem());
        assertTrue(fragment(activity).fab.getVisibility() == View.VISIBLE);
    }
}
