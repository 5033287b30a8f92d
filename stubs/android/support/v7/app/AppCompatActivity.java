// Stand-in for appcompat-v7's android.support.v7.app.AppCompatActivity (not served by any registry here):
// a framework Activity whose support action bar is the framework action bar; needs a theme without a
// window action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Returns the framework ActionBar; appcompat returns its own support ActionBar class instead.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
