// Stand-in for the support logging helper: report logs an error.
package support;

import android.util.Log;

public final class LogHelper {
    public static void report(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
