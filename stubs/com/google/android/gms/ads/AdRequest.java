/*
 * Stand-in for the ad service's request (no ad service is reached here): it carries nothing and
 * only lets the app's code run.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
