/*
 * Lists, fetches and deletes sessions on a scale by sending HTTP-style request lines over the
 * Bluetooth link. Each public request checks readiness, stores its type, session id and callback
 * in fields, and starts a new DoWorkThread. That thread reads those fields, marks the device busy
 * and answers through the stored callback. Every request installs a DataReceiver callback, sends
 * one command, then polls each millisecond until that callback signals the end of data or the
 * receiver's timer elapses. Responses are parsed from tmp.~~~ in the data path. Connecting and
 * disconnecting switch the scale's data transfer on and off the same way.
 */
package device;

import java.io.File;
import java.util.ArrayList;

public abstract class TwxScale extends GBluetoothDevice {

	public TwxScale() {
		super();
	}

	/**
	 * Holds the outcome of one request, shared between the polling code and the DataReceiver
	 * callback. success is volatile because the connect and disconnect waits poll it while the
	 * callback sets it. getAnimals and getSessions tell the shared callback in getSession which
	 * parser applies to the current response.
	 */
	private class Result {
		boolean getAnimals = false;
		boolean getSessions = false;
		volatile boolean success = false;
		private String returnMessage = "";
		ArrayList<SessionData> downloadedSessionList = null;
		ArrayList<AnimalData>  downloadedAnimals = null;
		SessionData            downloadedSession = null;
	}
	
	private enum DownloadType {
		GetSessionList,
		GetSession,
		DeleteSession
	}
	
	/**
	 * The public methods write these fields before starting the worker, and the worker reads them.
	 * A new request started before the previous worker finishes replaces the values under the
	 * running worker.
	 */
	private DownloadType m_DownloadType;
	private String m_sessionId = "";
	private DownloadSessionsCallback m_DownloadSessionsCallback;
	private DeleteSessionsCallback m_DeleteSessionsCallback;
	private DoWorkThread m_DoWorkThread;
	
	/**
	 * Returns at once; the list arrives later on the worker thread through getSessionList or
	 * downloadFailed.
	 */
	public DeviceResult downloadSessions(final DownloadSessionsCallback callback) {
		if(!isConnected()) return DeviceResult.NotConnected;
		m_DownloadType = DownloadType.GetSessionList;
		m_DownloadSessionsCallback = callback;
		m_DoWorkThread = new DoWorkThread();
		m_DoWorkThread.start();
		return DeviceResult.Success;
	}
	
	/**
	 * The receiver is checked before the connection, so DataReceiverNotReady wins when both fail.
	 * The session arrives through getSessionInformation or downloadFailed on the worker thread.
	 */
	public DeviceResult downloadSession(final String sessionId, final DownloadSessionsCallback callback, final OnProgressCallback animalProgress) {
		if(m_DataReceiver == null || !m_DataReceiver.isRunning()) return DeviceResult.DataReceiverNotReady;
		if(!isConnected()) return DeviceResult.NotConnected;
		m_DownloadType = DownloadType.GetSession;
        m_sessionId = sessionId;
		m_DownloadSessionsCallback = callback;
		m_DoWorkThread = new DoWorkThread();
		m_DoWorkThread.start();
		return DeviceResult.Success;
	}
	
	/**
	 * The outcome arrives on the worker thread through sessionDeleted or deleteFailed.
	 */
	public DeviceResult deleteSession(final String sessionId, final DeleteSessionsCallback callback, final OnProgressCallback animalProgress) {
		if(m_DataReceiver == null || !m_DataReceiver.isRunning()) return DeviceResult.DataReceiverNotReady;
		if(!isConnected()) return DeviceResult.NotConnected;
		m_DownloadType = DownloadType.DeleteSession;
        m_sessionId = sessionId;
		m_DeleteSessionsCallback = callback;
		m_DoWorkThread = new DoWorkThread();
		m_DoWorkThread.start();
		return DeviceResult.Success;
	}
		
	/**
	 * Each instance performs one request. m_timeoutReached is handed to the success callbacks, and
	 * m_abortDownload is the flag the receiver callback raises to end the polling loops.
	 */
	private class DoWorkThread extends Thread {

		private boolean m_timeoutReached;
		private volatile boolean m_abortDownload = false;
		
		@Override
		public void run() {
			// Marks the device busy while a request runs. An exception here clears it again and is
			// reported to the request's failure callback.
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DownloadSessionsThread", "Starting");
			
			try {
				m_abortDownload = false;
				m_timeoutReached = false;
				setIsBusy(true);
				
				if(m_DownloadType == DownloadType.GetSessionList) {
					Result r = getSessions();
		
					// A parse failure or timeout leaves success false, so the failure callback
					// gets the message set in getSessions. A missing response file leaves that
					// message empty.
					if(r.success && r.downloadedSessionList != null) {
						if(m_DownloadSessionsCallback != null) m_DownloadSessionsCallback.getSessionList(r.downloadedSessionList, m_timeoutReached);
					}
					else
						if(m_DownloadSessionsCallback != null) m_DownloadSessionsCallback.downloadFailed(new Exception(r.returnMessage));
				}
				else if(m_DownloadType == DownloadType.GetSession) {
					Result r = getSession(m_sessionId);
		
					if(r.success && r.downloadedSession != null) {
						if(m_DownloadSessionsCallback != null) m_DownloadSessionsCallback.getSessionInformation(r.downloadedSession, true, m_timeoutReached);
					}
					else
						if(m_DownloadSessionsCallback != null) m_DownloadSessionsCallback.downloadFailed(new Exception(r.returnMessage));
				}
				else if(m_DownloadType == DownloadType.DeleteSession) {
					Result r = deleteSession(m_sessionId);
		
					if(r.success) {
						if(m_DeleteSessionsCallback != null) m_DeleteSessionsCallback.sessionDeleted(m_timeoutReached);
					}
					else
						if(m_DeleteSessionsCallback != null) m_DeleteSessionsCallback.deleteFailed(new Exception(r.returnMessage));
				}
				setIsBusy(false);
			}
			catch(Exception e) {
				// This also catches exceptions thrown by the success callbacks, in which case the
				// failure callback runs after the success one.
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "SessionDownloader", "Finished download with error: " + e.getMessage());
				setIsBusy(false);
				if(m_DownloadType == DownloadType.DeleteSession) {
					if(m_DeleteSessionsCallback != null) m_DeleteSessionsCallback.deleteFailed(e);
				}
				else if(m_DownloadSessionsCallback != null) m_DownloadSessionsCallback.downloadFailed(e);
			}
		}
		
		/**
		 * Sends GET /sessions and waits for the end of data or a timeout; the receiver callback
		 * parses the response file into the session list.
		 */
		private Result getSessions() {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:getSessions", "Starting session download");
			final Result result = new Result();
			//To Download the data
			try {
				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
					@Override
					public void ProcessData(String data) {
					}

					@Override
					public void EndData(DataReceiver.EndDataType edt) {
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:getSessions", "At end of data");
						if(edt == DataReceiver.EndDataType.Success) {
							File file = new File(utils.GetDataPath() + "tmp.~~~");
							if(file.exists()) {
								ArrayList<SessionData> sessions = new ArrayList<>();
								// Parser format 2.0 is chosen only when device info exists and
								// CompareVersion against 1.7.19 returns a positive value;
								// otherwise 1.0 is used.
								double v = 1.0;
								if(m_DeviceInfo != null && m_DeviceInfo.CompareVersion(1, 7, 19) > 0)
									v = 2.0;

								if(SessionData.LoadFromXML(v,utils.GetDataPath() + "tmp.~~~", false, sessions)) {
									result.downloadedSessionList = sessions;
									result.returnMessage = "";
									result.success = true;
								}
								else {
									result.returnMessage = "Cannot load file";
									result.success = false;
								}
								// The response file is deleted whether or not it parsed.
								file.delete();
							}
						}
						else {
							result.returnMessage = DataReceiver.UserFriendlyMessage(edt);
							result.success = false;
						}
						// This flag is raised for every end type, success or not, and it ends the
						// polling loop below.
						m_abortDownload = true;
					}
				});
				
				sendCommand("GET /sessions HTTP/1.1\r\n", 1000);
				// The timer is reset only after the pause, so the timeout is counted from after
				// the command was sent.
				Thread.sleep(250);
				m_DataReceiver.ResetTimer();

				m_timeoutReached = false;
				// Polls once per millisecond. The loop exits when the callback raises
				// m_abortDownload, or when the receiver reports its timeout, which marks the
				// result as failed.
				while(!m_abortDownload) {
					Thread.sleep(1);
					if(m_DataReceiver.TimeOutElapsed()) {
                        m_timeoutReached = true;
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:getSessions", "Downloading Stream Timeout reached");
						result.returnMessage = "Timed out";
						result.success = false;
						break;
					}
				}
				// Detaching the callback stops later end-of-data events from writing into this
				// result.
				m_DataReceiver.SetDownloadCallback(null);
			}
			catch(Exception e) {
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Twx:getSessions", "Finished download with error");
				result.returnMessage = e.getMessage();
				result.success = false;
			}
			
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:getSessions", "Finished download");
			return result;
		}

		/**
		 * Runs two requests in order on one receiver callback: first GET /animals for the session,
		 * then GET /sessions/<id>. It then links the parsed animals into the single returned
		 * session.
		 */
		private Result getSession(String id) {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:getSession", "Starting session download");
			final Result result = new Result();
			//To Download the data
			try {
                // These flags make the shared callback parse the first response as animals.
                result.getAnimals = true;
                result.getSessions = false;
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
					@Override
					public void ProcessData(String data) {
					}

					@Override
					public void EndData(DataReceiver.EndDataType edt) {
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:getSessions", "At end of data");
						if(edt == DataReceiver.EndDataType.Success) {
							File file = new File(utils.GetDataPath() + "tmp.~~~");
							if(file.exists()) {
								// An animal parse failure sets success false but does not stop the
								// second request; only the final check below decides success.
								if(result.getAnimals) {
									ArrayList<AnimalData> animals = new ArrayList<>();

									if(!AnimalData.LoadFromXML(utils.GetDataPath() + "tmp.~~~", animals)) {
										result.returnMessage = "Cannot load Animal file";
										result.success = false;
									}
									else {
										result.downloadedAnimals = animals;
									}
								}
								else if(result.getSessions) {
									ArrayList<SessionData> sessions = new ArrayList<>();

									double v = 1.0;
									if(m_DeviceInfo != null && m_DeviceInfo.CompareVersion(1, 7, 19) > 0)
										v = 2.0;

									if (SessionData.LoadFromXML(v, utils.GetDataPath() + "tmp.~~~", true, sessions)) {
										result.downloadedSessionList = sessions;
										result.returnMessage = "";
										result.success = true;
									} else {
										result.returnMessage = "Cannot load Session file";
										result.success = false;
									}
								}
								file.delete();
							}
						}
						else {
							result.returnMessage = DataReceiver.UserFriendlyMessage(edt);
							result.success = false;
						}
						m_abortDownload = true;
					}
				});

				sendCommand("GET /animals?sessionId=" + id + " HTTP/1.1\r\n", 1000);
				Thread.sleep(250);
				m_DataReceiver.ResetTimer();

				m_timeoutReached = false;
				while(!m_abortDownload) {
					Thread.sleep(1);
					if(m_DataReceiver.TimeOutElapsed()) {
                        m_timeoutReached = true;
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:getSessions", "Downloading Stream Timeout reached");
						break;
					}
				}

				// The session request is sent only if the animal request ended before the timeout.
				// m_abortDownload is cleared again because the first end of data raised it.
				if(!m_timeoutReached) {
					m_abortDownload = false;
					result.getAnimals = false;
					result.getSessions = true;
					sendCommand("GET /sessions/" + id + " HTTP/1.1\r\n", 1000);
					Thread.sleep(250);
					m_DataReceiver.ResetTimer();

					while (!m_abortDownload) {
						Thread.sleep(1);
						if (m_DataReceiver.TimeOutElapsed()) {
							m_timeoutReached = true;
							utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:getSessions", "Downloading Stream Timeout reached");
							break;
						}
					}
				}
				m_DataReceiver.SetDownloadCallback(null);
			}
			catch(Exception e) {
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Twx:getSessions", "Finished download with error");
				result.returnMessage = e.getMessage();
				result.success = false;
			}

			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:getSessions", "Finished download");
			// Success and message are set afresh here. Success needs no timeout and a session list
			// of exactly one non-null entry; a list of two sessions, for example, ends with Failed
			// to get session.
			result.returnMessage = "Failed to get session";
			result.success = false;
			if(!m_timeoutReached && result.downloadedSessionList != null && result.downloadedSessionList.size()==1 && result.downloadedSessionList.get(0) != null) {
				// Animals are linked only when both lists parsed; otherwise the session is still
				// returned, but unlinked.
				if(result.downloadedAnimals != null && result.downloadedSessionList.get(0).GetSessionAnimals() != null) {
					//link the animals to the sessions
					for(int i=0; i< result.downloadedAnimals.size();i++) {
						for(int j=0; j< result.downloadedSessionList.get(0).GetSessionAnimals().size(); j++) {
							if(AreAnimalsEqual((SessionData.SessionAnimalData) result.downloadedSessionList.get(0).GetSessionAnimals().get(j), result.downloadedAnimals.get(i))) {
								((SessionData.SessionAnimalData) result.downloadedSessionList.get(0).GetSessionAnimals().get(j)).SetAnimalData(result.downloadedAnimals.get(i));
							}
						}
					}
				}
				result.downloadedSession = result.downloadedSessionList.get(0);
				result.returnMessage = "";
				result.success = true;
			}
			return result;
		}

		/**
		 * Sends DELETE /sessions/<id>. Any successful end of data counts as deleted, and a
		 * response file, if present, is only removed, never parsed.
		 */
		private Result deleteSession(String id) {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:deleteSession", "Starting session delete");
			final Result result = new Result();
			try {
				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
					@Override
					public void ProcessData(String data) {
					}

					@Override
					public void EndData(DataReceiver.EndDataType edt) {
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:getSessions", "At end of data");
						if(edt == DataReceiver.EndDataType.Success) {
							File file = new File(utils.GetDataPath() + "tmp.~~~");
							if(file.exists()) {
								file.delete();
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

				sendCommand("DELETE /sessions/" + id + " HTTP/1.1\r\n", 1000);
				Thread.sleep(250);
				m_DataReceiver.ResetTimer();

				m_timeoutReached = false;
				while(!m_abortDownload) {
					Thread.sleep(1);
					// A timeout leaves success false with an empty message.
					if(m_DataReceiver.TimeOutElapsed()) {
                        m_timeoutReached = true;
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:deleteSessions", "Delete Stream Timeout reached");
						break;
					}
				}
				m_DataReceiver.SetDownloadCallback(null);
			}
			catch(Exception e) {
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Twx:deleteSessions", "Finished delete with error");
				result.returnMessage = e.getMessage();
				result.success = false;
			}

			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:deleteSessions", "Finished delete");
			return result;
		}
	}
	
	/**
	 * Runs on the caller's thread and blocks until the scale answers or the receiver times out.
	 * Any end type, success or not, counts as an answer, and a timeout is only logged.
	 */
	@Override
	protected void informDeviceConnected() {
		//To enable the data Stream
		final Result r = new Result();
		r.success = false;
		m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
			@Override
			public void ProcessData(String data) {
			}

			@Override
			public void EndData(DataReceiver.EndDataType edt) {
				r.success = true;
			}
		});
		
        sendCommand("POST /config/datatransfer?value=on HTTP/1.1\r\n", 1000);
        try { Thread.sleep(250); } catch(InterruptedException ie) { }
		
		m_DataReceiver.ResetTimer();
		while(!r.success) {
			try { Thread.sleep(1); } catch(InterruptedException ie) { }
			if(m_DataReceiver.TimeOutElapsed()) {
				utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:informDeviceConnected", "Delete Stream Timeout reached");
				break;
			}
		}
		m_DataReceiver.SetDownloadCallback(null);
	}
	
	/**
	 * Mirrors the connect step with the value set to off, and it likewise blocks the caller until
	 * an end of data or the timeout.
	 */
	protected void informDeviceDisconnected() {
		//To Disable the data Stream
		final Result r = new Result();
		r.success = false;
		m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
			@Override
			public void ProcessData(String data) {
			}

			@Override
			public void EndData(DataReceiver.EndDataType edt) {
				r.success = true;
			}
		});

        sendCommand("POST /config/datatransfer?value=off HTTP/1.1\r\n", 1000);
        try { Thread.sleep(250); } catch(InterruptedException ie) { }
		
		m_DataReceiver.ResetTimer();
		while(!r.success) {
			try { Thread.sleep(1); } catch(InterruptedException ie) { }
			if(m_DataReceiver.TimeOutElapsed()) {
				utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Twx:informDeviceConnected", "Delete Stream Timeout reached");
				break;
			}
		}
		m_DataReceiver.SetDownloadCallback(null);
	}

	/**
	 * Matches when the session animal's id equals, by String.compareTo, the animal's id, EID, tag
	 * or alternate id, checked in that order. An empty session animal id never matches, so entries
	 * without an id stay unlinked.
	 */
	private boolean AreAnimalsEqual(SessionData.SessionAnimalData sessionAnimal, AnimalData animal) {
		if(sessionAnimal.GetAnimalId().compareTo("") == 0)
			return false;

		if(sessionAnimal.GetAnimalId().compareTo(animal.GetAnimalId()) == 0)
			return true;

		if(sessionAnimal.GetAnimalId().compareTo(animal.GetEid()) == 0)
			return true;

		if(sessionAnimal.GetAnimalId().compareTo(animal.GetAnimalTag()) == 0)
			return true;

		if(sessionAnimal.GetAnimalId().compareTo(animal.GetAlternateId()) == 0)
			return true;

		return false;
	}

	/**
	 * Supplies p as the ping command; keepAliveEnabled below returns false for these scales.
	 */
	@Override
	protected String getSendPingCommand() {
		return "p";
	}

	@Override
	protected boolean keepAliveEnabled() {
		return false;
	}
}
