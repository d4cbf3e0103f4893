package org.melnotra.bishkeklife;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: the main screen is VideoFragment, under the action bar that holds its menu.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, VideoFragment.newInstance()).commit();
        }
    }
}
