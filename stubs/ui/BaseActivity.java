// Stand-in for the compat activity base: the app uses framework fragments, menus and the
// framework action bar, so a plain framework Activity serves.
package ui;

import android.app.Activity;

public class BaseActivity extends Activity {
}
