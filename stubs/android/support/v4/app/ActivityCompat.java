// Stand-in for support-v4's ActivityCompat, replacing r7's class: r7's startActivities (its TaskStackBuilder calls it) plus requestPermissions.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public class ActivityCompat {
    /** Used by r7's TaskStackBuilder. */
    public static boolean startActivities(Activity activity, Intent[] intents) {
        activity.startActivities(intents);
        return true;
    }

    /** The answer comes to the activity's onRequestPermissionsResult (API 23+; earlier, permissions are granted at install). */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 no answer is sent, unlike support-v4, which posts one to
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
