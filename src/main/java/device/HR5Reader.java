/*
 * Drives an HR5 reader over Bluetooth by sending HTTP-style request lines through sendCommand and
 * waiting for the shared DataReceiver to signal the end of each reply. Each public request method
 * checks the connection, stores its operation kind, session name and callback in fields, and then
 * starts a fresh DoWorkThread. That worker reads those fields, marks the device busy, runs one
 * exchange and reports through the stored callback. Inside the worker, each exchange installs a
 * download callback whose EndData parses the temp reply file into a Result and sets the abort flag
 * that ends the worker's polling loop; otherwise the loop stops on the receiver's timeout.
 * Connecting and disconnecting switch data transfer on or off with the same send, pause,
 * reset-timer and poll pattern, while realTimeRead routes tag reads to a caller's callback.
 */
package device;

import android.bluetooth.BluetoothDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class HR5Reader extends GBluetoothDevice {
	/**
	 * Operation the next worker runs, set by each public request method before the thread starts;
	 * the worker reads it both when choosing the exchange and again in its error handler.
	 */
	private DownloadType m_DownloadType;
	private GBluetoothDevice.DownloadSessionsCallback m_DownloadSessionsCallback;
	private GBluetoothDevice.DeleteSessionsCallback m_DeleteSessionsCallback;
	private GBluetoothDevice.GetVersionFinishCallback m_GetVersionFinishCallback;
	private DoWorkThread m_DoWorkThread;
	/**
	 * Session name used by GetSession and DeleteSession, inserted into the request path exactly as
	 * given.
	 */
	private String m_sessionId = "";

	private enum DownloadType {
		GetReaderInfo,
		GetSessionList,
		GetSession,
		DeleteSession;
	}

	/**
	 * Outcome of one exchange, filled in by the EndData callbacks and the worker; getAnimals and
	 * getSessions tell the single callback in getSession which of its two replies is arriving.
	 */
	private class Result {
		public boolean getAnimals = false;
		public boolean getSessions = false;
		public boolean success = false;
		private String returnMessage = "";
		ArrayList<SessionData> downloadedSessionList = null;
		ArrayList<AnimalData> downloadedAnimals = null;
		SessionData downloadedSession = null;
		DeviceInfo deviceInfo = null;
	}

	@Override
	public String getName() {
		return "HR5";
	}

	/**
	 * Returns as soon as the worker starts; the result arrives later through getVersionSuccess,
	 * after m_DeviceInfo has been set, or through getVersionFailed.
	 */
	public GBluetoothDevice.DeviceResult GetVersion(GBluetoothDevice.GetVersionFinishCallback finishCallback) {
		if (!isConnected()) {
			return GBluetoothDevice.DeviceResult.NotConnected;
		}

		m_DownloadType = DownloadType.GetReaderInfo;
		m_GetVersionFinishCallback = finishCallback;

		m_DoWorkThread = new DoWorkThread();
		m_DoWorkThread.start();

		return DeviceResult.Success;
	}

	@Override
	protected boolean keepAliveEnabled() {
		return false;
	}

	/**
	 * Matches the advertised name after lowercasing, so "HR5" and "GGL HR5" match but "HR5-2" does
	 * not; a device with no name never matches.
	 */
	@Override
	protected boolean deviceMatches(BluetoothDevice device) {
		String name = device.getName();
		boolean retVal = false;

		if (name == null) {
			return retVal;
		}

		retVal |= name.toLowerCase().compareTo("ggl hr5") == 0;
        retVal |= name.toLowerCase().compareTo("hr5") == 0;

		return retVal;
	}

	/**
	 * Turning on installs a reader callback that forwards each tag string to processEID and
	 * ignores end-of-data; turning off clears it. Only the connection is checked, not whether the
	 * receiver is running.
	 */
	public DeviceResult realTimeRead(boolean turnOn, final GBluetoothDevice.OnEIDCallback callback) {
		if (!isConnected()) {
			return DeviceResult.NotConnected;
		}

		if (turnOn) {
			utils.LogMsg(utils.LOG_MESSAGE_ERROR, "RealTimeRead", "Turning ON");
			m_DataReceiver.SetReaderCallback ( new DataReceiver.DataCallback() {
				@Override
				public void ProcessData ( String rfidTag ) {
					callback.processEID(rfidTag);
				}

				@Override
				public void EndData ( DataReceiver.EndDataType endType ) {

				}
			});

		} else {
			utils.LogMsg(utils.LOG_MESSAGE_ERROR, "RealTimeRead", "Turning OFF");
			m_DataReceiver.SetReaderCallback(null);
		}

		return DeviceResult.Success;
	}

	/**
	 * Unlike downloadSession and deleteSession, this checks only the connection before starting
	 * the worker.
	 */
	public DeviceResult downloadSessions(GBluetoothDevice.DownloadSessionsCallback finishCallback) {
		if (!isConnected()) {
			return DeviceResult.NotConnected;
		}

		m_DownloadType = DownloadType.GetSessionList;
		m_DownloadSessionsCallback = finishCallback;

		m_DoWorkThread = new DoWorkThread();
		m_DoWorkThread.start();

		return DeviceResult.Success;
	}

	/**
	 * Requires a running receiver before the connection is even checked, returning
	 * DataReceiverNotReady otherwise.
	 */
	public DeviceResult downloadSession(
			String fileName,
			GBluetoothDevice.DownloadSessionsCallback sessionCallback,
			GBluetoothDevice.OnProgressCallback progressCallback
	) {
		if ((m_DataReceiver != null) && (m_DataReceiver.isRunning()) ) {
			if (!isConnected()) {
				return DeviceResult.NotConnected;
			}

			m_DownloadType = DownloadType.GetSession;
			m_sessionId = fileName;
			m_DownloadSessionsCallback = sessionCallback;

			m_DoWorkThread = new DoWorkThread();
			m_DoWorkThread.start();

			return DeviceResult.Success;

		} else {
			return DeviceResult.DataReceiverNotReady;
		}
	}

	/**
	 * Same checks as downloadSession: a running receiver first, then the connection.
	 */
	public DeviceResult deleteSession(
		String fileName,
		GBluetoothDevice.DeleteSessionsCallback sessionCallback,
		GBluetoothDevice.OnProgressCallback progressCallback
	) {
		if ((m_DataReceiver != null) && (m_DataReceiver.isRunning()) ) {
			if (!isConnected()) {
				return DeviceResult.NotConnected;
			}

			m_DownloadType = DownloadType.DeleteSession;
			m_sessionId = fileName;
			m_DeleteSessionsCallback = sessionCallback;

			m_DoWorkThread = new DoWorkThread();
			m_DoWorkThread.start();

			return DeviceResult.Success;

		} else {
			return DeviceResult.DataReceiverNotReady;
		}
	}

	/**
	 * A session entry with an empty ID never matches; otherwise it matches when its ID equals any
	 * one of the animal's ID, EID, tag or alternate ID, compared exactly and case-sensitively.
	 */
	private boolean AreAnimalsEqual(SessionData.SessionAnimalData sessionAnimal, AnimalData mainAnimal) {
		if (sessionAnimal.GetAnimalId().compareTo("") == 0) {
			return false;
		}

		// See if the animal ID is equal to any of the animal's identifiers
		if (sessionAnimal.GetAnimalId().compareTo(mainAnimal.GetAnimalId()) == 0) {
			return true;
		}

		if (sessionAnimal.GetAnimalId().compareTo(mainAnimal.GetEid()) == 0) {
			return true;
		}

		if (sessionAnimal.GetAnimalId().compareTo(mainAnimal.GetAnimalTag()) == 0) {
			return true;
		}

		if (sessionAnimal.GetAnimalId().compareTo(mainAnimal.GetAlternateId()) == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Each public request method creates a new instance, so m_abortDownload and m_timeoutReached
	 * start fresh for every exchange.
	 */
	private class DoWorkThread extends Thread {
		/**
		 * Set by the EndData callbacks and polled by the wait loops; volatile so a write from
		 * another thread is seen by the polling loop.
		 */
		private volatile boolean m_abortDownload = false;
		/**
		 * True once the receiver's timeout elapses before EndData; it is passed on to the
		 * callbacks and lets getSession skip its second request.
		 */
		private boolean m_timeoutReached;

		@Override
		public void run() {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DownloadSessionsThread", "Starting");
			
			try {
				m_abortDownload = false;
				m_timeoutReached = false;

				// Busy is cleared both at the end of the normal path and in the catch block.
				setIsBusy(true);

				if (m_DownloadType == DownloadType.GetReaderInfo) {
					// A failed reply reports through the callback inside getDeviceInfo. No reply
					// in time, or one without a version, reports failure here.
					Result result = getDeviceInfo();
					// Tracing the condition: a timeout leaves success true with no device info,
					// giving "Timed out". A Success reply without the version tag sets the abort
					// flag but keeps success true, giving "No version in reply". A failed end type
					// sets success false and the abort flag, so both sides are false and nothing
					// is reported twice.
					if (result.deviceInfo == null && (result.success || !m_abortDownload)) {
						m_GetVersionFinishCallback.getVersionFailed(new Exception(m_timeoutReached ? "Timed out" : "No version in reply"));
					}
					
				} else if (m_DownloadType == DownloadType.GetSessionList) {
					Result result = getSessions();

					// A timeout in getSessions sets success false and "Timed out", so it ends in
					// downloadFailed rather than getSessionList.
					if (result.success && result.downloadedSessionList != null) {
						if (m_DownloadSessionsCallback != null) {
							m_DownloadSessionsCallback.getSessionList(result.downloadedSessionList, m_timeoutReached);
						}

					} else {
						if (m_DownloadSessionsCallback != null) {
							m_DownloadSessionsCallback.downloadFailed(new Exception(result.returnMessage));
						}
					}
					
				} else if (m_DownloadType == DownloadType.GetSession) {
					Result result = getSession(m_sessionId);

					// getSession sets downloadedSession only when exactly one session came back,
					// so any other count ends in downloadFailed.
					if (result.success && result.downloadedSession != null) {
						if (m_DownloadSessionsCallback != null) {
							m_DownloadSessionsCallback.getSessionInformation(result.downloadedSession, true, m_timeoutReached);
						}

					} else {
						if (m_DownloadSessionsCallback != null) {
							m_DownloadSessionsCallback.downloadFailed(new Exception(result.returnMessage));
						}
					}
					
				} else if (m_DownloadType == DownloadType.DeleteSession) {
					Result result = deleteSession(m_sessionId);

					// A timeout leaves success at its default false with an empty message, so
					// deleteFailed receives an exception whose message is empty.
					if (result.success) {
						if (m_DeleteSessionsCallback != null) {
							m_DeleteSessionsCallback.sessionDeleted(m_timeoutReached);
						}

					} else {
						if (m_DeleteSessionsCallback != null) {
							m_DeleteSessionsCallback.deleteFailed(new Exception(result.returnMessage));
						}
					}
				}

				setIsBusy(false);

			} catch (Exception ex) {
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "SessionDownloader", "Finished download with error: " + ex.getMessage());
				// The device is free again and the caller still gets an outcome.
				setIsBusy(false);
				// The failure callback is chosen from the operation kind, read again here after
				// the exchange.
				if (m_DownloadType == DownloadType.GetReaderInfo) {
					m_GetVersionFinishCallback.getVersionFailed(ex);
				} else if (m_DownloadType == DownloadType.DeleteSession) {
					if (m_DeleteSessionsCallback != null) m_DeleteSessionsCallback.deleteFailed(ex);
				} else if (m_DownloadSessionsCallback != null) {
					m_DownloadSessionsCallback.downloadFailed(ex);
				}
			}
		}

		/**
		 * Sends GET /config/info and waits. EndData extracts the version from the reply file and
		 * stores it in m_DeviceInfo, which getSessions and getSession later use to pick the XML
		 * schema.
		 */
		private Result getDeviceInfo() {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getDeviceInfo", "Getting device Info");

			final Result result = new Result();
			result.returnMessage = "";
			// Starts as success, so only a failed end type or an exception clears it; run() relies
			// on this to tell a timeout apart from a failed reply.
			result.success = true;

			try {
				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {

					@Override
					public void EndData ( DataReceiver.EndDataType endType ) {
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getDeviceInfo", "At end of data");

						if (endType == DataReceiver.EndDataType.Success) {
							// Load the file
							String fileContent = "";
							FileInputStream fis = null;
							String fileName = utils.GetDataPath() + "tmp.~~~";
							File newFile = new File(fileName);

							if (newFile.exists()) {
								try {
									fis = new FileInputStream(newFile);

								} catch (FileNotFoundException e) {

								}

								if (fis != null) {
									BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
									String reply = "";

									try {
										reply = reader.readLine();

										while (reply != null) {
											// Lines are joined without separators, so the tags are
											// searched across the whole reply as one string.
											fileContent = fileContent + reply;
											reply = reader.readLine();
										}

										reader.close();
										fis.close();
									} catch (IOException e) {
									}

									// An empty or whitespace-only reply yields no device info, and
									// run() then reports "No version in reply".
									if (!fileContent.trim().equals("")) {
										final String searchString = "<ads:softwareVersion>";
										final String endString = "</ads:softwareVersion>";

										// 21 is the length of the opening tag, so startPoint lands
										// just after it. When the tag is missing, indexOf gives -1
										// and startPoint is 20, which the check below rejects.
										// Example: with the tag at index 100, startPoint is 121,
										// and a closing tag at 127 gives a six-character version.
										int startPoint = fileContent.indexOf(searchString) + 21;
										int endPoint = fileContent.indexOf(endString);
										String versionNumber;

										if ((startPoint >= 21) && (endPoint >= 0)) {
											DeviceInfo deviceInfo = new DeviceInfo();
											versionNumber = fileContent.substring(startPoint, endPoint);
											deviceInfo.version = versionNumber;

											utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getDeviceInfo", versionNumber + ": " + Integer.toString(startPoint) + ": " + Integer.toString(endPoint));
											result.deviceInfo = deviceInfo;
											result.deviceInfo.ParseVersion();
											result.returnMessage = "";
											result.success = true;

											m_DeviceInfo = result.deviceInfo;
											// Only a version found counts as success; run()
											// reports the other outcomes.
											m_GetVersionFinishCallback.getVersionSuccess();
										}
									}

									// The temp file is deleted whether or not a version was found,
									// but only on the path where it could be opened.
									newFile.delete();
								}
							}

						} else {
							// Reports failure here with a null exception. run() then sees success
							// false with the abort flag set and does not report again.
							m_GetVersionFinishCallback.getVersionFailed(null);
							result.returnMessage = DataReceiver.UserFriendlyMessage(endType);
							result.success = false;
						}

						// Ends the worker's wait loop whether the reply held a version or not.
						m_abortDownload = true;
					}

					@Override
					public void ProcessData ( final String message ) {

					}
				});

				// Send the command
				sendCommand("GET /config/info" + " HTTP/1.1\r\n\r\n", 1000);
				// The pause and the timer reset mean the timeout window is measured from after the
				// command has been sent.
				Thread.sleep(250);
				m_DataReceiver.ResetTimer();
				m_timeoutReached = false;

				// Polls every millisecond until EndData sets the abort flag or the receiver's
				// timeout elapses.
				while (!m_abortDownload) {
					Thread.sleep(1);

					if (m_DataReceiver.TimeOutElapsed()) {
						m_timeoutReached = true;
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getDeviceInfo", "Downloading Stream Timeout reached");
						break;
					}
				}

				// Clears the download callback so that the next exchange installs its own.
				m_DataReceiver.SetDownloadCallback(null);

			} catch (Exception ex) {
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "HR5:getDeviceInfo", "Finished download with error");
				result.returnMessage = ex.getMessage();
				result.success = false;
			}

			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getDeviceInfo", "Finished download");

			return result;
		}
		
		/**
		 * Requests the list with GET /sessions and parses it with a schema chosen from
		 * m_DeviceInfo; the list is returned in downloadedSessionList.
		 */
		private Result getSessions() {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Starting session download");
			final Result result = new Result();
			
			try {
				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {

					@Override
					public void EndData ( DataReceiver.EndDataType endType ) {
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "At end of data");

						if (endType == DataReceiver.EndDataType.Success) {
							File newFile = new File(utils.GetDataPath() + "tmp.~~~");

							// If EndData reports Success but no file exists, success stays false
							// with an empty message.
							if (newFile.exists()) {
								ArrayList<SessionData> sessionList = new ArrayList<SessionData>();
								// Schema 2.0 is used when CompareVersion(1,7,19) returns a
								// positive value, and 1.0 when no device info was read or
								// otherwise. The third argument is false here, whereas getSession
								// passes true.
								if (SessionData.LoadFromXML(
										(m_DeviceInfo != null && (m_DeviceInfo.CompareVersion(1,7,19) > 0))? 2.0 : 1.0,
										utils.GetDataPath() + "tmp.~~~",
										false,
										sessionList
								)) {
									result.downloadedSessionList = sessionList;
									result.returnMessage = "";
									result.success = true;

								} else {
									result.returnMessage = "Cannot load file";
									result.success = false;
								}

								newFile.delete();
							}

						} else {
							result.returnMessage = DataReceiver.UserFriendlyMessage(endType);
							result.success = false;
						}

						m_abortDownload = true;
					}

					@Override
					public void ProcessData ( final String message ) {

					}
				});

				// Send the command
				sendCommand("GET /sessions" + " HTTP/1.1\r\n\r\n", 1000);
				Thread.sleep(250);
				m_DataReceiver.ResetTimer();
				m_timeoutReached = false;

				while (!m_abortDownload) {
					Thread.sleep(1);

					if (m_DataReceiver.TimeOutElapsed()) {
						m_timeoutReached = true;
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Downloading Stream Timeout reached");
						// Unlike getDeviceInfo, a timeout marks failure here, so run() reports
						// downloadFailed with "Timed out".
						result.returnMessage = "Timed out";
						result.success = false;
						break;
					}
				}

				m_DataReceiver.SetDownloadCallback(null);
				
			} catch (Exception ex) {
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "HR5:getSessions", "Finished download with error");
				result.returnMessage = ex.getMessage();
				result.success = false;
			}

			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Finished download");
			
			return result;
		}

		/**
		 * Makes two requests through one installed callback: first the animals for the session,
		 * then the session itself. The getAnimals and getSessions flags tell EndData which parser
		 * to apply. Afterwards, session animals are linked to the matching animal records.
		 */
		private Result getSession(String sessionName) {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSession", "Starting session download");
			final Result result = new Result();
			
			try {
				// Get the animals first
				result.getAnimals = true;
				result.getSessions = false;

				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {

					@Override
					public void EndData ( DataReceiver.EndDataType endType ) {
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "At end of data");

						if (endType == DataReceiver.EndDataType.Success) {
							File newFile = new File(utils.GetDataPath() + "tmp.~~~");
							
							if (newFile.exists()) {
								if (result.getAnimals) {
									ArrayList<AnimalData> animalList = new ArrayList<AnimalData>();

									// A failed animal load sets success false but does not stop
									// the session request; the final check below decides the
									// outcome.
									if (!AnimalData.LoadFromXML(
											utils.GetDataPath() + "tmp.~~~",
											animalList
									)) {
										result.returnMessage = "Cannot load Animal file";
										result.success = false;

									} else {
										result.downloadedAnimals = animalList;
									}

								} else if (result.getSessions) {
									ArrayList<SessionData> sessionList = new ArrayList<SessionData>();
									if (SessionData.LoadFromXML(
											(m_DeviceInfo != null && (m_DeviceInfo.CompareVersion(1,7,19) > 0))? 2.0 : 1.0,
											utils.GetDataPath() + "tmp.~~~",
											true,
											sessionList
									)) {
										result.downloadedSessionList = sessionList;
										result.returnMessage = "";
										result.success = true;

									} else {
										result.returnMessage = "Cannot load Session file";
										result.success = false;
									}
								}

								newFile.delete();
							}

						} else {
							result.returnMessage = DataReceiver.UserFriendlyMessage(endType);
							result.success = false;
						}

						m_abortDownload = true;
					}

					@Override
					public void ProcessData ( final String message ) {

					}
				});

				// Send the command
				sendCommand("GET /animals" + "?sessionId=" + sessionName + " HTTP/1.1\r\n\r\n", 1000);
				Thread.sleep(250);
				m_DataReceiver.ResetTimer();
				m_timeoutReached = false;

				// Any timeout here sets m_timeoutReached, which skips the session request below
				// and fails the final check.
				while (!m_abortDownload) {
					Thread.sleep(1);

					if (m_DataReceiver.TimeOutElapsed()) {
						m_timeoutReached = true;
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Downloading Stream Timeout reached");
						break;
					}
				}

				// Now get the session info
				if (!m_timeoutReached) {
					// The abort flag must be cleared before the second command, or this wait loop
					// would exit at once. The two flags switch EndData to the session parser.
					// m_timeoutReached is not reset here, since it is already false on this path.
					m_abortDownload = false;
					result.getAnimals = false;
					result.getSessions = true;
					sendCommand("GET /sessions/" + sessionName + " HTTP/1.1\r\n\r\n", 1000);
					Thread.sleep(250);
					m_DataReceiver.ResetTimer();

					while (!m_abortDownload) {
						Thread.sleep(1);

						if (m_DataReceiver.TimeOutElapsed()) {
							m_timeoutReached = true;
							utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Downloading Stream Timeout reached");
							break;
						}
					}
				}

				m_DataReceiver.SetDownloadCallback(null);
				
			} catch (Exception ex) {
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "HR5:getSessions", "Finished download with error");
				result.returnMessage = ex.getMessage();
				result.success = false;
			}

			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "Finished download");
			// Defaults to failure, because only the block below sets success. Any message set
			// during the exchanges is replaced, either by this one or by an empty string.
			result.returnMessage = "Failed to get session";
			result.success = false;

			// Succeeds only when there was no timeout and exactly one session was parsed; for
			// example, zero or two sessions both end in "Failed to get session".
			if (!m_timeoutReached && (result.downloadedSessionList != null) && (result.downloadedSessionList.size() == 1)) {
				if (result.downloadedSessionList.get(0) != null) {
					if ((result.downloadedAnimals != null) && (result.downloadedSessionList.get(0).GetSessionAnimals() != null)) {
						// We have animal data so replace IDs with links
						for (int i = 0; i < result.downloadedAnimals.size(); i++) {
							// Every animal is compared with every session entry, so 50 animals and
							// 20 entries give 1000 checks. If two animals match the same entry,
							// the later animal in the list is the one kept.
							for (int j = 0; j < result.downloadedSessionList.get(0).GetSessionAnimals().size(); j++) {
								if (AreAnimalsEqual((SessionData.SessionAnimalData) result.downloadedSessionList.get(0).GetSessionAnimals().get(j), result.downloadedAnimals.get(i))) {
									((SessionData.SessionAnimalData) result.downloadedSessionList.get(0).GetSessionAnimals().get(j)).SetAnimalData(result.downloadedAnimals.get(i));
								}
							}
						}
					}

					// Linking is skipped when no animals were loaded, but the session is still
					// returned as a success.
					result.downloadedSession = result.downloadedSessionList.get(0);
					result.returnMessage = "";
					result.success = true;
				}
			}
			
			return result;
		}

		/**
		 * Sends DELETE for the named session. Any Success end type counts as deleted, and a
		 * leftover reply file is removed without being read.
		 */
		private Result deleteSession(String sessionName) {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:deleteSession", "Starting session delete");
			final Result result = new Result();

			try {
				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {

					@Override
					public void EndData ( DataReceiver.EndDataType endType ) {
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:getSessions", "At end of data");

						if (endType == DataReceiver.EndDataType.Success) {
							File newFile = new File(utils.GetDataPath() + "tmp.~~~");

							if (newFile.exists()) {
								newFile.delete();
							}

							result.returnMessage = "";
							result.success = true;

						} else {
							result.returnMessage = DataReceiver.UserFriendlyMessage(endType);
							result.success = false;
						}

						m_abortDownload = true;
					}

					@Override
					public void ProcessData ( final String message ) {

					}
				});

				// Send the command
				sendCommand("DELETE /sessions/" + sessionName + " HTTP/1.1\r\n\r\n", 1000);
				Thread.sleep(250);
				m_DataReceiver.ResetTimer();
				m_timeoutReached = false;

				while (!m_abortDownload) {
					Thread.sleep(1);

					if (m_DataReceiver.TimeOutElapsed()) {
						m_timeoutReached = true;
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:deleteSessions", "Delete Stream Timeout reached");
						break;
					}
				}

				m_DataReceiver.SetDownloadCallback(null);

			} catch (Exception ex) {
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "HR5:deleteSessions", "Finished delete with error");
				result.returnMessage = ex.getMessage();
				result.success = false;
			}

			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR5:deleteSessions", "Finished delete");

			return result;
		}
	}

	/**
	 * Asks the reader to turn data transfer on and blocks the calling thread until an end of data
	 * of any type arrives or the receiver's timeout elapses. Interruptions during the sleeps are
	 * ignored, and the download callback is cleared afterwards.
	 */
	@Override
	protected void informDeviceConnected() {
		// Turn data transfer on and wait for the device to answer
		final Result r = new Result();
		r.success = false;

		m_DataReceiver.SetDownloadCallback(
				new DataReceiver.DataCallback() {
					@Override
					public void ProcessData(String data) {
					}

					@Override
					public void EndData(DataReceiver.EndDataType endType) {
						// Any end type counts as an answer; the flag only ends the wait and is
						// never checked for success.
						r.success = true;
					}
				}
		);

		sendCommand("POST /config/datatransfer?value=on HTTP/1.1\r\n\r\n", 1000);

		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
		}

		m_DataReceiver.ResetTimer();

		while (!r.success) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}

			if (m_DataReceiver.TimeOutElapsed()) {
				utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:informDeviceConnected", "Delete Stream Timeout reached");
				break;
			}
		}

		m_DataReceiver.SetDownloadCallback(null);
	}

	/**
	 * Mirrors informDeviceConnected with value=off. It also blocks until an answer or the timeout,
	 * and it has no way to report either outcome.
	 */
	protected void informDeviceDisconnected() {
		// Turn data transfer off and wait for the device to answer
		final Result r = new Result();
		r.success = false;

		m_DataReceiver.SetDownloadCallback(
				new DataReceiver.DataCallback() {
					@Override
					public void ProcessData(String data) {
					}

					@Override
					public void EndData(DataReceiver.EndDataType endType) {
						r.success = true;
					}
				}
		);

		sendCommand("POST /config/datatransfer?value=off HTTP/1.1\r\n\r\n", 1000);

		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
		}

		m_DataReceiver.ResetTimer();

		while (!r.success) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}

			if (m_DataReceiver.TimeOutElapsed()) {
				utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:informDeviceConnected", "Delete Stream Timeout reached");
				break;
			}
		}

		m_DataReceiver.SetDownloadCallback(null);
	}

	/**
	 * Returns the one-character command the base class sends as a ping.
	 */
	@Override
	protected String getSendPingCommand() {
		return "p";
	}
}
