// Stand-in for the ads SDK, which no registry serves at the version the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
