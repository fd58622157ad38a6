/*
 * The start: a short host example doing Cordova's part for the plugins, under Robolectric (the
 * Android host). It builds an activity, Cordova's CordovaInterfaceImpl, ConfigXmlParser on
 * res/xml/config.xml and a PluginManager (init() starts the onload plugins), with a CordovaWebView
 * that only reports sendPluginResult. Each call goes through PluginManager.exec as the app's web
 * pages make it; the main looper keeps turning while the plugins work, then every result and what
 * the screen shows are printed. Not part of the product.
 *
 *   mvn test -Dtest=CordovaHost -Ddevices=devices.json \
 *       -Dcalls='ProgressPopupPlugin showProgress ["Title","Message",10]; ProgressPopupPlugin setProgress [4]'
 */
package nz.co.garmeren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CordovaHost {
    /** The devices data file the stand-ins answer from. */
    static JSONObject devices = new JSONObject();

    public Activity activity;
    public PluginManager pluginManager;
    private final AtomicInteger running = new AtomicInteger();
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
        @Override
        public void execute(Runnable task) {
            running.incrementAndGet();
            super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
            running.decrementAndGet();
        }
    };
    private final List<String[]> results = new ArrayList<>();
    private Tsi2Beacon beacon;
    private int calls;

    public CordovaHost open(JSONObject devicesData) throws Exception {
        devices = devicesData;
        // What the phone gives the app: Bluetooth on, mounted storage for the device SDK, the
        // permissions the user granted, a Wi-Fi network it is on, and a TSi2/TW scale's beacon.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] permissions = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        JSONObject wifi = devices.optJSONObject("wifi");
        WifiSystem.join(wifi);
        if (wifi != null && wifi.has("beacon")) {
            beacon = new Tsi2Beacon(wifi.getString("beacon"));
            beacon.start();
        }

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, pool);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
                        synchronized (results) {
                            results.add(new String[] {(String) args[1], PluginResult.Status.values()[result.getStatus()] + " " + message});
                        }
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        pluginManager.init();
        return this;
    }

    /**
     * Runs one call as Cordova does and turns the main looper until the plugin's work is done.
     * Returns the results sent for it, each "STATUS message".
     */
    public List<String> call(String service, String action, String args) throws InterruptedException {
        String callbackId = service + ++calls;
        pluginManager.exec(service, action, callbackId, args);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (running.get() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        synchronized (results) {
            for (String[] result : results) {
                if (result[0].equals(callbackId)) {
                    sent.add(result[1]);
                }
            }
        }
        return sent;
    }

    /** What the screen shows: the progress dialog, if the app has opened one. */
    public String screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof ProgressDialog)) {
            return "no dialog";
        }
        ProgressDialog progress = (ProgressDialog) dialog;
        TextView title = dialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
        TextView message = shownMessage(dialog.getWindow().getDecorView());
        return (dialog.isShowing() ? "dialog showing" : "dialog dismissed")
                + ", title '" + (title == null ? "" : title.getText()) + "'"
                + ", message '" + (message == null ? "" : message.getText()) + "'"
                + (progress.isIndeterminate() ? ", spinner" : ", progress " + progress.getProgress() + "/" + progress.getMax());
    }

    /** The dialog's message view that is shown: a spinner holds its own, a progress bar the alert's. */
    private static TextView shownMessage(View view) {
        if (view.getId() == android.R.id.message && view.getVisibility() == View.VISIBLE) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shownMessage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @After
    public void close() throws InterruptedException {
        if (beacon != null) {
            beacon.interrupt();
            beacon.join();
        }
    }

    /** The command line: -Ddevices=FILE and -Dcalls='Service action [args]; ...'. */
    @Test
    public void run() throws Exception {
        String file = System.getProperty("devices");
        open(file == null ? new JSONObject() : new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")));
        for (String call : System.getProperty("calls", "").split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            String[] parts = call.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            String args = parts.length > 2 ? parts[2] : "[]";
            System.out.println("> " + parts[0] + " " + parts[1] + " " + args);
            for (String result : call(parts[0], parts[1], args)) {
                System.out.println("  result: " + result);
            }
            System.out.println("  screen: " + screen());
        }
    }
}
