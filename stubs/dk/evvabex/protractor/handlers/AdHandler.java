/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
package dk.evvabex.protractor.handlers;

import android.app.Activity;

public class AdHandler {

    public AdHandler(Activity activity) {
    }

    /**
     * Where the real service counts actions towards showing an ad; this one shows none.
     */
    public void adAction(int weight) {
    }
}
