/*
 * Downloads tag-reading sessions from a line-based Bluetooth reader and can forward live EID
 * readings. downloadSessions starts a DownloadSessionsThread that first pings the reader with
 * checkConnection, then repeatedly calls getSession, which sends "G" and turns each non-blank
 * received line into one animal EID until the reader signals the end or goes quiet. Each finished
 * session goes to the caller's callback, followed by "C", and a last call with a null session
 * marks completion. Subclasses supply the accepted Bluetooth name, the session name and whether
 * the reader sends an end marker, which picks the silence timeout and whether the connection is
 * rechecked between sessions. realTimeRead sets the receiver's reader callback, while the download
 * sets and clears its download callback.
 */
package device;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public abstract class LegacyReader extends GBluetoothDevice {

    /**
     * Milliseconds. It is the fixed ping deadline in checkConnection and the silence window in
     * getSession for readers that send an end marker.
     */
    private final int TIMEOUT_EXPECTING_END = 10000;
    /**
     * Milliseconds. It is passed to every sendCommand here and is the silence window in getSession
     * for readers that send no end marker.
     */
    private final int TIMEOUT_NOT_EXPECTING_END = 1000;
    /**
     * Set by downloadSessions before the thread starts and read by the worker for every session
     * report and for the final completion call.
     */
    private DownloadSessionsCallback m_DownloadSessionsCallback;
    /**
     * Each downloadSessions call creates and starts a new thread and overwrites this reference.
     */
    private DownloadSessionsThread m_DownloadSessionsThread;


    @Override
    protected boolean keepAliveEnabled() {
        return true;
    }

    @Override
    protected void informDeviceConnected() {

    }

    @Override
    protected boolean deviceMatches(BluetoothDevice bluetoothDevice) {
        String name = bluetoothDevice.getName();

        // A device whose name cannot be read is rejected here, so isBTNameCorrect is never called
        // with null.
        if(name == null) {
            return false;
        }

        return isBTNameCorrect(name);
    }

    /**
     * True means the reader ends a session with two blank lines: getSession then waits up to 10 s
     * of silence, and a silence timeout aborts the download. False means 1 s of silence ends a
     * session normally, and the connection is pinged again before the next one.
     */
    protected abstract boolean isExpectingEnd();

    /**
     * Returns NotConnected without starting anything when not connected; otherwise it returns
     * Success at once, and all results arrive later through callback on the worker thread.
     */
    public DeviceResult downloadSessions(DownloadSessionsCallback callback) {

        if(!isConnected()) {
            return  DeviceResult.NotConnected;
        }

        m_DownloadSessionsCallback = callback;

        m_DownloadSessionsThread = new DownloadSessionsThread();
        m_DownloadSessionsThread.start();
        return DeviceResult.Success;
    }

    /**
     * With b true, every line given to the reader callback goes straight to
     * onEIDCallback.processEID and end-of-data events are ignored; with b false the reader
     * callback is cleared. Success only means the callback was changed.
     */
    public DeviceResult realTimeRead(boolean b, final OnEIDCallback onEIDCallback) {

        if(!isConnected()) {
            return DeviceResult.NotConnected;
        }

        if(b)         {
            utils.LogMsg(utils.LOG_MESSAGE_ERROR, "RealTimeRead", "Turning ON");
            m_DataReceiver.SetReaderCallback(new DataReceiver.DataCallback() {
                @Override
                public void ProcessData(final String data) {
                    onEIDCallback.processEID(data);
                }

                @Override
                public void EndData(DataReceiver.EndDataType edt) {

                }
            });
        }
        else {
            utils.LogMsg(utils.LOG_MESSAGE_ERROR, "RealTimeRead", "Turning OFF");
            m_DataReceiver.SetReaderCallback(null);
        }

        return DeviceResult.Success;
    }

    /**
     * Called only with a non-null Bluetooth name, from deviceMatches.
     */
    protected abstract boolean isBTNameCorrect(String name);

    protected abstract String defaultSessionName();


    private class DownloadSessionsThread extends  Thread {

        /**
         * Written by checkConnection and getSession after each wait and read by run to decide
         * whether to go on; it is also the third argument of the completion report.
         */
        private boolean m_abortDownload = false;

        @Override
        public void run() {

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "GetDataReadThread", "Starting");

            try {
                m_abortDownload = false;
                setIsBusy(true);

                // A missed pong sets m_abortDownload, so no "G" is sent and run goes straight to
                // the completion report with abort true.
                checkConnection();

                if(!m_abortDownload) {

                    SessionData session;
                    do {
                        // Null means either no tags arrived or the wait counted as an abort; in
                        // both cases the loop ends. Example: session of 3 tags, callback accepts,
                        // "C" sent, ping good, "G" sent, 1 s of silence, null returned, loop ends,
                        // completion reported with abort false.
                        session = getSession();
                        if (session != null) {
                            // The callback can stop the download by returning false; then no "C"
                            // is sent and the completion report follows.
                            if(!m_DownloadSessionsCallback.getSessionInformation(session, false, m_abortDownload)) {
                                break;
                            }

                            // Sent once for each session the callback accepted, before the next
                            // "G".
                            sendCommand("C", TIMEOUT_NOT_EXPECTING_END);
                        }

                        // Readers without an end marker are pinged between sessions; a missed pong
                        // sets m_abortDownload and stops the loop even after a non-null session.
                        if(!isExpectingEnd()) {
                            checkConnection();
                        }

                    } while (!m_abortDownload && session != null);
                }

                // Reports completion with a null session and the abort flag. If an exception is
                // thrown, the catch below reports an aborted completion instead.
                m_DownloadSessionsCallback.getSessionInformation(null, true, m_abortDownload);
                setIsBusy(false);
            }
            catch(Exception e) {
                utils.LogMsg(utils.LOG_MESSAGE_ERROR, "SessionDownloader", "Finished download with error: "+e.getMessage());
                setIsBusy(false);
                m_DownloadSessionsCallback.getSessionInformation(null, true, true);
            }

        }

        private void checkConnection() {

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SessionDownloader", "Verifying connection");

            // The anonymous callback cannot assign a local, so the reply flag lives in a Holder
            // guarded by hasReplySyncObject.
            final Holder<Boolean> hasReply = new Holder<>(false);
            final Object hasReplySyncObject = new Object();

            // The lock is held from before the callback is installed and the ping sent until wait
            // releases it, so a reply arriving at once blocks in ProcessData and its notify cannot
            // be lost before the wait begins.
            synchronized (hasReplySyncObject) {

                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
                    @Override
                    public void ProcessData(final String data) {
                        synchronized (hasReplySyncObject) {
                            hasReply.setValue(true);
                            hasReplySyncObject.notify();
                        }
                    }

                    @Override
                    public void EndData(DataReceiver.EndDataType edt) {
                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SessionDownloader", "Verifying connection. Got blank line???");

                    }
                });

                // Any data line counts as the reply; its content is not checked, and a blank line
                // only logs.
                sendCommand("a\n", TIMEOUT_NOT_EXPECTING_END);

                // now see if the pong came back
                long timeOut = System.currentTimeMillis() + TIMEOUT_EXPECTING_END;
                // The deadline stays fixed at 10 s after the ping and the remaining time is
                // recomputed each pass, because wait can return early on notify, a spurious wakeup
                // or its timeout; a wakeup at 4 s leaves a 6 s wait.
                while (true) {
                    long thisTimeOut = timeOut - System.currentTimeMillis();
                    if (thisTimeOut <= 0) {
                        break;
                    }
                    if (hasReply.getValue()) {
                        break;
                    }

                    try {
                        hasReplySyncObject.wait(thisTimeOut);
                    } catch (InterruptedException e) {
                        // Restores the interrupt status; the loop still ends only on a reply or at
                        // the deadline.
                        interrupt();
                    }
                }

                m_DataReceiver.SetDownloadCallback(null);
                m_abortDownload = !hasReply.getValue();
            }

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SessionDownloader", "Connection "+(m_abortDownload ? "timed out" : "good"));
        }

        private SessionData getSession() {

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SessionDownloader", "Starting session download");

            // Filled by ProcessData and read only after the download callback is cleared.
            final ArrayList<SessionData.SessionAnimalData> tags = new ArrayList<>();

            final Holder<Boolean> hasEnd = new Holder<>(false);
            final Object hasEndSyncObject = new Object();

            // Time of the latest line or blank line; the wait deadline is measured from it.
            final Holder<Long> timeStamp = new Holder<>( (long) 0 );

            synchronized (hasEndSyncObject) {

                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {

                    // Counts blank lines: the first only arms this flag and the second marks the
                    // session end, with data lines in between not resetting it.
                    boolean secondEmptyData = false;

                    @Override
                    public void ProcessData(final String data) {
                        timeStamp.setValue( System.currentTimeMillis() );
                        // Whitespace-only lines add no tag; every other line becomes one session
                        // animal whose EID is the line as received, untrimmed.
                        if (!data.trim().equals("")) {
                            AnimalData animalData;
                            SessionData.SessionAnimalData sessionAnimalData;

                            animalData = new AnimalData();
                            sessionAnimalData = new SessionData.SessionAnimalData();

                            animalData.SetEid(data);
                            sessionAnimalData.SetAnimalData(animalData);
                            tags.add(sessionAnimalData);
                        }
                    }

                    @Override
                    public void EndData(DataReceiver.EndDataType edt) {
                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SessionDownloader", "Got empty tag");
                        synchronized (hasEndSyncObject) {
                            timeStamp.setValue( System.currentTimeMillis() );
                            if (secondEmptyData) {
                                utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SessionDownloader", "m_abortDownload = true");
                                hasEnd.setValue(true);
                                hasEndSyncObject.notify();
                            } else {
                                utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SessionDownloader", "secondEmptyData = true");
                                secondEmptyData = true;
                            }
                        }
                    }
                });

                sendCommand("G", TIMEOUT_NOT_EXPECTING_END);

                int timeOutDuration=TIMEOUT_EXPECTING_END;
                if(!isExpectingEnd()) {
                    timeOutDuration = TIMEOUT_NOT_EXPECTING_END;
                }

                // The silence window starts after "G" is sent, not when the callback was
                // installed.
                timeStamp.setValue( System.currentTimeMillis() );

                // Example: with isExpectingEnd false the window is 1000 ms, so if the last line
                // arrives 5000 ms after the start the loop breaks at about 6000 ms.
                while (true) {
                    // the deadline moves forward with every received line
                    long thisTimeOut = timeStamp.getValue() + timeOutDuration - System.currentTimeMillis();
                    if (thisTimeOut <= 0) {
                        break;
                    }
                    if (hasEnd.getValue()) {
                        break;
                    }

                    try {
                        hasEndSyncObject.wait(thisTimeOut);
                    } catch (InterruptedException e) {
                        interrupt();
                    }
                }

                m_DataReceiver.SetDownloadCallback(null);
                // Net result: the download aborts only when no end marker arrived and this reader
                // is expected to send one; for readers without an end marker a silence timeout is
                // the normal end of a session and clears the flag.
                m_abortDownload = !hasEnd.getValue();
                if(m_abortDownload && isExpectingEnd()) {
                    // no end flag for a reader that is expected to send one
                    m_abortDownload = true;
                }
                else {
                    m_abortDownload = false;
                }
                if(m_abortDownload) {
                    utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SessionDownloader", "Timeout reached");
                    return null;
                }
            }

            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SessionDownloader", "Finished download");

            // A session with no tags, such as silence right after "G", returns null, which ends
            // run's loop without reporting it.
            if(tags.size() == 0) {
                return null;
            }

            SessionData session = new SessionData();
            session.SetName(defaultSessionName());
            // The start date is the download time, not a value read from the reader.
            session.SetStartDate(new Date());
            session.SetSessionType(SessionData.SessionType.standard);
            // A fresh random UUID is used each time, so the same data downloaded twice gets two
            // different ids.
            session.SetSessionId(UUID.randomUUID().toString());
            session.SetSessionAnimals(tags);

            return session;
        }
    }

    // a generic holder class to encapsulate access.
    class Holder<T> {
        /**
         * Lets the anonymous callbacks write back through final locals.
         */
        private T value;

        Holder(T v) {
            setValue(v);
        }
        T getValue()        {
            return value;
        }
        void setValue(T v)        {
            value = v;
        }
    }
}
