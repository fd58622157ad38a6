/*
 * Sets up a connection to a Bluetooth device through the device library and blocks the calling
 * thread until that connection succeeds, fails or times out. getGallagherDevice maps a
 * SupportedDevices value to a typed device object, connect starts the asynchronous connect, and
 * isConnected reports the outcome. The library's callbacks run on another thread and wake the
 * caller through the shared m_lock monitor. Subclasses wait on the same monitor for their
 * downloads.
 */
package nz.co.garmeren.mobile.bluetooth.activities.gallagher;

import android.util.Log;

import device.ConnectedDeviceType;
import device.GBluetoothDevice;
import device.HR4Reader;
import device.HR5Reader;
import device.WeighScale;

import nz.co.garmeren.mobile.bluetooth.SupportedDevices;

public class AbstractGallagherSDKAccess {
    /**
     * Milliseconds, as Object.wait takes them: 20 s.
     */
    private static final long CONNECT_TIMEOUT = 20000;

    /**
     * Monitor shared by every wait and notify between the calling thread and the library
     * callbacks, the subclasses' download waits included.
     */
    protected Object m_lock = new Object();
    /**
     * Only deviceConnected sets this, under m_lock, and nothing here sets it back to false.
     */
    private boolean m_connected = false;

    /**
     * load calls this after connect returns, to decide whether to download, and again afterwards,
     * to decide whether to disconnect.
     */
    protected boolean isConnected() {
            return m_connected;
    }

    /**
     * A failed connect, a lost connection and a timeout all look the same here: connect returns
     * normally and isConnected() stays false. Only an interrupt while waiting throws.
     */
    protected void connect(GBluetoothDevice gallagherDevice) throws InterruptedException {
        gallagherDevice.connect(new GBluetoothDevice.DeviceConnectedCallback() {
            @Override
            public void connectFailed(Exception ex) {
                Log.e(getLogTag(), "Connection to Gallagher device failed", ex);
                synchronized (m_lock) {
                    m_lock.notifyAll();
                }
            }

            @Override
            public void deviceConnected() {
                Log.v("Testing","Device connected method");
                synchronized (m_lock) {
                    m_connected = true;
                    m_lock.notifyAll();
                }
            }

            @Override
            public void deviceConnectionLost() {
                Log.v("Testing","Device connected lost method");
                synchronized (m_lock) {
                    // A lost connection only wakes the waiter and leaves m_connected unchanged.
                    m_lock.notifyAll();
                }
            }
        }, new GBluetoothDevice.DataReceiveCallback() {
            @Override
            public void operationFailed(Exception e) {
                // Later data operations also report failure here, which wakes any thread waiting
                // on m_lock, including a subclass's download wait.
                Log.e(getLogTag(), "Operation to Gallagher device failed", e);
                synchronized (m_lock) {
                    m_lock.notifyAll();
                }
            }
        });

        // wait() must hold m_lock's monitor. It releases the monitor while waiting, so the
        // callbacks can enter their own synchronized blocks.
        // A connection made before the wait began is not waited for.
        synchronized (m_lock) {
            if (!m_connected) m_lock.wait(CONNECT_TIMEOUT);
        }
    }

    protected void disconnect(GBluetoothDevice gallagherDevice) {
        gallagherDevice.disconnect();
    }

    protected String getLogTag() {
        // Adds the current thread id, e.g. thread 42 gives "(42)GallagherBluetoothSDK", so log
        // lines from callback threads can be told apart from the caller's.
        return "(" + Thread.currentThread().getId() + ")GallagherBluetoothSDK";
    }

    /**
     * The five values HR5, TW_1, TW_3, TWR_1 and TWR_5 all build an HR5Reader typed HR5, so the
     * subclasses' dispatch on device type treats them alike.
     */
    protected GBluetoothDevice getGallagherDevice(SupportedDevices device) {
        GBluetoothDevice gallagherDevice;
        switch (device) {
            case GALLAGHER_WAND_HR5:
                gallagherDevice = new HR5Reader();
                gallagherDevice.setDeviceType(ConnectedDeviceType.HR5);
                break;
            case GALLAGHER_TW_1:
                gallagherDevice = new HR5Reader();
                gallagherDevice.setDeviceType(ConnectedDeviceType.HR5);
                break;
            case GALLAGHER_TW_3:
                gallagherDevice = new HR5Reader();
                gallagherDevice.setDeviceType(ConnectedDeviceType.HR5);
                break;
            case GALLAGHER_TWR_1:
                gallagherDevice = new HR5Reader();
                gallagherDevice.setDeviceType(ConnectedDeviceType.HR5);
                break;
            case GALLAGHER_TWR_5:
                gallagherDevice = new HR5Reader();
                gallagherDevice.setDeviceType(ConnectedDeviceType.HR5);
                break;
            case GALLAGHER_WAND_HR4:
                gallagherDevice = new HR4Reader();
                gallagherDevice.setDeviceType(ConnectedDeviceType.HR4);
                break;
            case GALLAGHER_WS810:
                gallagherDevice = new WeighScale();
                gallagherDevice.setDeviceType(ConnectedDeviceType.WS);
                break;
            default:
                // Any other value fails here, before any Bluetooth work begins. A null device
                // throws NullPointerException at the switch itself.
                throw new IllegalArgumentException("Unsupported gallagher device " + device.toString());
        }
        return gallagherDevice;
    }
}
