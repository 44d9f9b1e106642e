/*
 * Stand-in for the vendor UI library's miuix.appcompat.app.AppCompatActivity, which no registry
 * serves: a plain Activity with the library's action bar, and the vendor flags that the
 * launching side puts on the intent as an int extra.
 */
package miuix.appcompat.app;

import android.app.Activity;
import android.content.Intent;

public class AppCompatActivity extends Activity {
    public static final String EXTRA_MIUI_FLAGS = "miui.intent.extra.FLAGS";

    private ActionBar mActionBar;

    public ActionBar getAppCompatActionBar() {
        if (mActionBar == null) {
            mActionBar = new ActionBar();
        }
        return mActionBar;
    }

    public static int getMiuiFlags(Intent intent) {
        return intent.getIntExtra(EXTRA_MIUI_FLAGS, 0);
    }
}
