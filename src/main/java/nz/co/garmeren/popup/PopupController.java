/*
 * Drives one shared, non-cancellable ProgressDialog from any thread, holding a wake lock while a
 * dialog is up. init must run first, because every method uses the stored activity and wake lock.
 * The show methods acquire the lock and build the dialog on the UI thread, the update methods post
 * changes to that dialog, and dismiss closes it and releases the lock. All state is static, so
 * there is one dialog per process.
 */
package nz.co.garmeren.popup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.view.KeyEvent;

public class PopupController {
    /**
     * Assigned only inside UI-thread runnables, but read directly by callers through the null and
     * isShowing checks.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Holds the fractional progress not yet added to the bar, carried across calls of
     * incrementProgress(double).
     */
    private static double fractionProgress;
    private static Activity _activity;
    private static PowerManager.WakeLock _wakeLock;

    public static void init(Activity act, PowerManager.WakeLock wakeLock) {
        _activity = act;
        _wakeLock = wakeLock;
        // One release in dismiss must free the lock however many dialogs were shown before it.
        _wakeLock.setReferenceCounted(false);
    }

    /**
     * Acquires the wake lock on every call, whether or not a dialog is already up. A dialog already
     * up is dismissed, so only the new one stays on screen.
     */
    public static void show(final String title, final String msg) {
        _wakeLock.acquire();
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = ProgressDialog.show(_activity, title,
                        msg, true, false);
            }
        });
    }

    /**
     * If a dialog is already showing, nothing new is created and title, msg and recCount are
     * ignored. The 500 ms pause gives the posted runnable time to create the dialog before the
     * caller's next update, which dereferences mProgressDialog.
     */
    public static void showProgress(final String title, final String msg, final int recCount) {
        if(mProgressDialog == null || !mProgressDialog.isShowing()) {
            _wakeLock.acquire();
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    mProgressDialog = new ProgressDialog(_activity);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setTitle(title);
                    mProgressDialog.setMessage(msg);
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setMax(recCount);
                    mProgressDialog.setProgress(0);
                    // Consumes every key, including Back, so only dismiss can close the dialog.
                    mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                            return true;
                        }
                    });
                    mProgressDialog.show();
                }
            });
        }

        try {
            Thread.sleep(500);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as showProgress, with an indeterminate spinner instead of a bar.
     */
    public static void showProgressSpinner(final String title, final String msg) {
        if(mProgressDialog == null || !mProgressDialog.isShowing()) {
            _wakeLock.acquire();
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    mProgressDialog = new ProgressDialog(_activity);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setTitle(title);
                    mProgressDialog.setMessage(msg);
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                            return true;
                        }
                    });
                    mProgressDialog.show();
                }
            });
        }

        try {
            Thread.sleep(500);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The lock is released on the calling thread straight away, while the dialog closes later on
     * the UI thread.
     */
    public static void dismiss() {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });

        if (_wakeLock.isHeld()) {
            _wakeLock.release();
        }
    }

    /**
     * Requires a dialog to have been created; with mProgressDialog still null the runnable throws
     * on the UI thread.
     */
    public static void setProgress(final int val) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.setProgress(val);
            }
        });
    }

    public static void incrementProgress(final int amount) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.incrementProgressBy(amount);
            }
        });
    }

    /**
     * The test is strictly greater than 1.0. With steps of 0.5 the total goes 0.5, then 1.0 with
     * no increment, then 1.5, which adds 1 to the bar and keeps 0.5.
     */
    public static void incrementProgress(final double amount) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                fractionProgress += amount;
                if (fractionProgress > 1.0) {
                    mProgressDialog.incrementProgressBy((int) fractionProgress);
                    fractionProgress %= 1.0;
                }
            }
        });
    }

    public static void updateMessage(final String msg) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.setMessage(msg);
            }
        });
    }

    /**
     * Read on the caller's thread, so it can still be false just after a show call whose runnable
     * has not yet run.
     */
    public static boolean isShowing() {
        return  mProgressDialog != null && mProgressDialog.isShowing();
    }
}
