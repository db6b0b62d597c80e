// Stand-in, not the support library: its activity base under the shrunk name that MainActivity extends.
package android.support.v7.a;

import android.app.Activity;

public class e extends Activity {
    /** The action bar, as the support library's getSupportActionBar() gives it. */
    public a f() {
        return new a(getActionBar());
    }
}
