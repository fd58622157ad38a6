/*
 * Drives a Bluetooth reader over a request/reply text protocol, reading its software version,
 * listing stored sessions, downloading one session with its animals, deleting a session and
 * forwarding live EID reads. Each public entry method checks readiness, stores the operation kind,
 * session id and callback in fields, then starts a fresh DoWorkThread that reads those fields and
 * reports only through the callbacks. Each worker step installs a download callback on
 * m_DataReceiver, sends a request, sleeps 250 ms, then polls every 1 ms until EndData sets
 * m_abortDownload or the receiver's timer runs out, and finally clears the callback. Replies are
 * read from the file tmp.~~~ under the data path and deleted after parsing, and the version stored
 * by the version read picks the session XML format later.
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

/**
 * Reader driver built on GBluetoothDevice; the public methods return at once, and results arrive
 * later on the worker thread through the callback passed in.
 */
public class HR4Reader extends GBluetoothDevice
{
	/**
	 * Selects which branch DoWorkThread.run takes; each public entry method sets it just before
	 * starting a worker.
	 */
	private enum DownloadType
	{
		GetReaderInfo,
		GetSessionList,
		GetSession,
		DeleteSession
    }	
	/**
	 * Replaced by a new thread on every operation; the worker reads the fields below while it
	 * runs, so they describe one operation at a time.
	 */
	private DoWorkThread m_DoWorkThread;
	private DownloadType m_DownloadType;
        private DownloadSessionsCallback m_DownloadSessionsCallback;
        private GetVersionFinishCallback m_GetVersionFinishCallback;
        private DeleteSessionsCallback m_DeleteSessionsCallback;
        /**
         * Set by downloadSession and deleteSession and read by the worker for GetSession and
         * DeleteSession; it starts empty.
         */
        private String m_sessionId = "";

    /**
     * Returns NotConnected without starting any work; otherwise it returns Success right away and
     * the version outcome comes later through the callback.
     */
    public DeviceResult GetVersion(GetVersionFinishCallback callback)
    {
        if(!this.isConnected())
        {
            return DeviceResult.NotConnected;
        }

        this.m_DownloadType = DownloadType.GetReaderInfo;
        this.m_GetVersionFinishCallback = callback;
        this.m_DoWorkThread = new DoWorkThread();
        this.m_DoWorkThread.start();

        return DeviceResult.Success;
    }
	
	@Override
	protected boolean deviceMatches(BluetoothDevice device) 
	{
		String devicename = device.getName();
		
		if(devicename == null)
		{
			return false;
		}
		
		// Matches only these two names exactly, after lower-casing: "GGL HR4" matches, while
		// "HR4-01" or a device with no name does not.
		return (devicename.toLowerCase().compareTo("ggl hr4")==0) | (devicename.toLowerCase().compareTo("hr4")==0);
	}
	
	/**
	 * Enabling installs a reader callback that forwards each received string to processEID and
	 * ignores the end of data; disabling removes it by setting the callback to null.
	 */
	public DeviceResult realTimeRead(boolean enable, final OnEIDCallback callback) 
	{
		if(!this.isConnected())
		{
			return DeviceResult.NotConnected;
		}
		
		if(enable)
		{
			utils.LogMsg(utils.LOG_MESSAGE_ERROR,"RealTimeRead", "Turning ON");
                        m_DataReceiver.SetReaderCallback(new DataReceiver.DataCallback() 
			{
				
				@Override
				public void EndData(DataReceiver.EndDataType edt) 
				{	
				}

				@Override
				public void ProcessData(final String data) 
				{
					callback.processEID(data); 
				}
			});
		}
		else
		{
			utils.LogMsg(utils.LOG_MESSAGE_ERROR,"RealTimeRead", "Turning OFF");
                        this.m_DataReceiver.SetReaderCallback(null);
		}
		
		return DeviceResult.Success;
	}

	/**
	 * Unlike downloadSession and deleteSession, this checks only the connection and not whether
	 * the data receiver is running.
	 */
	public DeviceResult downloadSessions(DownloadSessionsCallback callback) 
	{
		if(!this.isConnected())
		{
			return DeviceResult.NotConnected;
		}
		
		this.m_DownloadType = DownloadType.GetSessionList;
                this.m_DownloadSessionsCallback = callback;
		this.m_DoWorkThread = new DoWorkThread();
		this.m_DoWorkThread.start();
		
		return DeviceResult.Success;
	}

	/**
	 * Checks run in order: receiver missing, receiver not running, then not connected; the first
	 * that fails is returned and no thread starts.
	 */
	public DeviceResult downloadSession(String id, DownloadSessionsCallback callback, OnProgressCallback progress) 
	{
		if(this.m_DataReceiver == null)
		{
			return DeviceResult.DataReceiverNotReady;
		}
		
		if(!this.m_DataReceiver.isRunning())
		{
			return DeviceResult.DataReceiverNotReady;
		}
		
		if(!this.isConnected())
		{
			return DeviceResult.NotConnected;
		}
		
		this.m_DownloadType = DownloadType.GetSession;
        this.m_sessionId = id;
        this.m_DownloadSessionsCallback = callback;
		this.m_DoWorkThread = new DoWorkThread();
		this.m_DoWorkThread.start();
		
		return DeviceResult.Success;
	}
	
	/**
	 * Same checks as downloadSession; the delete itself and its outcome happen on the worker
	 * thread.
	 */
	public DeviceResult deleteSession(String id, DeleteSessionsCallback callback, OnProgressCallback progress) 
	{
		if(this.m_DataReceiver == null)
		{
			return DeviceResult.DataReceiverNotReady;
		}
		
		if(!this.m_DataReceiver.isRunning())
		{
			return DeviceResult.DataReceiverNotReady;
		}
		
		if(!this.isConnected())
		{
			return DeviceResult.NotConnected;
		}
		
		this.m_DownloadType = DownloadType.DeleteSession;
                this.m_sessionId = id;
                this.m_DeleteSessionsCallback = callback;
		this.m_DoWorkThread = new DoWorkThread();
		this.m_DoWorkThread.start();
		
		return DeviceResult.Success;
	}

        /**
         * Outcome of one worker step: the EndData callbacks fill it in and the worker reads it
         * after its wait loop. getAnimals and getSessions tell getSession's shared callback which
         * parser to apply to the reply.
         */
        private class Result
        {
            public boolean getAnimals;
            public boolean getSessions;
            public boolean success;
            private String returnMessage;
            ArrayList<SessionData> downloadedSessionList;
            ArrayList<AnimalData>  downloadedAnimals;
            SessionData  downloadedSession;
            GBluetoothDevice.DeviceInfo deviceInfo;

            public Result()
            {
                getAnimals = false;
                getSessions = false;
                success = false;
                returnMessage = "";
                downloadedSessionList = null;
                downloadedAnimals = null;
                downloadedSession = null;
                deviceInfo = null;
            }
        }

        /**
         * An empty session animal id never matches; otherwise it matches when it equals the
         * animal's id, EID, tag or alternate id, checked in that order. For example, session
         * animal id "A12" matches an AnimalData whose tag is "A12" even when its id differs.
         */
        private boolean AreAnimalsEqual(SessionData.SessionAnimalData sad1, AnimalData ad2)
        {
            if(sad1.GetAnimalId().compareTo("") == 0)
            {
                return false;
            }

            if(sad1.GetAnimalId().compareTo(ad2.GetAnimalId())==0)
            {
                return true;
            }

            if(sad1.GetAnimalId().compareTo(ad2.GetEid())==0)
            {
                return true;
            }

            if(sad1.GetAnimalId().compareTo(ad2.GetAnimalTag())==0)
            {
                return true;
            }

            if(sad1.GetAnimalId().compareTo(ad2.GetAlternateId())==0)
            {
                return true;
            }


            return false;
        }

        /**
         * Turns data transfer on and waits until any EndData arrives or the receiver times out;
         * here r.success only means a reply came, and nothing is reported either way.
         */
        @Override
	protected void informDeviceConnected() 
	{
		// set the transmission out so it does not have to be set while downloading.
		final Result r = new Result();
		r.success = false;
		
		m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() 
		{
			@Override
			public void ProcessData(final String data)  // DataReceiver 
			{
			}

			@Override
			public void EndData(DataReceiver.EndDataType edt)  // DataReceiver 
			{
				r.success = true;	
			}
		});

		this.sendCommand("POST /config/datatransfer?value=on HTTP/1.1\r\n\r\n", 1000);
		
		// give HR4 time to process
		try 
		{
			Thread.sleep(250);
		} 
		catch (InterruptedException e) { }
		
		boolean bTimeOut = false;
		
		// The timer is reset after the pause, so the timeout counts from the start of the wait
		// loop and not from sending.
		m_DataReceiver.ResetTimer();
		while(!r.success && !bTimeOut)
		{
			try 
			{
				Thread.sleep(1);
			} 
			catch (InterruptedException e) { }
			
			if(m_DataReceiver.TimeOutElapsed())
			{
				bTimeOut = true;
				utils.LogMsg(utils.LOG_MESSAGE_VERBOSE,"HR4:informDeviceConnected", "Delete Stream Timeout reached");					
			}	
		}
		
		// Clearing the callback keeps later replies from reaching this handler.
		m_DataReceiver.SetDownloadCallback(null);
	}

	/**
	 * Uses the same send, pause and wait pattern as informDeviceConnected, but with value=off; it
	 * returns whether or not a reply arrived.
	 */
	protected void informDeviceDisconnected() 
	{
		// switch the data transfer off again.
		final Result r = new Result();
        r.success = false;
		
		m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() 
		{
			@Override
			public void ProcessData(final String data)  // DataReceiver 
			{
			}

			@Override
			public void EndData(DataReceiver.EndDataType edt)  // DataReceiver 
			{
				r.success = true;	
			}
		});

		this.sendCommand("POST /config/datatransfer?value=off HTTP/1.1\r\n\r\n", 1000);
		
		// give HR4 time to process
		try 
		{
			Thread.sleep(250);
		} 
		catch (InterruptedException e) { }
		
		boolean bTimeOut = false;
		
		m_DataReceiver.ResetTimer();
    	while(!r.success && !bTimeOut)
    	{
    		try 
    		{
				Thread.sleep(1);
			} 
    		catch (InterruptedException e) { }
    		
    		if(m_DataReceiver.TimeOutElapsed())
    		{
    			bTimeOut = true;
    			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:informDeviceConnected", "Delete Stream Timeout reached");					
    		}	
    	}
		
		m_DataReceiver.SetDownloadCallback(null);
	}

	@Override
	protected String getSendPingCommand() 
	{
		return "p";
	}

	@Override
	protected boolean keepAliveEnabled() 
	{
		return false;
	}

	@Override
	public String getName() 
	{
		return "HR4";
	}
	
	/**
	 * Runs one operation, chosen by m_DownloadType, and then ends; the help methods below each
	 * send one request and wait for its EndData.
	 */
	private class DoWorkThread extends Thread 
	{
		/**
		 * Volatile because the EndData callbacks set it while this thread's poll loop reads it;
		 * true ends the current wait.
		 */
		private volatile boolean m_abortDownload = false;
		/**
		 * Set when a wait ends on the receiver's timeout; each step resets it, and it is passed on
		 * to the success callbacks.
		 */
		private boolean m_timeoutReached;

		@Override
		public void run() 
		{
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DownloadSessionsThread", "Starting");
			
			try 
			{
				this.m_abortDownload = false;
				m_timeoutReached = false;
				// Busy is cleared on both exit paths, after the dispatch and in the catch, so a
				// failed operation does not leave the device marked busy.
				setIsBusy(true);
				
				if(m_DownloadType == DownloadType.GetReaderInfo)
				{
					// A failed reply reports through the callback inside getDeviceInfo. No reply in
					// time, or one without a version, reports failure here.
					Result r = getDeviceInfo();
					// Traced cases: a failed EndData already called getVersionFailed and set
					// r.success false with m_abortDownload true, so nothing more is sent; a
					// timeout leaves m_abortDownload false, giving "Timed out"; a successful reply
					// with no version tag or no file keeps r.success true, giving "No version in
					// reply".
					if(r.deviceInfo == null && (r.success || !this.m_abortDownload))
					{
						m_GetVersionFinishCallback.getVersionFailed(new Exception(this.m_timeoutReached ? "Timed out" : "No version in reply"));
					}
				}
				else if(m_DownloadType == DownloadType.GetSessionList)
				{
					// get the list of sessions
					Result r = this.getSessions();

					// inform the callback class what has happened
					if(r.success && r.downloadedSessionList != null)
					{
                        if(m_DownloadSessionsCallback != null)
                        {
                            // On a timeout getSessions sets r.success false, so a timed-out list
                            // is reported through downloadFailed with "Timed out".
                            m_DownloadSessionsCallback.getSessionList(r.downloadedSessionList, this.m_timeoutReached);
                        }
					}
					else
					{
												
						if(m_DownloadSessionsCallback != null)
						{
							// When EndData reports success but no file exists, r.success keeps its
							// false default and the message is empty, so the failure carries an
							// empty message.
							m_DownloadSessionsCallback.downloadFailed(new Exception(r.returnMessage));
						}
					}
				}
				else if(m_DownloadType == DownloadType.GetSession)
				{
					// get one session
					Result r = this.getSession(m_sessionId);
					
					// inform the callback class what has happened
					if(r.success && r.downloadedSession != null)
					{
                        if(m_DownloadSessionsCallback != null)
                        {
                            // r.success is true only when getSession merged exactly one session
                            // without a timeout.
                            m_DownloadSessionsCallback.getSessionInformation(r.downloadedSession, true, this.m_timeoutReached);
                        }
					}
					else
					{
						if(m_DownloadSessionsCallback != null)
						{
							m_DownloadSessionsCallback.downloadFailed(new Exception(r.returnMessage));
						}
					}
				}
				else if(m_DownloadType == DownloadType.DeleteSession)
				{
					// delete one session
					Result r = this.deleteSession(m_sessionId);
					
					// inform the callback class what has happened
					if(r.success)
					{
                        if(m_DeleteSessionsCallback != null)
                        {
                            m_DeleteSessionsCallback.sessionDeleted(this.m_timeoutReached);
                        }
					}
					else
					{
						if(m_DeleteSessionsCallback != null)
						{
							m_DeleteSessionsCallback.deleteFailed(new Exception(r.returnMessage));
						}
					}					
				}

				setIsBusy(false);
			} 
			catch (Exception e) 
			{
				// Exceptions thrown by the callbacks themselves also land here, and the failure
				// goes to the callback family that matches the current operation.
				utils.LogMsg(utils.LOG_MESSAGE_ERROR,"SessionDownloader", "Finished download with error: " +  e.getMessage());
				// The device is free again and the caller still gets an outcome.
				setIsBusy(false);
				if(m_DownloadType == DownloadType.GetReaderInfo)
					m_GetVersionFinishCallback.getVersionFailed(e);
				else if(m_DownloadType == DownloadType.DeleteSession)
				{
					if(m_DeleteSessionsCallback != null) m_DeleteSessionsCallback.deleteFailed(e);
				}
				else if(m_DownloadSessionsCallback != null)
					m_DownloadSessionsCallback.downloadFailed(e);
			}
		}
		
		/**
		 * r.success starts true, so a successful reply that holds no version stays distinguishable
		 * from a failed reply in run.
		 */
		private Result getDeviceInfo()
		{
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getDeviceInfo", "Getting device Info");
			final Result r = new Result();
			r.returnMessage = "";
			r.success = true;
			
			try 
			{
				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() 
				{

					@Override
					public void ProcessData(String data)  // DataReceiver 
					{
					}

					@Override
					public void EndData(DataReceiver.EndDataType edt)  // DataReceiver 
					{
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getDeviceInfo", "At end of data");
						
						if(edt == DataReceiver.EndDataType.Success)
						{
							// Load the temporary file
							File f = new File(utils.GetDataPath() + "tmp.~~~");
							
							if(f.exists())
							{
								FileInputStream fis = null;
								
								try 
								{
									fis = new FileInputStream(f);
								} 
								catch (FileNotFoundException e) { }
								
								if(fis != null)
								{
									BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
									String content = "";
									
									try 
									{
										String line = reader.readLine();
										
										while(line != null)
										{
											// Lines are joined without separators, so the tag
											// search below works on the whole reply as one string.
											content = content + line;
											line = reader.readLine();
										}
										
										reader.close();
										fis.close();
									} 
									catch (IOException e) { }
									
									if(!content.trim().equals(""))
									{
										// 21 is the length of the opening tag
										int nStart = content.indexOf("<ads:softwareVersion>") + 21;
										int nEnd = content.indexOf("</ads:softwareVersion>");
										
										// indexOf returns -1 when the opening tag is missing,
										// which makes nStart 20; a tag at index 0 gives 21, so the
										// check below rejects only a missing tag.
										if(nStart >= 21 && nEnd >= 0)
										{
											DeviceInfo info = new DeviceInfo();
											info.version = content.substring(nStart, nEnd);
											utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getDeviceInfo", info.version + ": " + Integer.toString(nStart) + ": " + Integer.toString(nEnd));
											
											r.deviceInfo = info;
											r.deviceInfo.ParseVersion();
											r.returnMessage = "";
											r.success = true;
											// Stored on the device, so later session downloads
											// pick the XML format from this version.
											m_DeviceInfo = r.deviceInfo;
											// Only a version found counts as success; run()
											// reports the other outcomes.
											m_GetVersionFinishCallback.getVersionSuccess();
										}
									}
									
									// delete the temporary file
									f.delete();
								}
							}
						}
						else
						{
							// The failure is reported here directly; r.success false together with
							// m_abortDownload true stops run from reporting a second time.
							m_GetVersionFinishCallback.getVersionFailed(null);
							r.returnMessage = DataReceiver.UserFriendlyMessage(edt);
							r.success = false;
						}
						
						// Set on every EndData, success or not, so the poll loop stops as soon as
						// any reply ends.
						m_abortDownload = true;
					}
				});
				
				sendCommand("GET /config/info HTTP/1.1\r\n\r\n", 1000);
				
				// give HR4 time to process
				Thread.sleep(250);
				
				boolean bTimeOut = false;
				m_DataReceiver.ResetTimer();
				// A timeout here only sets the flag; r.success stays as it was, and run builds the
				// message.
				this.m_timeoutReached = false;

				// lets wait for the command to complete
				while (!this.m_abortDownload && !bTimeOut) 
				{
					Thread.sleep(1);
					
					if(m_DataReceiver.TimeOutElapsed())
					{
						bTimeOut = true;
						this.m_timeoutReached = true;

						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getDeviceInfo", "Downloading Stream Timeout reached");					
					}			
				}	
				
				m_DataReceiver.SetDownloadCallback(null);
			} 
			catch (Exception e) 
			{
				// r.success false is returned, and run decides from m_abortDownload and the
				// timeout flag whether to report.
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "HR4:getDeviceInfo", "Finished download with error");
                r.returnMessage = e.getMessage();
                r.success = false;
			}
			
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getDeviceInfo", "Finished download");
			return r;
		} // End Of getDeviceInfo
		
		private Result getSessions()
		{
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getSessions", "Starting session download");
			final Result r = new Result();
			
			try 
			{
				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() 
				{

					@Override
					public void ProcessData(String data)  // DataReceiver 
					{
					}

					@Override
					public void EndData(DataReceiver.EndDataType edt)  // DataReceiver 
					{
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getSessions", "At end of data");
						
						if(edt == DataReceiver.EndDataType.Success)
						{
							// Load the temporary file
							File f = new File(utils.GetDataPath() + "tmp.~~~");
							
							if(f.exists())
							{
								boolean bloadsuccess = false;
								
								ArrayList<SessionData> sesList = new ArrayList<SessionData>();
								
								// Format 1 is used unless a version has been read and
								// CompareVersion(1, 7, 19) returns a positive value; without a
								// prior GetVersion, m_DeviceInfo is null and format 1 is used.
								int nVersion = 1;
								
								if(m_DeviceInfo != null)
								{
									if(m_DeviceInfo.CompareVersion(1, 7, 19) > 0)
									{
										nVersion = 2;
									}
								}
								
								bloadsuccess = SessionData.LoadFromXML(nVersion, utils.GetDataPath() + "tmp.~~~", false, sesList);
								
								if(bloadsuccess)
								{
									r.downloadedSessionList = sesList;
									r.returnMessage = "";
									r.success = true;
								}
								else
								{
									r.returnMessage = "Cannot load file";
									r.success = false;
								}
								
								// delete the temporary file
								f.delete();
							}
						}
						else
						{
							r.returnMessage = DataReceiver.UserFriendlyMessage(edt);
							r.success = false;
						}
						
						// Any ending of the reply stops the wait, including a success where the
						// file is missing, in which case r stays unsuccessful with an empty
						// message.
						m_abortDownload = true;
					}
				});
				
				sendCommand("GET /sessions HTTP/1.1\r\n\r\n", 1000);
				
				// give HR4 time to process
				Thread.sleep(250);
				
				boolean bTimeOut = false;
				m_DataReceiver.ResetTimer();
				this.m_timeoutReached = false;
                
				// lets wait for the command to complete
				while (!this.m_abortDownload && !bTimeOut) 
				{
					Thread.sleep(1);
					
					// time out could occur if there is no good connection, or there are a large
					// number of eids in a reader and it is taking too long to transmit them
					if(m_DataReceiver.TimeOutElapsed())
					{
						bTimeOut = true;
						this.m_timeoutReached = true;
						
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getSessions", "Downloading Stream Timeout reached");					
						// Unlike the version and delete steps, a timeout here also marks the
						// result failed with "Timed out".
						r.returnMessage = "Timed out";
						r.success = false;
					}			
				}	
				
				m_DataReceiver.SetDownloadCallback(null);
			} 
			catch (Exception e) 
			{
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "HR4:getSessions", "Finished download with error");
                r.returnMessage = e.getMessage();
                r.success = false;
			}

			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getSessions", "Finished download");				
			return r;			
		} // End Of getSessions

		/**
		 * Sends two requests on the same callback: first the animals of the session, then the
		 * session itself, with getAnimals and getSessions switching the parser between the two
		 * replies.
		 */
		private Result getSession(final String id)
		{
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getSession", "Starting session download");
			final Result r = new Result();
			
			try 
			{
				// first pull down the animal list
				// it might fail or we might get some, but we don't have to care in this moment.
				r.getAnimals = true;
				r.getSessions = false;

                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback()
				{

					@Override
					public void ProcessData(String data)  // DataReceiver 
					{
					}

					@Override
					public void EndData(DataReceiver.EndDataType edt)  // DataReceiver
					{
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getSessions", "At end of data");
						
						if(edt == DataReceiver.EndDataType.Success)
						{
							// Load the temporary file
							File f = new File(utils.GetDataPath() + "tmp.~~~");
							
							if(f.exists())
							{
								if(r.getAnimals)
								{
									ArrayList<AnimalData> alist = new ArrayList<AnimalData>();
									boolean bsuccess = AnimalData.LoadFromXML(utils.GetDataPath() + "tmp.~~~", alist);
									
									if(!bsuccess)
									{
										// An animal load failure only leaves downloadedAnimals
										// null; the final merge below sets r.success again, so the
										// session can still be returned without animal links.
										r.returnMessage = "Cannot load Animal file";
										r.success = false;
									}
									else
									{
										// save the animal list
										r.downloadedAnimals = alist;
									}
								}
								else if(r.getSessions)
								{
									boolean bloadsuccess = false;
									ArrayList<SessionData> sesList = new ArrayList<SessionData>();
									int nVersion = 1;
									
									if(m_DeviceInfo != null)
									{
										if(m_DeviceInfo.CompareVersion(1, 7, 19) > 0)
										{
											nVersion = 2;
										}
									}
									
									bloadsuccess = SessionData.LoadFromXML(nVersion, utils.GetDataPath() + "tmp.~~~", true, sesList);
									
									if(bloadsuccess)
									{
										r.downloadedSessionList = sesList;
										r.returnMessage = "";
										r.success = true;
									}
									else
									{
										r.returnMessage = "Cannot load Session file";
										r.success = false;
									}
								}
								
								// delete the temporary file
								f.delete();
							}
						}
						else
						{
							r.returnMessage = DataReceiver.UserFriendlyMessage(edt);
							r.success = false;
						}
						
						m_abortDownload = true;
					}
				});
				
				// The id is placed into the request line as given.
				sendCommand("GET /animals?sessionId=" + id + " HTTP/1.1\r\n\r\n", 1000);
				
				// give HR4 time to process
				Thread.sleep(250);
				
				boolean bTimeOut = false;
				m_DataReceiver.ResetTimer();
				this.m_timeoutReached = false;

				// lets wait for the command to complete
				while (!m_abortDownload && !bTimeOut) 
				{
					Thread.sleep(1);
					
					// time out could occur if there is no good connection, or there are a large
					// number of eids in a reader and it is taking too long to transmit them
					if(m_DataReceiver.TimeOutElapsed())
					{
						bTimeOut = true;
						this.m_timeoutReached = true;

						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getSessions", "Downloading Stream Timeout reached");					
					}			
				}	
				
				// now download the session file
				if(!m_timeoutReached)
				{
					// now we want to download the sessions list
					m_abortDownload = false;
					bTimeOut = false;
					r.getAnimals = false;
					r.getSessions = true;

					sendCommand("GET /sessions/" + id + " HTTP/1.1\r\n\r\n", 1000);
					
					// give HR4 time to process
					Thread.sleep(250);
					
					// Reset after the pause, so the second request gets its own full timeout.
					m_DataReceiver.ResetTimer();
	
					// lets wait for the command to complete
					while (!m_abortDownload && !bTimeOut) 
					{
						Thread.sleep(1);
						
						// time out could occur if there is no good connection, or there are a large
						// number of eids in a reader and it is taking too long to transmit them
						if(m_DataReceiver.TimeOutElapsed())
						{
							bTimeOut = true;
							this.m_timeoutReached = true;
	
							utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getSessions", "Downloading Stream Timeout reached");					
						}			
					}
				}
				
				m_DataReceiver.SetDownloadCallback(null);
			} 
			catch (Exception e) 
			{
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "HR4:getSessions", "Finished download with error");
                r.returnMessage = e.getMessage();
                r.success = false;
			}
			
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getSessions", "Finished download");
			
			// try to make the two files become as one
			r.success = false;
			r.returnMessage = "Failed to get session";
			
			if(!this.m_timeoutReached)
			{
				if(r.downloadedSessionList != null && r.downloadedSessionList.size() == 1 && r.downloadedSessionList.get(0) != null)
				{
					if(r.downloadedAnimals != null && r.downloadedSessionList.get(0).GetSessionAnimals() != null)
					{
						// O(n^2) search .. but should not be n^3
						for(int i = 0; i < r.downloadedAnimals.size(); i++)
						{
							for(int j = 0; j < r.downloadedSessionList.get(0).GetSessionAnimals().size(); j++)
							{
								if(AreAnimalsEqual(r.downloadedSessionList.get(0).GetSessionAnimals().get(j), r.downloadedAnimals.get(i)))
								{
									// associate the animal to the session animal data class
									r.downloadedSessionList.get(0).GetSessionAnimals().get(j).SetAnimalData(r.downloadedAnimals.get(i));
								}
							}
						}
					}

					// The single session is returned with whatever animal links the loop made.
					r.downloadedSession = r.downloadedSessionList.get(0);
					r.returnMessage = "";
					r.success = true;
				}
			}

			return r;			
		} // End Of getSession
		
		/**
		 * Success depends only on EndData reporting success; any reply file is deleted unread.
		 */
		private Result deleteSession(String id)
		{
			final String sessionId = id;
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:deleteSession", "Starting session delete");
			final Result r = new Result();
			
			try 
			{
				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() 
				{

					@Override
					public void ProcessData(String data)  // DataReceiver 
					{
					}

					@Override
					public void EndData(DataReceiver.EndDataType edt)  // DataReceiver 
					{
						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:getSessions", "At end of data");
						
						if(edt == DataReceiver.EndDataType.Success)
						{
							// Load the temporary file
							File f = new File(utils.GetDataPath() + "tmp.~~~");
							
							if(f.exists())
							{
								
								// delete the temporary file
								f.delete();
							}
							
							r.returnMessage = "";
							r.success = true;

						}
						else
						{
							r.returnMessage = DataReceiver.UserFriendlyMessage(edt);
							r.success = false;
						}
						
						m_abortDownload = true;
					}
				});
				
				// The id is placed into the request line as given.
				sendCommand("DELETE /sessions/" + sessionId + " HTTP/1.1\r\n\r\n", 1000);
				
				// give HR4 time to process
				Thread.sleep(250);
				
				boolean bTimeOut = false;
				m_DataReceiver.ResetTimer();
				// A timeout here sets only the flag; r.success keeps its false default and the
				// message stays empty.
				this.m_timeoutReached = false;

				// lets wait for the command to complete
				while (!m_abortDownload && !bTimeOut) 
				{
					Thread.sleep(1);
					
					// time out could occur if there is no good connection, or there are a large
					// number of eids in a reader and it is taking too long to transmit them
					if(m_DataReceiver.TimeOutElapsed())
					{
						bTimeOut = true;
						this.m_timeoutReached = true;

						utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:deleteSessions", "Delete Stream Timeout reached");					
					}			
				}	
				
				m_DataReceiver.SetDownloadCallback(null);
			} 
			catch (Exception e) 
			{
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "HR4:deleteSessions", "Finished delete with error");
                r.returnMessage = e.getMessage();
                r.success = false;
			}
			
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "HR4:deleteSessions", "Finished delete");
			return r;			
		} // End Of deleteSession		
	}	

}
