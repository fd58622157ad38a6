/*
 * Stand-in for AndroidX Core's ContextCompat, which only Google's repository serves. It holds the
 * one member the project calls and does the work through the Android framework.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
