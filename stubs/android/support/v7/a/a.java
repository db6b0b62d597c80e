// Stand-in, not the support library: its action bar under the shrunk name, handing on to the platform's.
package android.support.v7.a;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Sets the bar's elevation. */
    public void a(float elevation) {
        actionBar.setElevation(elevation);
    }
}
