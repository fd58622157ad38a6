/*
 * Drives ProgressPopupPlugin through a CordovaHost and reads host.screen() to check the state of
 * the one dialog, following the wake lock through ShadowPowerManager. The cookie test checks that
 * PhoneUtils clears the CookieManager.
 */
package nz.co.garmeren.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.Collections;

import nz.co.garmeren.stubs.CordovaHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** ProgressPopupPlugin, loaded at start from config.xml, and PhoneUtils, as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class PopupAndCookiesTest {

    @Test
    public void popupCallsDriveOneDialogWithTheWakeLockHeld() throws Exception {
        CordovaHost host = new CordovaHost().open(new JSONObject());
        // A title, a message and a maximum of 20 give a progress dialog starting at 0/20, and the
        // wake lock is taken while it shows.
        assertEquals(Collections.singletonList("OK OK"), host.call("ProgressPopupPlugin", "showProgress", "[\"Weighing\",\"Starting\",20]"));
        assertEquals("dialog showing, title 'Weighing', message 'Starting', progress 0/20", host.screen());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // setProgress sets 5 and incrementProgress adds 3, so the dialog reads 8/20.
        host.call("ProgressPopupPlugin", "setProgress", "[5]");
        host.call("ProgressPopupPlugin", "incrementProgress", "[3]");
        host.call("ProgressPopupPlugin", "updateMessage", "[\"Halfway\"]");
        assertEquals(Collections.singletonList("OK true"), host.call("ProgressPopupPlugin", "isShowing", "[]"));
        assertEquals("dialog showing, title 'Weighing', message 'Halfway', progress 8/20", host.screen());
        host.call("ProgressPopupPlugin", "dismiss", "[]");
        assertEquals(Collections.singletonList("OK false"), host.call("ProgressPopupPlugin", "isShowing", "[]"));
        // After dismiss, the screen still describes the last dialog, now dismissed, and the wake
        // lock is released.
        assertEquals("dialog dismissed, title 'Weighing', message 'Halfway', progress 8/20", host.screen());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.call("ProgressPopupPlugin", "show", "[\"Busy\",\"Please wait\"]");
        // show without a maximum gives a spinner instead of a progress count.
        assertEquals("dialog showing, title 'Busy', message 'Please wait', spinner", host.screen());
        // A second show while one dialog is up must not leave an extra dialog showing after the
        // dismiss.
        host.call("ProgressPopupPlugin", "show", "[\"Busy\",\"Still busy\"]");
        host.call("ProgressPopupPlugin", "dismiss", "[]");
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Leaving out the maximum makes the JSON args index fail, and that message comes back as
        // the error.
        assertEquals(Collections.singletonList("ERROR Index 2 out of range [0..2)"), host.call("ProgressPopupPlugin", "showProgress", "[\"Weighing\",\"Starting\"]"));
    }

    @Test
    public void expireCookiesRemovesTheWebViewCookies() throws Exception {
        CordovaHost host = new CordovaHost().open(new JSONObject());
        CookieManager.getInstance().setCookie("https://app.example", "session=1");
        host.call("PhoneUtils", "expireCookies", "[]");
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}
