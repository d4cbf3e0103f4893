// Stand-in for the YouTube Android Player API, which no registry serves: the base activity that
// hosts player views. It adds nothing to a plain Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
