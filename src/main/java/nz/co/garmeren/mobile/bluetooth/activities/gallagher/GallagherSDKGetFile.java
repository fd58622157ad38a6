/*
 * Downloads one session's animal records from a device and turns them into a header row plus one
 * string row per animal. load connects through the base class. downloadFile then requests the
 * session named by the constructor's id and blocks until one of three things happens: the
 * getSessionInformation callback fills m_headers and m_contents and sets m_downloaded, a failure
 * wakes it, or the 120 s timeout runs out. Callers use isInterrupted to tell a finished download
 * from a failed one, then read getHeaders and getFile. The lists are only ever appended to, never
 * cleared.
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.activities.GetFile;
import nz.co.garmeren.plugins.BluetoothPlugin;
import nz.co.garmeren.popup.PopupController;

public class GallagherSDKGetFile extends AbstractGallagherSDKAccess implements GetFile {
    private static final String EID_HEADER = "EID";
    private static final String VID_HEADER = "VID";
    private static final String WEIGHT_HEADER = "Weight";
    private static final String DRAFT_FLAG_HEADER = "Draft Flag";
    private static final String SCAN_HEADER = "scan";
    private static final String CONDITION_SCORE_HEADER = "Condition";
    private static final String GENDER_HEADER = "sex";
    private static final String BIRTH_RANK_HEADER = "rank";
    private static final String BREED_HEADER = "breed";
    private static final String DATE_OF_BIRTH_HEADER = "dob";
    /**
     * Milliseconds for Object.wait: 120 s.
     */
    private static final long DOWNLOAD_TIMEOUT = 120000;

    /**
     * Sent to downloadSession, and also returned as the file number.
     */
    private String m_sessionId;
    /**
     * Written under m_lock, and only by getSessionInformation. isInterrupted reports its inverse.
     */
    private boolean m_downloaded = false;
    /**
     * Ten column names in a fixed order. Each row in m_contents holds its values in the same
     * positions.
     */
    private ArrayList<String> m_headers = new ArrayList<>();
    private ArrayList<ArrayList<String>> m_contents = new ArrayList<>();

    public GallagherSDKGetFile(String fileId) {
        m_sessionId = fileId;
    }

    @Override
    public ArrayList<String> getHeaders() {
        // Returns the live list, which the callback thread fills, not a copy.
        return m_headers;
    }

    @Override
    public ArrayList<ArrayList<String>> getFile() {
        return m_contents;
    }

    @Override
    public String getFileNumber() {
        return m_sessionId;
    }

    @Override
    public void load(String uniqueIdentifier, UUID hardwareId, SupportedDevices device, int timeoutInSeconds, BluetoothPlugin plugin) throws Exception {
        GBluetoothDevice gallagherDevice = getGallagherDevice(device);
        gallagherDevice.setBluetoothDevice(plugin.getBluetoothDevice(uniqueIdentifier));
        connect(gallagherDevice);
        if (isConnected()) {
            downloadFile(gallagherDevice);
        }
        // Disconnects only when connect succeeded. A device that never connected is left alone.
        if (isConnected()) {
            disconnect(gallagherDevice);
        }
    }

    private void downloadFile(GBluetoothDevice gallagherDevice) throws InterruptedException {
        // Shown to the user before the wait, which can last up to two minutes.
        PopupController.updateMessage("Downloading file ... this may take a minute.");

        GBluetoothDevice.DownloadSessionsCallback sessionsCallback = new GBluetoothDevice.DownloadSessionsCallback() {
            @Override
            public void downloadFailed(Exception e) {
                Log.e(getLogTag(), "Download session from Gallagher device failed", e);
                synchronized (m_lock) {
                    m_lock.notifyAll();
                }
            }

            @Override
            public boolean getSessionList(List<SessionData> list, boolean b) {
                return true;
            }

            @Override
            public boolean getSessionInformation(SessionData sessionData, boolean b, boolean b1) {
                Log.d("Gallagher","getSessionInformation callback");
                m_headers.add(EID_HEADER);
                m_headers.add(VID_HEADER);
                m_headers.add(WEIGHT_HEADER);
                m_headers.add(DRAFT_FLAG_HEADER);
                m_headers.add(SCAN_HEADER);
                m_headers.add(CONDITION_SCORE_HEADER);
                m_headers.add(GENDER_HEADER);
                m_headers.add(BIRTH_RANK_HEADER);
                m_headers.add(BREED_HEADER);
                m_headers.add(DATE_OF_BIRTH_HEADER);

                // A session without an animal list, such as a weight-only one, gives no rows.
                List<SessionData.SessionAnimalData> dataList = sessionData.GetSessionAnimals();
                for (SessionData.SessionAnimalData data : dataList == null ? new ArrayList<SessionData.SessionAnimalData>() : dataList) {

                    ArrayList<String> dataArray = new ArrayList<>();

                    // When animal data is missing, the EID, VID, sex, breed and dob cells are
                    // empty, but the row is still added.
                    dataArray.add(data.GetAnimalData()==null ? "" : data.GetAnimalData().GetEid());
                    dataArray.add(data.GetAnimalData()==null ? "" : data.GetAnimalData().GetAnimalTag());
                    // A missing weight becomes "0", not an empty cell as for the other optional
                    // values.
                    dataArray.add(data.GetWeight()!=null ? data.GetWeight().toString() : "0");
                    dataArray.add(data.GetDraft()!=null? data.GetDraft(): "");
                    // The scan and rank columns are always written as empty strings.
                    dataArray.add("");
                    dataArray.add(data.GetConditionScore()!=null? data.GetConditionScore().toString() : "");
                    dataArray.add(data.GetAnimalData()==null? "" : data.GetAnimalData().GetSex());
                    dataArray.add("");
                    dataArray.add(data.GetAnimalData()==null? "" : data.GetAnimalData().GetBreed());
                    dataArray.add(data.GetAnimalData()==null? "" : data.GetAnimalData().GetDob());
                    m_contents.add(dataArray);
                }

                // The rows are written before this block. Releasing m_lock here and the waiter
                // re-acquiring it makes those rows visible to the waiting thread.
                synchronized (m_lock) {
                    m_downloaded = true;
                    m_lock.notifyAll();
                }
                Log.d("Gallagher","getSessionInformation callback end");
                return true;
            }
        };

        GBluetoothDevice.OnProgressCallback progressCallback = new GBluetoothDevice.OnProgressCallback() {
            @Override
            public void onProgress(int i) {
            }
        };

        // Dispatches on the type set by getGallagherDevice, and the cast has to match that type. A
        // type with no branch sends no request, so the wait below just runs to its timeout.
        if (gallagherDevice.getDeviceType() == ConnectedDeviceType.HR5) {
            ((HR5Reader) gallagherDevice).downloadSession(m_sessionId, sessionsCallback, progressCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.HR4) {
            ((HR4Reader) gallagherDevice).downloadSession(m_sessionId, sessionsCallback, progressCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.WS) {
            ((WeighScale) gallagherDevice).downloadSession(m_sessionId, sessionsCallback, progressCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.TW1) {
            ((TW1Scale) gallagherDevice).downloadSession(m_sessionId, sessionsCallback, progressCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.TW3) {
            ((TW3Scale) gallagherDevice).downloadSession(m_sessionId, sessionsCallback, progressCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.TWR1) {
            ((TWR1Scale) gallagherDevice).downloadSession(m_sessionId, sessionsCallback, progressCallback);
        } else if (gallagherDevice.getDeviceType() == ConnectedDeviceType.TWR5) {
            ((TWR5Scale) gallagherDevice).downloadSession(m_sessionId, sessionsCallback, progressCallback);
        }

        // Returns early on success or on downloadFailed, otherwise after 120 s. Only m_downloaded
        // tells the two apart.
        // A session that arrived before the wait began is not waited for.
        synchronized (m_lock) {
            if (!m_downloaded) m_lock.wait(DOWNLOAD_TIMEOUT);
        }
    }

    @Override
    public void setFileData(String csv) {

    }

    @Override
    public boolean isInterrupted() {
        // Stays true until getSessionInformation has run, so a failure, a timeout or a skipped
        // download (no connection) all count as interrupted.
        return !m_downloaded;
    }
}
