/*
 * Drives a Bluetooth weigh scale with text commands. Each public request first checks the data
 * receiver and the connection. It then stores its request kind, session id and callbacks in shared
 * fields and starts a new DoWorkThread. That thread reads those fields and installs a DataReceiver
 * callback that parses comma-separated reply lines into a Result. It then sends a brace-wrapped
 * command and polls until the callback signals end of data or the receiver's timer runs out.
 * Finally run() hands the Result and the timeout flag to the stored callback and clears the busy
 * flag.
 */
package device;

import android.bluetooth.BluetoothDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class WeighScale extends GBluetoothDevice {

  /**
   * Session id used by the delete and single-session requests; deleteSession and downloadSession
   * overwrite it on every call, and the worker reads it after it starts.
   */
  private String m_sessionId = "";

  private DownloadSessionsCallback m_DownloadSessionsCallback;

  private DeleteSessionsCallback m_DeleteSessionsCallback;

  /**
   * Chooses the branch DoWorkThread.run() takes; each public request writes it just before
   * starting the worker.
   */
  private DownloadType m_DownloadType;

  /**
   * Holds the most recently started worker; each request replaces it with a fresh thread.
   */
  private DoWorkThread m_DoWorkThread;

  /**
   * Called with 1 for each parsed session line or animal row, so a listener advances one row at a
   * time.
   */
  private OnProgressCallback m_OnProgress;

  protected void informDeviceConnected() {
  }

  /**
   * Matches by case-insensitive name prefix, so a device named "W610 Weigh Scale 01" matches
   * through "w610 weigh scale"; a device whose name is null never matches.
   */
  protected boolean deviceMatches(BluetoothDevice device) {
    String deviceName = device.getName();
    return deviceName == null ? false : deviceName.toLowerCase().startsWith("weigh scale & da") || deviceName.toLowerCase().startsWith("w810 weigh scale & da") || deviceName.toLowerCase().startsWith("w610 weigh scale") || deviceName.toLowerCase().startsWith("rs232 dongle");
  }

  protected boolean keepAliveEnabled() {
    return true;
  }

  /**
   * The receiver is checked before the connection, so a disconnected device with a stopped
   * receiver reports DataReceiverNotReady, not NotConnected. Success only means the worker
   * started; the list itself arrives later through getSessionList or downloadFailed on the worker
   * thread.
   */
  public DeviceResult downloadSessionList(DownloadSessionsCallback callback, OnProgressCallback sessionProgress) {
    if (this.m_DataReceiver != null && this.m_DataReceiver.isRunning()) {
      if (!this.isConnected()) {
        return DeviceResult.NotConnected;
      } else {
        // These fields must be written before start(), because run() reads them on the new thread
        // to pick the work and the callback.
        this.m_DownloadType = DownloadType.GetSessionList;
        this.m_OnProgress = sessionProgress;
        this.m_DownloadSessionsCallback = callback;
        this.m_DoWorkThread = new DoWorkThread();
        this.m_DoWorkThread.start();
        return DeviceResult.Success;
      }
    } else {
      return DeviceResult.DataReceiverNotReady;
    }
  }

  /**
   * Same checks as downloadSessionList; the outcome arrives through sessionDeleted or
   * deleteFailed. m_OnProgress is left untouched here, so any earlier progress listener stays
   * stored.
   */
  public DeviceResult deleteSession(String sessionId, DeleteSessionsCallback callback) {
    if (this.m_DataReceiver != null && this.m_DataReceiver.isRunning()) {
      if (!this.isConnected()) {
        return DeviceResult.NotConnected;
      } else {
        this.m_DownloadType = DownloadType.DeleteSession;
        this.m_sessionId = sessionId;
        this.m_DeleteSessionsCallback = callback;
        this.m_DoWorkThread = new DoWorkThread();
        this.m_DoWorkThread.start();
        return DeviceResult.Success;
      }
    } else {
      return DeviceResult.DataReceiverNotReady;
    }
  }

  /**
   * Same checks as downloadSessionList; the parsed session comes back through
   * getSessionInformation, and animalProgress is called once per animal row.
   */
  public DeviceResult downloadSession(String sessionId, DownloadSessionsCallback callback, OnProgressCallback animalProgress) {
    if (this.m_DataReceiver != null && this.m_DataReceiver.isRunning()) {
      if (!this.isConnected()) {
        return DeviceResult.NotConnected;
      } else {
        this.m_DownloadType = DownloadType.GetSession;
        this.m_sessionId = sessionId;
        this.m_OnProgress = animalProgress;
        this.m_DownloadSessionsCallback = callback;
        this.m_DoWorkThread = new DoWorkThread();
        this.m_DoWorkThread.start();
        return DeviceResult.Success;
      }
    } else {
      return DeviceResult.DataReceiverNotReady;
    }
  }

  public String getName() {
    return "WeighScale";
  }

  protected String getSendPingCommand() {
    return "{PC}";
  }

  /**
   * run() chooses its branch from this value; the GetScaleInfo branch only updates m_DeviceInfo
   * and reports to no callback.
   */
  private enum DownloadType {
    GetScaleInfo,
    GetSessionList,
    GetSession,
    DeleteSession,
  }

  /**
   * Each instance carries out one request; its helper methods share the abort and timeout flags
   * with the receiver callbacks they install.
   */
  private class DoWorkThread extends Thread {
    /**
     * Declared volatile so that a write from the receiver's EndData callback, on whatever thread
     * calls it, is seen by the polling loops. It is cleared before each command and set to end a
     * wait.
     */
    private volatile boolean m_abortDownload = false;

    /**
     * True once the receiver timer ran out during the latest wait; run() passes it to the success
     * callbacks, so a caller can tell a partial result that timed out from a complete one.
     */
    private boolean m_timeoutReached;

    /**
     * SimpleDateFormat is not thread-safe, so each worker owns its own instances; kk is the 1–24
     * hour field.
     */
    private SimpleDateFormat m_DateTimeFormat = new SimpleDateFormat("dd/MM/yyyy kk:mm");
    private SimpleDateFormat m_DateFormat = new SimpleDateFormat("dd/MM/yyyy");

    public void run() {
      utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "GetDataReadThread", "Starting");

      try {
        this.m_abortDownload = false;
        this.m_timeoutReached = false;
        // The busy flag is raised before any command goes out, and it is lowered on both the
        // normal path and the exception path.
        setIsBusy(true);
        if (m_DownloadType == DownloadType.GetScaleInfo) {
          Result scaleInfo = this.getScaleInfo();
          // On failure the previous m_DeviceInfo is kept.
          if (scaleInfo.success && scaleInfo.deviceInfo != null) {
            m_DeviceInfo = scaleInfo.deviceInfo;
          }
        } else {
          Result result;
          if (m_DownloadType == DownloadType.GetSessionList) {
            result = this.getSessions();
            // getSessions only sets success when an SD line arrives. A reply with no SD lines
            // therefore leaves the list null and reports downloadFailed with an empty message.
            if (result.success && result.downloadedSessionList != null) {
              if (m_DownloadSessionsCallback != null) {
                m_DownloadSessionsCallback.getSessionList(result.downloadedSessionList, this.m_timeoutReached);
              }
            } else if (m_DownloadSessionsCallback != null) {
              m_DownloadSessionsCallback.downloadFailed(new Exception(result.returnMessage));
            }
          } else if (m_DownloadType == DownloadType.GetSession) {
            result = this.getSession(m_sessionId);
            // getSession always creates downloadedSession, so this branch turns on success alone.
            if (result.success && result.downloadedSession != null) {
              if (m_DownloadSessionsCallback != null) {
                m_DownloadSessionsCallback.getSessionInformation(result.downloadedSession, true, this.m_timeoutReached);
              }
            } else if (m_DownloadSessionsCallback != null) {
              m_DownloadSessionsCallback.downloadFailed(new Exception(result.returnMessage));
            }
          } else if (m_DownloadType == DownloadType.DeleteSession) {
            // A delete carries no data back, so only success is checked.
            result = this.deleteSession(m_sessionId);
            if (result.success) {
              if (m_DeleteSessionsCallback != null) {
                m_DeleteSessionsCallback.sessionDeleted(this.m_timeoutReached);
              }
            } else if (m_DeleteSessionsCallback != null) {
              m_DeleteSessionsCallback.deleteFailed(new Exception(result.returnMessage));
            }
          }
        }

        setIsBusy(false);
      } catch (Exception e) {
        utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Weighscale:SessionDownloader", "Finished download with error: " + e.getMessage());
        // The device is free again, and only the running request's callback hears of it.
        setIsBusy(false);
        if (m_DownloadType != DownloadType.DeleteSession && m_DownloadSessionsCallback != null) {
          m_DownloadSessionsCallback.downloadFailed(e);
        }

        if (m_DownloadType == DownloadType.DeleteSession && m_DeleteSessionsCallback != null) {
          m_DeleteSessionsCallback.deleteFailed(e);
        }
      }

    }

    /**
     * Sends {SI} and keeps a four-field reply "SI,model,version,serial" as DeviceInfo; any other
     * field count is ignored and deviceInfo stays null. Its EndData never sets the abort flag, so
     * the wait ends only when the receiver timer elapses, leaving m_timeoutReached true.
     */
    private Result getScaleInfo() {
      utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getScaleInfo", "Getting Scale Info");
      final Result result = new Result();

      result.returnMessage = "";
      result.success = true;

      try {
        m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
          public void ProcessData(final String data) {
            // Blank lines are skipped before splitting, and so are lines whose first field is not
            // "SI".
            if (!data.trim().equals("")) {
              String[] dataElements = data.split(",");
              if (dataElements.length > 0 && dataElements[0].compareTo("SI") == 0) {

                if (dataElements.length == 4) {
                  GBluetoothDevice.DeviceInfo deviceInfo = new DeviceInfo();
                  deviceInfo.model = dataElements[1];
                  deviceInfo.version = dataElements[2];
                  deviceInfo.serial = dataElements[3];

                  result.deviceInfo = deviceInfo;
                }
              }
            }
          }

          public void EndData(DataReceiver.EndDataType endDataType) {
            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getScaleInfo", "At end of data");
            if (endDataType != DataReceiver.EndDataType.Success) {
              result.returnMessage = DataReceiver.UserFriendlyMessage(endDataType);
              result.success = false;
            }
          }
        });
        sendCommand("{SI}", 1000);
        // The timer is reset after a 250 ms pause, so the timeout is measured from that point, and
        // the timeout flag is cleared for this wait.
        Thread.sleep(250L);
        m_DataReceiver.ResetTimer();
        this.m_timeoutReached = false;

        // The loop polls every millisecond while neither abort nor timeout has happened; either
        // one falls through to unhook the callback and leave.
        while (true) {
          if (!this.m_abortDownload) {
            Thread.sleep(1L);
            if (!m_DataReceiver.TimeOutElapsed()) {
              continue;
            }

            this.m_timeoutReached = true;
            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getScaleInfo", "Downloading Stream Timeout reached");
          }

          // Removing the callback stops later lines from writing into this Result after the method
          // returns.
          m_DataReceiver.SetDownloadCallback(null);
          break;
        }
      } catch (Exception e) {
        utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Weighscale:getScaleInfo", "Finished download with error");
        result.returnMessage = e.getMessage();
        result.success = false;
      }

      utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getScaleInfo", "Finished download");
      return result;
    }

    /**
     * Sends {DESR,<id>} built from the shared m_sessionId field. Reply lines are ignored, so
     * success depends only on EndData reporting Success before the timer elapses; a timeout
     * records "Timed out".
     */
    private Result deleteSession(String sessionId) {
      utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:deleteSession", "deleting session " + m_sessionId);
      final Result result = new Result();
      result.returnMessage = "";
      result.success = true;

      try {
        m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
          public void ProcessData(final String data) {
          }

          public void EndData(DataReceiver.EndDataType endDataType) {
            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:deleteSession", "At end of data");
            if (endDataType != DataReceiver.EndDataType.Success) {
              utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Weighscale:deleteSession", DataReceiver.UserFriendlyMessage(endDataType));
              result.returnMessage = DataReceiver.UserFriendlyMessage(endDataType);
              result.success = false;
            }

            // Set on every end, successful or not, so the wait stops as soon as the receiver
            // reports the end.
            DoWorkThread.this.m_abortDownload = true;
          }
        });
        sendCommand("{DESR," + m_sessionId + "}", 1000);
        Thread.sleep(250L);
        m_DataReceiver.ResetTimer();
        this.m_timeoutReached = false;

        while (!this.m_abortDownload) {
          Thread.sleep(1L);
          if (m_DataReceiver.TimeOutElapsed()) {
            this.m_timeoutReached = true;
            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:deleteSession", "Downloading Stream Timeout reached");
            result.returnMessage = "Timed out";
            result.success = false;
            break;
          }
        }

        // Reached both after end of data and after a timeout, so the callback is always unhooked
        // unless an exception was thrown.
        m_DataReceiver.SetDownloadCallback(null);
      } catch (Exception e) {
        utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Weighscale:deleteSession", "Finished delete with error");
        result.returnMessage = e.getMessage();
        result.success = false;
      }

      utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:deleteSession", "Finished delete");
      return result;
    }

    /**
     * Builds a new SessionData with a random UUID id, the current date and the name "WS Session".
     * It fills the session from up to three commands sent in order: SGXI, then SGTI only when an
     * SI line has marked a trait session, then SGWA. Order matters, because WD rows cut their
     * trait values using the ST table, which must already be stored when they arrive. A timeout in
     * any wait skips the remaining commands.
     */
    private Result getSession(String sessionId) {
      utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getSession", "Starting session download");

      final Result result = new Result();

      result.downloadedSession = new SessionData();
      result.downloadedSession.SetName("WS Session");
      result.downloadedSession.SetStartDate(new Date());
      result.downloadedSession.SetSessionType(SessionData.SessionType.standard);
      result.downloadedSession.SetSessionId(UUID.randomUUID().toString());
      result.downloadedSession.SetSessionAnimals(new ArrayList<>());
      result.returnMessage = "";
      result.success = true;

      try {
        m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
          public void ProcessData(final String data) {
            if (!data.trim().equals("")) {
              String[] dataElements = data.split(",");
              SessionData.SessionAnimalData animalSession;
              Short conditionScore;
              Double weight;
              // A six-field SI line sets the note from index 2 and the location id from index 3;
              // "T" at index 5 marks a trait session. Lines with other field counts are ignored.
              if (dataElements.length > 0 && dataElements[0].compareTo("SI") == 0) {
                if (dataElements.length == 6) {
                  result.downloadedSession.SetNote(dataElements[2]);
                  result.downloadedSession.SetLocationId(dataElements[3]);
                  if (dataElements[5].compareTo("T") == 0) {
                    result.downloadedSession.SetIsTraitSession(true);
                  }
                }
              } else if (dataElements.length > 0 && dataElements[0].compareTo("ST") == 0) {
                // Name/width pairs start at index 2, with at most eight of them; index 1 is not
                // read. For example, "ST,x,Fat,3,Grade,2" has length 6, which stores Fat with
                // width 3 and Grade with width 2 and a traitTableCount of 2. A trailing name
                // without a width is dropped, and each ST line replaces the stored table.
                if (dataElements.length > 2) {
                  SessionData.TraitTable traitTable = new SessionData.TraitTable();
                  if (dataElements.length >= 4) {
                    ++traitTable.traitTableCount;
                    traitTable.traits[0] = dataElements[2];
                    traitTable.traitCounts[0] = Integer.parseInt(dataElements[3]);
                  }

                  if (dataElements.length >= 6) {
                    ++traitTable.traitTableCount;
                    traitTable.traits[1] = dataElements[4];
                    traitTable.traitCounts[1] = Integer.parseInt(dataElements[5]);
                  }

                  if (dataElements.length >= 8) {
                    ++traitTable.traitTableCount;
                    traitTable.traits[2] = dataElements[6];
                    traitTable.traitCounts[2] = Integer.parseInt(dataElements[7]);
                  }

                  if (dataElements.length >= 10) {
                    ++traitTable.traitTableCount;
                    traitTable.traits[3] = dataElements[8];
                    traitTable.traitCounts[3] = Integer.parseInt(dataElements[9]);
                  }

                  if (dataElements.length >= 12) {
                    ++traitTable.traitTableCount;
                    traitTable.traits[4] = dataElements[10];
                    traitTable.traitCounts[4] = Integer.parseInt(dataElements[11]);
                  }

                  if (dataElements.length >= 14) {
                    ++traitTable.traitTableCount;
                    traitTable.traits[5] = dataElements[12];
                    traitTable.traitCounts[5] = Integer.parseInt(dataElements[13]);
                  }

                  if (dataElements.length >= 16) {
                    ++traitTable.traitTableCount;
                    traitTable.traits[6] = dataElements[14];
                    traitTable.traitCounts[6] = Integer.parseInt(dataElements[15]);
                  }

                  if (dataElements.length >= 18) {
                    ++traitTable.traitTableCount;
                    traitTable.traits[7] = dataElements[16];
                    traitTable.traitCounts[7] = Integer.parseInt(dataElements[17]);
                  }

                  result.downloadedSession.SetTraitTable(traitTable);
                }
              } else if (dataElements.length > 0 && dataElements[0].compareTo("WD") == 0) {
                AnimalData animalData = new AnimalData();
                animalSession = new SessionData.SessionAnimalData();
                if (dataElements.length > 2) {
                  animalData.SetAnimalId(dataElements[2]);
                }

                if (dataElements.length > 3) {
                  animalData.SetEid(dataElements[3]);
                }

                if (dataElements.length > 4) {
                  animalData.SetAnimalTag(dataElements[4]);
                }

                animalSession.SetAnimalData(animalData);
                // A missing or unparseable score stays 0. An unparseable weight is stored as 0.0,
                // because the weight is set whenever field 5 exists.
                conditionScore = 0;
                weight = 0.0D;

                try {
                  if (dataElements.length > 9) {
                    conditionScore = Short.valueOf(dataElements[9]);
                  }
                } catch (Exception ignored) {
                }

                try {
                  if (dataElements.length > 5) {
                    weight = Double.valueOf(dataElements[5]);
                  }
                } catch (Exception ignored) {
                }

                if (dataElements.length > 5) {
                  animalSession.SetWeight(weight);
                }

                // Field 7 is split into trait values only when the session is a trait session and
                // a trait table has arrived; otherwise the whole field becomes the notes string.
                if (dataElements.length > 7) {
                  if (result.downloadedSession.GetIsTraitSession() && result.downloadedSession.GetTraitTable() != null) {
                    // Trait values are packed one after another in fixed-width fields of this column
                    List<SessionData.CustomSessionData> customSessionDataList = new ArrayList<>();
                    // For example, widths 3 and 2 with the field "12_ab" give Fat = "12"
                    // (characters 0–3, with the underscore padding removed) and Grade = "ab"
                    // (characters 3–5). When the field is too short, that entry is added with no
                    // value, and later offsets still advance.
                    int startIndex = 0;
                    int endIndex = 0;

                    for(int i = 0; i < result.downloadedSession.GetTraitTable().traitTableCount; ++i) {
                      SessionData.CustomSessionData customSessionData = new SessionData.CustomSessionData();
                      customSessionData.SetName(result.downloadedSession.GetTraitTable().traits[i]);
                      endIndex += result.downloadedSession.GetTraitTable().traitCounts[i];

                      try {
                        customSessionData.SetValue(dataElements[7].substring(startIndex, endIndex).replace("_",""));
                      } catch (IndexOutOfBoundsException e) {
                        utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Weighscale:getSession", "Error getting trait value: " + e.getMessage());
                      }

                      customSessionDataList.add(customSessionData);
                      startIndex += result.downloadedSession.GetTraitTable().traitCounts[i];
                    }

                    animalSession.SetCustomSessionData(customSessionDataList);
                  } else {
                    animalSession.SetNotesString(dataElements[7]);
                  }
                }

                if (dataElements.length > 10) {
                  animalSession.SetDraft(dataElements[10]);
                }

                animalSession.SetConditionScore(conditionScore);
                if (dataElements.length > 8) {
                  // The date seen is parsed as dd/MM/yyyy; a value that fails to parse becomes the
                  // current time.
                  Date dateSeen = null;

                  try {
                    dateSeen = DoWorkThread.this.m_DateFormat.parse(dataElements[8]);
                  } catch (ParseException e) {
                    dateSeen = new Date();
                  }

                  animalSession.SetDateSeen(dateSeen);
                }

                // Each row is appended and marks the result successful, whatever an earlier
                // failure message said.
                result.downloadedSession.GetSessionAnimals().add(animalSession);
                result.returnMessage = "";
                result.success = true;
                if (m_OnProgress != null) {
                  m_OnProgress.onProgress(1);
                }

              }
            }
          }

          public void EndData(DataReceiver.EndDataType endDataType) {
            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getSession", "At end of data");
            if (endDataType != DataReceiver.EndDataType.Success) {
              utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Weighscale:deleteSession", DataReceiver.UserFriendlyMessage(endDataType));
              result.returnMessage = DataReceiver.UserFriendlyMessage(endDataType);
              result.success = false;
            }

            // Set on every end of data, so each stage's wait stops when its reply finishes.
            DoWorkThread.this.m_abortDownload = true;
          }
        });
        // First stage: a timeout here sets m_timeoutReached, which skips both later stages.
        sendCommand("{SGXI," + sessionId + "}", 1000);
        Thread.sleep(250L);
        m_DataReceiver.ResetTimer();
        this.m_timeoutReached = false;

        while (!this.m_abortDownload) {
          Thread.sleep(1L);
          if (m_DataReceiver.TimeOutElapsed()) {
            this.m_timeoutReached = true;
            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getSession", "Downloading Stream Timeout reached");
            break;
          }
        }

        // The abort flag must be cleared again, because the previous stage's EndData left it set;
        // otherwise this wait would end at once.
        if (!this.m_timeoutReached && result.downloadedSession.GetIsTraitSession()) {
          this.m_abortDownload = false;
          sendCommand("{SGTI," + sessionId + "}", 1000);
          Thread.sleep(250L);
          m_DataReceiver.ResetTimer();

          while (!this.m_abortDownload) {
            Thread.sleep(1L);
            if (m_DataReceiver.TimeOutElapsed()) {
              this.m_timeoutReached = true;
              utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getSession", "Downloading Stream Timeout reached");
              break;
            }
          }
        }

        // The weight stage runs whenever no earlier wait timed out. A timeout in any stage does
        // not clear success, so a partial session is returned as successful with m_timeoutReached
        // true.
        if (!this.m_timeoutReached) {
          this.m_abortDownload = false;
          sendCommand("{SGWA," + sessionId + "}", 1000);
          Thread.sleep(250L);
          m_DataReceiver.ResetTimer();

          while (!this.m_abortDownload) {
            Thread.sleep(1L);
            if (m_DataReceiver.TimeOutElapsed()) {
              this.m_timeoutReached = true;
              utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getSession", "Downloading Stream Timeout reached");
              break;
            }
          }
        }

        // Unhooked only after all stages, so one callback parses the replies to all three
        // commands.
        m_DataReceiver.SetDownloadCallback(null);
      } catch (Exception e) {
        utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Weighscale:getSession", "Finished download with error");
        result.returnMessage = e.getMessage();
        result.success = false;
      }

      utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getSession", "Finished download");
      return result;
    }

    /**
     * Sends {DGSA} and builds one SessionData per SD line. Fields by index are: 1 id, 2 and 3 date
     * and time joined for "dd/MM/yyyy kk:mm" (the current time if that fails to parse), 4 name, 5
     * tag count, 6 weight count. Integer.parseInt throws on non-numeric counts.
     */
    private Result getSessions() {
      utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getSessions", "Starting session download");
      final Result result = new Result();

      try {
        m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
          public void ProcessData(final String data) {
            if (!data.trim().equals("")) {
              String[] dataElements = data.split(",");
              if (dataElements.length > 0 && dataElements[0].compareTo("SD") == 0) {
                SessionData sessionData = new SessionData();
                if (dataElements.length > 1) {
                  sessionData.SetSessionId(dataElements[1]);
                }

                if (dataElements.length > 3) {
                  Date startDate;
                  try {
                    startDate = DoWorkThread.this.m_DateTimeFormat.parse(dataElements[2] + " " + dataElements[3]);
                  } catch (ParseException e) {
                    startDate = new Date();
                  }

                  sessionData.SetStartDate(startDate);
                }

                if (dataElements.length > 4) {
                  sessionData.SetName(dataElements[4]);
                }

                if (dataElements.length > 5) {
                  sessionData.SetTagCount(Integer.parseInt(dataElements[5]));
                }

                if (dataElements.length > 6) {
                  sessionData.SetWeightCount(Integer.parseInt(dataElements[6]));
                }

                // The list is created on the first SD line, so it stays null when none arrive.
                if (result.downloadedSessionList == null) {
                  result.downloadedSessionList = new ArrayList<>();
                }

                result.downloadedSessionList.add(sessionData);
                result.returnMessage = "";
                // Result starts with success false, so only an SD line makes the download succeed;
                // a later non-Success EndData or a timeout turns it back to failure.
                result.success = true;
                if (m_OnProgress != null) {
                  m_OnProgress.onProgress(1);
                }

              }
            }
          }

          public void EndData(DataReceiver.EndDataType endDataType) {
            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getSessions", "At end of data");
            if (endDataType != DataReceiver.EndDataType.Success) {
              utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Weighscale:getSessions", DataReceiver.UserFriendlyMessage(endDataType));
              result.returnMessage = DataReceiver.UserFriendlyMessage(endDataType);
              result.success = false;
            }

            DoWorkThread.this.m_abortDownload = true;
          }
        });
        sendCommand("{DGSA}", 1000);
        Thread.sleep(250L);
        m_DataReceiver.ResetTimer();
        this.m_timeoutReached = false;

        // Either the end-of-data flag or a timeout leads to unhooking the callback and leaving;
        // only a timeout records "Timed out".
        while (true) {
          if (this.m_abortDownload) {
            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "here", "here3");
          } else {
            Thread.sleep(1L);
            if (!m_DataReceiver.TimeOutElapsed()) {
              continue;
            }

            this.m_timeoutReached = true;
            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getSessions", "Downloading Stream Timeout reached");
            result.returnMessage = "Timed out";
            result.success = false;
          }

          m_DataReceiver.SetDownloadCallback(null);
          break;
        }
      } catch (Exception e) {
        utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Weighscale:getSessions", "Finished download with error");
        result.returnMessage = e.getMessage();
        result.success = false;
      }

      utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Weighscale:getSessions", "Finished download");
      return result;
    }
  }

  /**
   * Carries one request's outcome from the receiver callback to run(). Its fields start as false,
   * "" and null, and a method fills only the parts it downloads.
   */
  private class Result {
    public boolean success;
    private String returnMessage;
    ArrayList<SessionData> downloadedSessionList;
    GBluetoothDevice.DeviceInfo deviceInfo;
    SessionData downloadedSession;

    private Result() {
      this.success = false;
      this.returnMessage = "";
      this.downloadedSessionList = null;
      this.deviceInfo = null;
      this.downloadedSession = null;
    }
  }
}
