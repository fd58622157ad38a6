/*
 * Talks to a scale that answers HTTP-style text requests over Bluetooth to list its sessions,
 * download one session with its animals, or delete a session. Each public entry point checks
 * readiness, stores the request kind, session id and callback in fields, and starts a DoWorkThread
 * whose run dispatches on m_DownloadType. Every request method installs a download callback, sends
 * the request and polls every millisecond until EndData sets m_abortDownload or the receiver's
 * timer reports a timeout. On a successful end, EndData loads the XML file the receiver left at
 * utils.GetDataPath() + "tmp.~~~" and deletes it, storing the outcome in a Result that run turns
 * into one success or failure callback.
 */
package device;

import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.util.ArrayList;

public class TSiScale extends GBluetoothDevice {

    /**
     * run reads this and the other request fields after the thread has started, so a new request
     * issued before the previous worker finishes would overwrite them.
     */
    private DownloadType m_DownloadType;
    private DownloadSessionsCallback m_DownloadSessionsCallback;
    private DoWorkThread m_DoWorkThread;
    private String m_sessionId="";
    private DeleteSessionsCallback m_DeleteSessionsCallback;

    @Override
    protected boolean keepAliveEnabled() {
        // Keep-alive is off for this device, unlike LegacyReader.
        return false;
    }

    @Override
    protected void informDeviceConnected() {
    }

    @Override
    protected boolean deviceMatches(BluetoothDevice bluetoothDevice) {
        String name = bluetoothDevice.getName();

        if(name == null) {
            return false;
        }

        // Case-insensitive prefix test: "TSi-1234" matches, and a null name never does.
        if(name.toLowerCase().startsWith("tsi")) {
            return true;
        }

        return false;
    }

    @Override
    public String getName() {
        return "TSi";
    }

    @Override
    protected String getSendPingCommand() {
        return "p";
    }

    /**
     * Get a list of all sessions on the device
     */
    public DeviceResult downloadSessions(DownloadSessionsCallback callback) {

        // Unlike the two methods below, this one does not check m_DataReceiver before starting;
        // the list arrives through getSessionList or downloadFailed.
        if(!isConnected()) {
            return  DeviceResult.NotConnected;
        }

        m_DownloadType = DownloadType.GetSessionList;
        m_DownloadSessionsCallback = callback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();
        return DeviceResult.Success;
    }

    /**
     * Get a single session from the device
     *
     * @param sessionId         Id of the session to download
     * @param callback          will be called with the downloaded session
     * @param animalProgress    not used
     * @return                  the result of starting the download
     */
    public DeviceResult downloadSession(String sessionId, DownloadSessionsCallback callback, OnProgressCallback animalProgress) {

        // Checked before the connection, so a missing or stopped receiver is reported as
        // DataReceiverNotReady even when connected.
        if ((m_DataReceiver == null) || (!m_DataReceiver.isRunning())) {
            return DeviceResult.DataReceiverNotReady;
        }
        if(!isConnected()) {
            return  DeviceResult.NotConnected;
        }

        m_DownloadType = DownloadType.GetSession;
        m_sessionId = sessionId;
        m_DownloadSessionsCallback = callback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();
        return DeviceResult.Success;
    }

    /**
     * Delete a single session from the device
     *
     * @param sessionId         Id of the session to delete
     * @param callback          will be called with the delete result
     * @param animalProgress    not used
     * @return                  the result of starting the delete
     */
    public DeviceResult deleteSession(String sessionId, DeleteSessionsCallback callback, OnProgressCallback animalProgress) {

        if ((m_DataReceiver == null) || (!m_DataReceiver.isRunning())) {
            return DeviceResult.DataReceiverNotReady;
        }
        if(!isConnected()) {
            return  DeviceResult.NotConnected;
        }

        m_DownloadType = DownloadType.DeleteSession;
        m_sessionId = sessionId;
        m_DeleteSessionsCallback = callback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();
        return DeviceResult.Success;
    }



    private class DoWorkThread extends Thread {

        /**
         * volatile so the poll loops see the write made inside EndData; it serves as the done flag
         * of each request and is cleared before getSession's second request.
         */
        private volatile boolean m_abortDownload = false;
        /**
         * Set when a poll loop ends on the receiver timer; passed as the last argument of the
         * success callbacks.
         */
        private boolean m_timeoutReached;

        @Override
        public void run() {

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DownloadSessionsThread", "Starting");

            try {
                m_abortDownload = false;
                m_timeoutReached = false;
                setIsBusy(true);


                if(m_DownloadType == DownloadType.GetSessionList)
                {
                    Result result = getSessions();
                    // Success needs both the flag and a non-null list; otherwise downloadFailed
                    // gets the Result's message, which is empty when a Success end arrived but no
                    // file existed.
                    if( (result.success) && (result.downloadedSessionList != null) ) {
                        if(m_DownloadSessionsCallback != null) {
                            m_DownloadSessionsCallback.getSessionList(result.downloadedSessionList, m_timeoutReached);
                        }
                    }
                    else {
                        if(m_DownloadSessionsCallback != null) {
                            m_DownloadSessionsCallback.downloadFailed( new Exception(result.returnMessage) );
                        }
                    }
                }
                else if(m_DownloadType == DownloadType.GetSession)
                {
                    Result result = getSession(m_sessionId);
                    // Success needs a single merged session; otherwise the message is "Failed to
                    // get session" as set at the end of getSession.
                    if( (result.success) && (result.downloadedSession != null) ) {
                        if(m_DownloadSessionsCallback != null) {
                            m_DownloadSessionsCallback.getSessionInformation(result.downloadedSession, true, m_timeoutReached);
                        }
                    }
                    else {
                        if(m_DownloadSessionsCallback != null) {
                            m_DownloadSessionsCallback.downloadFailed( new Exception(result.returnMessage) );
                        }
                    }
                }
                else if(m_DownloadType == DownloadType.DeleteSession)
                {
                    Result result = deleteSession(m_sessionId);
                    // Only result.success counts; a timeout leaves it false, so deleteFailed is
                    // reported with an empty message.
                    if(result.success) {
                        if(m_DeleteSessionsCallback != null) {
                            m_DeleteSessionsCallback.sessionDeleted(m_timeoutReached);
                        }
                    }
                    else {
                        if(m_DeleteSessionsCallback != null) {
                            m_DeleteSessionsCallback.deleteFailed( new Exception(result.returnMessage) );
                        }
                    }
                }

                // Each request method catches its own exceptions. If a callback throws, the catch
                // below clears the busy flag.
                setIsBusy(false);
            }
            catch(Exception e) {
                utils.LogMsg(utils.LOG_MESSAGE_ERROR, "SessionDownloader", "Finished download with error: "+e.getMessage());
                // The device is free again and the caller still gets an outcome.
                setIsBusy(false);
                if(m_DownloadType == DownloadType.DeleteSession) {
                    if(m_DeleteSessionsCallback != null) m_DeleteSessionsCallback.deleteFailed(e);
                }
                else if(m_DownloadSessionsCallback != null) {
                    m_DownloadSessionsCallback.downloadFailed(e);
                }
            }

        }

        /**
         * Sends GET /sessions and waits for the end of the response: a loaded list gives success,
         * a Success end without a file keeps the defaults (failure, empty message), another end
         * type gives the receiver's user-friendly text, and the timer gives "Timed out".
         */
        private Result getSessions() {

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Starting session download");

            final Result result;
            result = new Result();

            try
            {
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
                    @Override
                    public void ProcessData(final String data) {
                    }

                    @Override
                    public void EndData(DataReceiver.EndDataType edt) {
                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "At end of data");

                        // check to see if we downloaded a legit list.
                        if (edt == DataReceiver.EndDataType.Success) {
                            // The response body is read from this file; it is deleted after
                            // parsing whether or not loading succeeded.
                            File downloadFile = new File(utils.GetDataPath() + "tmp.~~~");
                            if (downloadFile.exists()) {
                                ArrayList<SessionData> list = new ArrayList<>();
                                if(SessionData.LoadFromXML(2.0, utils.GetDataPath() + "tmp.~~~", false, list))
                                {
                                    result.downloadedSessionList = list;
                                    result.returnMessage = "";
                                    result.success = true;
                                }
                                else {
                                    result.returnMessage = "Cannot load file";
                                    result.success = false;
                                }
                                downloadFile.delete();
                            }
                        }
                        else {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(edt);
                            result.success = false;
                        }
                        // Set on every end report, success or not, to release the poll loop below.
                        m_abortDownload = true;
                    }
                });

                sendCommand("GET /sessions HTTP/1.1\r\n\r\n", 1000);

                // The 250 ms pause comes before ResetTimer, so the timeout is counted from after
                // the pause rather than from the send.
                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while (true) {
                    if (m_abortDownload) {
                        break;
                    }
                    // Short sleeps keep the loop from spinning; the EndData flag is checked before
                    // the timer, so a finished response wins over a timeout in the same pass.
                    Thread.sleep(1);

                    if (m_DataReceiver.TimeOutElapsed()) {
                        m_timeoutReached = true;
                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Downloading Stream Timeout reached");
                        result.returnMessage = "Timed out";
                        result.success = false;
                        break;
                    }
                }
                // Detached so later data is not parsed into this Result.
                m_DataReceiver.SetDownloadCallback(null);
            }
            catch(Exception e) {
                utils.LogMsg(utils.LOG_MESSAGE_ERROR, "HR5:getSessions", "Finished download with error");
                result.returnMessage = e.getMessage();
                result.success = false;
            }

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Finished download");

            return result;
        }

        /**
         * Two requests share one callback: first GET /animals?sessionId=..., parsed as an animal
         * list, then GET /sessions/<id>, parsed as a session list. The Result's getAnimals and
         * getSessions flags tell EndData which parser to use and are switched before the second
         * request is sent.
         */
        private Result getSession(final String sessionId) {

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSession", "Starting session download");

            final Result result;
            result = new Result();

            try
            {
                // first download the list of animals

                result.getAnimals = true;
                result.getSessions = false;

                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
                    @Override
                    public void ProcessData(final String data) {
                    }

                    @Override
                    public void EndData(DataReceiver.EndDataType edt) {
                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "At end of data");

                        // check to see if we downloaded a legit list.
                        if (edt == DataReceiver.EndDataType.Success) {
                            File downloadFile = new File(utils.GetDataPath() + "tmp.~~~");
                            if (downloadFile.exists()) {

                                // Only the session phase sets success true; the animal phase
                                // records just the list or a failure message, and a failed animal
                                // load does not stop the session request.
                                if(result.getAnimals) {
                                    // animal list
                                    ArrayList<AnimalData> list = new ArrayList<>();
                                    if(!AnimalData.LoadFromXML(utils.GetDataPath() + "tmp.~~~", list))
                                    {
                                        result.returnMessage = "Cannot load Animal file";
                                        result.success = false;
                                    }
                                    else {
                                        result.downloadedAnimals = list;
                                    }
                                }
                                else if(result.getSessions) {
                                    // session list
                                    ArrayList<SessionData> list = new ArrayList<>();
                                    if (SessionData.LoadFromXML(2.0, utils.GetDataPath() + "tmp.~~~", true, list)) {
                                        result.downloadedSessionList = list;
                                        result.returnMessage = "";
                                        result.success = true;
                                    } else {
                                        result.returnMessage = "Cannot load Session file";
                                        result.success = false;
                                    }
                                }

                                downloadFile.delete();
                            }

                        }
                        else {

                            result.returnMessage = DataReceiver.UserFriendlyMessage(edt);
                            result.success = false;
                        }
                        m_abortDownload = true;
                    }
                });

                String message;

                // sessionId is inserted as given, without encoding.
                message = "GET /animals?sessionId="+sessionId+" HTTP/1.1\r\n\r\n";
                sendCommand(message, 1000);

                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while (true) {
                    if (m_abortDownload) {
                        break;
                    }
                    Thread.sleep(1);

                    if (m_DataReceiver.TimeOutElapsed()) {
                        m_timeoutReached = true;
                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Downloading Stream Timeout reached");
                        break;
                    }
                }

                // The second request is skipped after a timeout. m_abortDownload is cleared
                // because the first request's EndData set it; otherwise the second loop would exit
                // at once.
                if  (!m_timeoutReached) {
                    m_abortDownload = false;
                    result.getAnimals = false;
                    result.getSessions = true;

                    message = "GET /sessions/" + sessionId + " HTTP/1.1\r\n\r\n";
                    sendCommand(message, 1000);

                    Thread.sleep(250);
                    // m_timeoutReached is not reset here, since reaching this point means it is
                    // already false.
                    m_DataReceiver.ResetTimer();
                    while (true) {
                        if (m_abortDownload) {
                            break;
                        }
                        Thread.sleep(1);

                        if (m_DataReceiver.TimeOutElapsed()) {
                            m_timeoutReached = true;
                            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Downloading Stream Timeout reached");
                            break;
                        }
                    }
                }

                m_DataReceiver.SetDownloadCallback(null);
            }
            catch(Exception e) {
                utils.LogMsg(utils.LOG_MESSAGE_ERROR, "HR5:getSessions", "Finished download with error");
                result.returnMessage = e.getMessage();
                result.success = false;
            }

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Finished download");

            // assume failure until a single session is found
            result.returnMessage = "Failed to get session";
            result.success = false;

            // Any message left by the requests or by an exception has been replaced by "Failed to
            // get session", which callers see unless exactly one session was loaded.
            if(m_timeoutReached) {
                return result;
            }

            // if we have a session, then we are good
            if((result.downloadedSessionList != null)&&(result.downloadedSessionList.size() == 1)&&(result.downloadedSessionList.get(0) != null)) {

                // Fill all the blank animals fields with data from the full animals list
                if ((result.downloadedAnimals != null) && (result.downloadedSessionList.get(0).GetSessionAnimals() != null)) {

                    // Every downloaded animal is tested against every session animal, so the cost
                    // is animals times session animals, and a session animal matching several
                    // animals keeps the last. Example: session id "A7" against animals with Eid
                    // "A7" then tag "A7" ends with the second. This block is outside the try, so
                    // an exception here reaches run's catch and becomes downloadFailed.
                    for (int i = 0; i < result.downloadedAnimals.size(); i++) {

                        // find the session animal with this animal
                        for (int j = 0; j < result.downloadedSessionList.get(0).GetSessionAnimals().size(); j++) {
                            if (AreAnimalsEqual((SessionData.SessionAnimalData) result.downloadedSessionList.get(0).GetSessionAnimals().get(j), result.downloadedAnimals.get(i))) {
                                ((SessionData.SessionAnimalData) result.downloadedSessionList.get(0).GetSessionAnimals().get(j)).SetAnimalData(result.downloadedAnimals.get(i));
                            }
                        }
                    }
                }


                // The merged session object itself is returned, its animals now carrying the full
                // AnimalData records.
                result.downloadedSession = result.downloadedSessionList.get(0);
                result.returnMessage = "";
                result.success = true;
            }

            return result;
        }

        /**
         * Sends DELETE /sessions/<id>; a Success end alone means success, and any response file is
         * removed unread.
         */
        private Result deleteSession(final String sessionId) {

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "TSi:deleteSession", "Starting session delete");

            final Result result;
            result = new Result();

            try
            {
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
                    @Override
                    public void ProcessData(final String data) {
                    }

                    @Override
                    public void EndData(DataReceiver.EndDataType edt) {
                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "TSi:getSessions", "At end of data");

                        if (edt == DataReceiver.EndDataType.Success) {
                            File downloadFile = new File(utils.GetDataPath() + "tmp.~~~");
                            if (downloadFile.exists()) {
                                downloadFile.delete();
                            }
                            result.returnMessage = "";
                            result.success = true;
                        }
                        else {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(edt);
                            result.success = false;
                        }
                        m_abortDownload = true;
                    }
                });

                String message;

                message = "DELETE /sessions/"+sessionId+" HTTP/1.1\r\n\r\n";
                sendCommand(message, 1000);

                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while (true) {
                    if (m_abortDownload) {
                        break;
                    }
                    Thread.sleep(1);

                    if (m_DataReceiver.TimeOutElapsed()) {
                        m_timeoutReached = true;
                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "TSi:deleteSessions", "Delete Stream Timeout reached");
                        break;
                    }
                }
                m_DataReceiver.SetDownloadCallback(null);
            }
            catch(Exception e) {
                utils.LogMsg(utils.LOG_MESSAGE_ERROR, "TSi:deleteSessions", "Finished delete with error");
                result.returnMessage = e.getMessage();
                result.success = false;
            }

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "TSi:deleteSessions", "Finished delete");

            return result;
        }
    }

    /**
     * Matches when the session animal's id equals, exactly and case-sensitively, the animal's id,
     * EID, tag or alternate id, tried in that order. An empty session id never matches, so blank
     * ids cannot pair with animals whose fields are also empty. String.compareTo throws
     * NullPointerException when given null.
     */
    private boolean AreAnimalsEqual(SessionData.SessionAnimalData sessionAnimalData, AnimalData animalData) {

        if(sessionAnimalData.GetAnimalId().compareTo("") == 0) {
            return false;
        }

        if(sessionAnimalData.GetAnimalId().compareTo(animalData.GetAnimalId())==0){
            return true;
        }        if(sessionAnimalData.GetAnimalId().compareTo(animalData.GetEid())==0){
            return true;
        }        if(sessionAnimalData.GetAnimalId().compareTo(animalData.GetAnimalTag())==0){
            return true;
        }        if(sessionAnimalData.GetAnimalId().compareTo(animalData.GetAlternateId())==0){
            return true;
        }

        return false;
    }


    /**
     * One per request; written by EndData and the request method, then read by run. success starts
     * false, so any path that never sets it counts as failure.
     */
    private class Result {
        /**
         * Phase flags for getSession's shared EndData; the other request methods leave both false.
         */
        public boolean getAnimals = false;
        public boolean getSessions = false;
        public boolean success = false;
        private String returnMessage = "";
        ArrayList<SessionData> downloadedSessionList = null;
        ArrayList<AnimalData> downloadedAnimals = null;
        SessionData downloadedSession = null;
    }

    private enum DownloadType
    {
        GetReaderInfo,
        GetSessionList,
        GetSession,
        DeleteSession
    }
}
