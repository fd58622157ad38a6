/*
 * Reads the list of sessions stored on a device into four maps keyed by session id, holding the
 * name, start date, entry count and the id itself. load connects through the base class.
 * downloadFiles then requests the list and blocks until one of three things happens:
 * getSessionList fills the maps and sets m_downloaded, a failure wakes it, or the 50 s timeout
 * runs out. Callers check isInterrupted before reading the maps through the getters.
 */
package nz.co.garmeren.mobile.bluetooth.activities.gallagher;

import android.util.Log;

import device.ConnectedDeviceType;
import device.GBluetoothDevice;
import device.HR4Reader;
import device.HR5Reader;
import device.SessionData;
import device.TW1Scale;
import device.TW3Scale;
import device.TWR1Scale;
import device.TWR5Scale;
import device.WeighScale;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.activities.GetFileNames;
import nz.co.garmeren.plugins.BluetoothPlugin;
import nz.co.garmeren.popup.PopupController;

public class GallagherSDKGetFileNames extends AbstractGallagherSDKAccess implements GetFileNames {
    /**
     * Milliseconds for Object.wait: 50 s.
     */
    private static final long DOWNLOAD_SESSIONS_TIMEOUT = 50000;

    /**
     * Set under m_lock, and only by getSessionList. isInterrupted reports its inverse.
     */
    private boolean m_downloaded = false;
    /**
     * All four maps share the session-id key, so a repeated id overwrites the earlier entry in
     * each map.
     */
    private Map<String, String> m_fileNames = new HashMap<>();
    private Map<String, String> m_fileDates = new HashMap<>();
    private Map<String, Integer> m_fileEntryCount = new HashMap<>();
    private Map<String, String> m_fileNumbers = new HashMap<>();

    @Override
    public void load(String uniqueIdentifier, UUID hardwareId, SupportedDevices device, BluetoothPlugin plugin) throws Exception {
        GBluetoothDevice gallagherDevice = getGallagherDevice(device);
        gallagherDevice.setBluetoothDevice(plugin.getBluetoothDevice(uniqueIdentifier));
        connect(gallagherDevice);
        if (isConnected()) {
            downloadFiles(gallagherDevice);
        }

        if (isConnected()) {
            disconnect(gallagherDevice);
        }
    }

    private void downloadFiles(GBluetoothDevice gallagherDevice) throws InterruptedException {
        PopupController.updateMessage("Downloading files ... this may take a minute.");
        GBluetoothDevice.DownloadSessionsCallback sessionsCallback = new GBluetoothDevice.DownloadSessionsCallback() {
            @Override
            public void downloadFailed(Exception ex) {
                Log.e(getLogTag(), "Download sessions from Gallagher device failed", ex);
                synchronized (m_lock) {
                    m_lock.notifyAll();
                }
            }

            @Override
            public boolean getSessionList(List<SessionData> fileList, boolean reachedEnd) {
                // Two-digit day, two-digit month and four-digit year, separated by hyphens. The
                // formatter is created per call because SimpleDateFormat is not thread-safe.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                for (SessionData file : fileList) {
                    m_fileNames.put(file.GetSessionId(), file.GetName());
                    m_fileDates.put(file.GetSessionId(), simpleDateFormat.format(file.GetStartDate()));
                    m_fileNumbers.put(file.GetSessionId(), file.GetSessionId());

                    // The entry count is the number of animal records when the session carries
                    // them, and otherwise the session's weight count, as in a weight-only session.
                    if(file.GetSessionAnimals()!=null) {
                        m_fileEntryCount.put(file.GetSessionId(), file.GetSessionAnimals().size());
                    } else {
                        m_fileEntryCount.put(file.GetSessionId(), file.GetWeightCount());
                    }
                }

                // reachedEnd is ignored: the first batch marks the download done. Any later batch
                // still adds to the maps from the callback thread.
                synchronized (m_lock) {
                    m_downloaded = true;
                    m_lock.notifyAll();
                }
                return true;
            }

            @Override
            public boolean getSessionInformation(SessionData sessionData, boolean b, boolean b1) {
                // Single-session data is never requested here.
                return false;
            }
        };

        GBluetoothDevice.OnProgressCallback progressCallback = new GBluetoothDevice.OnProgressCallback() {
            @Override
            public void onProgress(int i) {
            }
        };

        // WS uses downloadSessionList with the progress callback, and the other types use
        // downloadSessions. A type with no branch sends no request, and the wait runs to its
        // timeout.
        if (gallagherDevice.getDeviceType() == ConnectedDeviceType.HR5) {
            ((HR5Reader) gallagherDevice).downloadSessions(sessionsCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.HR4) {
            ((HR4Reader) gallagherDevice).downloadSessions(sessionsCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.WS) {
            ((WeighScale) gallagherDevice).downloadSessionList(sessionsCallback, progressCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.TW1) {
            ((TW1Scale) gallagherDevice).downloadSessions(sessionsCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.TW3) {
            ((TW3Scale) gallagherDevice).downloadSessions(sessionsCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.TWR1) {
            ((TWR1Scale) gallagherDevice).downloadSessions(sessionsCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.TWR5) {
            ((TWR5Scale) gallagherDevice).downloadSessions(sessionsCallback);
        }

        // Returns on the first list batch or a failure, otherwise after 50 s. Check
        // isInterrupted().
        // A list that arrived before the wait began is not waited for.
        synchronized (m_lock) {
            if (!m_downloaded) m_lock.wait(DOWNLOAD_SESSIONS_TIMEOUT);
        }
    }

    @Override
    public boolean isInterrupted() {
        // Stays true until getSessionList has run, which covers a failure, a timeout and a device
        // that never connected.
        return !m_downloaded;
    }

    @Override
    public Map<String, String> getFileNames() {
        // Returns the live map, which later list batches can still change.
        return m_fileNames;
    }

    @Override
    public Map<String, Integer> getFileEntryCounts() {
        return m_fileEntryCount;
    }

    @Override
    public Map<String, String> getFileNumbers() {
        return m_fileNumbers;
    }

    @Override
    public Map<String, String> getFileDates() {
        return m_fileDates;
    }
}
