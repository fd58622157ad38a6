/*
 * Reads a device's input stream one byte at a time on a background thread and turns the bytes into
 * text records for callbacks, choosing a parser for each byte from the device's type. HR3 and
 * PANEL devices send CR LF terminated lines that become ping replies or formatted EIDs. HR4, HR5
 * and newer weigh scales send HTTP responses whose chunked body is appended to a temp file under
 * the data path, and WS scales send bracketed messages. StartReceivingData starts the thread, the
 * Set...Callback methods attach readers or downloads, and StopReceivingData clears every callback
 * and asks the loop to stop, while each received byte refreshes a timestamp that TimeOutElapsed
 * checks.
 */
package device;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Final, with protected members, so only code in the device package can drive it.
 */
public final class DataReceiver {
    /**
     * Idle limit for TimeOutElapsed in milliseconds; it is multiplied by 1,000,000 there to
     * compare against System.nanoTime differences, so 30000 means 30 seconds.
     */
    final private long TIMEOUT_MSECS = 30000;
    private GetDataReadThread m_GetDataThread;
    /**
     * Volatile so the receiver thread sees StopReceivingData's request; the loop checks it only
     * before each read, so a read that blocks keeps the thread alive until a byte arrives or the
     * stream fails.
     */
    private volatile boolean m_Abort = false;
    /**
     * System.nanoTime of the last received byte; null until ResetTimer first runs.
     */
    private Long m_DateOfLastReceive;
    /**
     * All callbacks are invoked on the receiver thread, and each call re-checks for null because
     * StopReceivingData can clear them while the loop runs.
     */
    private DataCallback m_PingCallback = null;
    private ErrorCallback m_OnErrorCallback = null;
    private DataCallback m_ReaderCallback = null;
    private DataCallback m_DownloadCallback = null;
    private GBluetoothDevice m_Device = null;
    /**
     * Set true by the receiver thread only once it has its input stream, and false when the loop
     * ends either way.
     */
    private boolean m_IsRunning = false;

    /**
     * Reader and download callbacks start unset. StopReceivingData clears the ping and error
     * handlers given here and StartReceivingData does not restore them, so a receiver restarted
     * after a stop passes no pings or errors on.
     */
    protected DataReceiver(DataCallback pingCallback, ErrorCallback onErrorCallback)
    {
        m_PingCallback = pingCallback;
        m_OnErrorCallback = onErrorCallback;
    }

    /**
     * Resetting m_Abort lets a fresh thread loop after an earlier stop. m_IsRunning stays false
     * until the new thread has slept 100 ms and fetched the stream, so isRunning right after this
     * call reads false. An earlier thread is not joined; the field simply points at the new one.
     */
    protected void StartReceivingData(GBluetoothDevice device)
    {
        m_Device = device;

        m_Abort = false;
        m_IsRunning = false;

        m_GetDataThread = new GetDataReadThread();
        m_GetDataThread.start();
    }

    /**
     * Replaces the callback that gets each non-empty formatted EID from HR3 and PANEL lines; null
     * detaches it.
     */
    protected void SetReaderCallback(DataCallback readerCallback)
    {
        if (m_ReaderCallback != null)
            m_ReaderCallback = null;
        m_ReaderCallback = readerCallback;
    }

    /**
     * Replaces the callback fed by downloads: EIDs, WS records and EndData results, including the
     * end of an HTTP file; null detaches it.
     */
    protected void SetDownloadCallback(DataCallback downloadCallback)
    {
        if (m_DownloadCallback != null)
            m_DownloadCallback = null;
        m_DownloadCallback = downloadCallback;
    }

    /**
     * Callbacks are cleared before m_Abort is raised, so bytes the thread still handles before its
     * next loop check are parsed but reach no one. The thread is neither interrupted nor joined.
     */
    protected void StopReceivingData()
    {
        m_PingCallback = null;
        m_ReaderCallback = null;
        m_DownloadCallback = null;
        m_OnErrorCallback = null;

        m_IsRunning = false;
        m_Abort = true;
    }

    private class GetDataReadThread extends Thread
    {
        @Override
        public void run()
        {
            try // handle static exceptions
            {
                // An InterruptedException from this or any later sleep escapes to the outer
                // handler and ends the thread.
                Thread.sleep(100);

                // Branches replace this array rather than clearing it, so new String(buffer) sees
                // zero bytes past index, and trim removes them because they fall below a space.
                byte[] buffer = new byte[1024];
                InputStream inputStream = m_Device.getInputStream();

                int bytes; // bytes returned from read()

                utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "ReceiveData", "Starting loop");

                // Parser state lives in these locals and survives across reads and across
                // IOException recovery; gotCR is set by HR3/PANEL lines and cleared only after a
                // WS message.
                byte data = 0x0;
                int index = 0;
                boolean inFrame = false;
                boolean scaleWeightMsg = false;
                boolean gotCR = false;

                // HTTP state: inHTTPHeader after a 200/201 status line, inBinaryData after the
                // blank line ending the headers, readingChunkSize while a hex size line is read,
                // chunkSize the length the current chunk's data must reach.
                int chunkSize = 0;
                boolean inHTTPHeader = false;
                boolean inBinaryData = false;
                boolean readingChunkSize = false;

                m_IsRunning = true;

                while (!m_Abort) {
                    try {
                        // One byte per call, so every byte goes through the full dispatch below.
                        bytes = inputStream.read();
                        // end of stream carries no data and does not count as receiving
                        if (bytes < 0) {
                            Thread.sleep(5);
                            continue;
                        }

                        data = (byte) bytes;

                        // Only real bytes refresh the timeout stamp, since end of stream is
                        // skipped above.
                        ResetTimer();
                        ConnectedDeviceType deviceType = m_Device.m_DeviceType;

                        // The device type is read again for every byte, so a type change
                        // mid-stream switches parsers while the buffer and flags carry over.
                        if ((deviceType == ConnectedDeviceType.HR3) || m_Device.m_DeviceType == ConnectedDeviceType.PANEL)
                        {
                            // gotCR is never cleared in this branch, so after the first CR any LF
                            // ends a line, and an LF seen before any CR is stored as data. Bytes
                            // past 1024 in one line are dropped.
                            if (data == '\n' && gotCR)
                            {
                                // parse and send off to tag found
                                String barcode = (new String(buffer)).trim();
                                utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Found Unprocessed Data: " + barcode);

                                // status replies (*PR, *SW, *HW) are not passed on
                                if ((barcode.contains("*PR") == false) && barcode.contains("*SW") == false && barcode.contains("*HW") == false) {
                                    // ping and timeout replies go to the ping callback
                                    if (barcode.compareTo("*p") == 0 || barcode.compareTo("*TIME OUT") == 0 || barcode.startsWith("*I-")) {
                                        if (m_PingCallback != null)
                                            m_PingCallback.ProcessData(barcode);
                                    } else {

                                        // Example: the line "982 000123456789" gives eid "982
                                        // 000123456789". A non-blank line under 15 characters
                                        // gives "", which the reader skips but the download
                                        // callback still receives through ProcessData.
                                        String eid = FormatEID(barcode);
                                        if (m_ReaderCallback != null && eid.equals("") == false)
                                            m_ReaderCallback.ProcessData(eid);
                                        if (m_DownloadCallback != null) {
                                            // barcode is already trimmed, so a line of only CR LF
                                            // counts as blank and finishes the download.
                                            if (barcode.trim().equals(""))
                                            {
                                                if (m_DownloadCallback != null)
                                                    m_DownloadCallback.EndData(EndDataType.Success);
                                            }
                                            else {
                                                if (m_DownloadCallback != null)
                                                m_DownloadCallback.ProcessData(eid);
                                            }
                                        }
                                    }
                                }

                                // Fresh buffer for the next line; gotCR stays true.
                                buffer = new byte[1024];
                                index = 0;
                            } else if (data == '\r') {
                                gotCR = true;
                            } else if (index < buffer.length) {
                                buffer[index++] = data;
                            }
                        }
                        else if ((deviceType == ConnectedDeviceType.HR4)  || (deviceType == ConnectedDeviceType.HR5) || ConnectedDeviceType.NewWeighScales.contains(m_Device.m_DeviceType))
                        {
                            // STX (2) opens a frame and ETX (3) closes it. Bytes inside a frame
                            // are ignored, and only bytes outside frames feed the HTTP parser.
                            if (data == 2)
                            {
                                inFrame = true;
                            }
                            else if (!inFrame)
                            {
                                if (!inHTTPHeader)
                                {
                                    // waiting for the HTTP status line, drop any earlier temp file
                                    String tempFile = utils.GetDataPath() + "tmp.~~~";
                                    File fileTemp = new File(tempFile);
                                    if(fileTemp.exists())
                                        fileTemp.delete();

                                    // The LF left from the previous CR LF lands at the start of
                                    // the buffer, and trim removes it when the line is read.
                                    buffer[index++] = data;
                                    if (data == '\r')
                                    {
                                        String barcode = (new String(buffer)).trim();
                                        barcode=barcode.replace("\r","");
                                        barcode=barcode.replace("\n","");
                                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Found http header: " + barcode);
                                        if (barcode.contains("HTTP/1.1"))
                                        {
                                            // Example: "HTTP/1.1 200 OK" splits into three items
                                            // and items[1] "200" parses to 200, giving Success. A
                                            // non-numeric code becomes 0, which ParseHTTPCode maps
                                            // to HttpError.
                                            String[] items = barcode.split(" ");
                                            if (items.length >= 3)
                                            {
                                                int retCode = 0;
                                                try {
                                                    retCode = Integer.parseInt(items[1]);
                                                }
                                                catch (Exception ex)
                                                {
                                                    retCode = 0;
                                                }
                                                EndDataType endType = ParseHTTPCode(retCode);
                                                if (endType != EndDataType.Success)
                                                {
                                                    buffer = new byte[1024];
                                                    index = 0;
                                                    inFrame = false;
                                                    // the error's own headers are skipped until the next status line
                                                    inHTTPHeader = false;
                                                    inBinaryData = false;
                                                    readingChunkSize = false;
                                                    chunkSize = 0;
                                                    if (m_DownloadCallback != null)
                                                        m_DownloadCallback.EndData(endType);
                                                }
                                                else
                                                {
                                                    // A 200 or 201 switches to header mode, and the
                                                    // status line itself is discarded.
                                                    buffer = new byte[1024];
                                                    index = 0;
                                                    inHTTPHeader = true;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // a line before the status line is dropped
                                            buffer = new byte[1024];
                                            index = 0;
                                        }
                                    }
                                }
                                else if (!inBinaryData)
                                {
                                    if (index < buffer.length)
                                    {
                                        buffer[index++] = data;
                                        if (data == '\r')
                                        {
                                            String barcode = (new String(buffer)).trim();
                                            barcode=barcode.replace("\r","");
                                            barcode=barcode.replace("\n","");
                                            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Found http header: " + barcode);
                                            // The blank line ending the headers arrives as LF CR,
                                            // which trims to an empty string.
                                            if (barcode.compareTo("") == 0)
                                            {
                                                // end of the headers, a chunk size follows
                                                inBinaryData = true;
                                                readingChunkSize = true;
                                                chunkSize = 0;
                                            }
                                            else if (barcode.contains("Content-Length"))
                                            {
                                                // A Content-Length header ends the transfer at once
                                                // with Success and goes back to waiting for a status
                                                // line. The body that follows is then dropped line
                                                // by line, so only chunked bodies reach the temp
                                                // file.
                                                utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "HTTP file Ending..");
                                                if (m_DownloadCallback == null)
                                                    utils.LogMsg(utils.LOG_MESSAGE_ERROR, "DataReceiver","m_DownloadCallback NULL");
                                                if (m_DownloadCallback != null)
                                                    m_DownloadCallback.EndData(EndDataType.Success);
                                                inHTTPHeader = false;
                                                inBinaryData = false;
                                                inFrame = false;
                                                readingChunkSize = false;
                                                chunkSize = 0;
                                            }
                                            buffer = new byte[1024];
                                            index = 0;
                                        }
                                    }
                                }
                                else if (readingChunkSize)
                                {
                                    if (index < buffer.length)
                                    {
                                        buffer[index++] = data;
                                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Found Unprocessed chunk data: " + (char) data);
                                        // the chunk size line ends with CR LF
                                        if (index > 2 && buffer[index - 2] == 0x0D && buffer[index - 1] == 0x0A)
                                        {
                                            // The index > 2 test skips the CR LF that closes the
                                            // previous chunk's data. After a chunk, the bytes
                                            // "\r\n1A\r\n" first reach CR LF at index 2, which is
                                            // ignored, then again at index 6, and trim leaves
                                            // "1A", so chunkSize becomes 26.
                                            String hex = (new String(buffer)).trim();
                                            hex=hex.replace("\r","");
                                            hex=hex.replace("\n","");
                                            // A size line that is not plain hex makes
                                            // Integer.decode throw NumberFormatException. That is
                                            // not an IOException, so the outer handler catches it
                                            // and the thread ends.
                                            chunkSize = Integer.decode("0x" + hex);
                                            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Found chunk: " + hex);
                                            if (chunkSize != 0)
                                            {
                                                // the buffer grows with the data actually received, up to the chunk size
                                                buffer = new byte[Math.min(chunkSize, 1024)];
                                            }
                                            else
                                            {
                                                // a zero sized chunk ends the file
                                                buffer = new byte[1024];
                                                utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "HTTP file Ending..");
                                                if (m_DownloadCallback == null)
                                                    utils.LogMsg(utils.LOG_MESSAGE_ERROR, "DataReceiver","m_DownloadCallback NULL");
                                                if (m_DownloadCallback != null)
                                                    m_DownloadCallback.EndData(EndDataType.Success);
                                                // Back to waiting for a status line, so a further
                                                // response can follow on the same stream.
                                                inHTTPHeader = false;
                                                inBinaryData = false;
                                                inFrame = false;
                                                chunkSize = 0;
                                            }
                                            index = 0;
                                            readingChunkSize = false;
                                        }
                                    }
                                }
                                else
                                {
                                    // Grows by doubling, capped at chunkSize. For a 3000-byte
                                    // chunk the buffer goes 1024, 2048, 3000, so when index equals
                                    // chunkSize the array is exactly full and new String(buffer)
                                    // holds no padding.
                                    if (index == buffer.length && index < chunkSize)
                                        buffer = Arrays.copyOf(buffer, (int) Math.min((long) chunkSize, (long) buffer.length * 2));
                                    if (index < buffer.length)
                                    {
                                    buffer[index++] = data;
                                    if (index == chunkSize)
                                    {
                                        // A new size line is expected after this chunk's data.
                                        readingChunkSize = true;

                                        String tmpPath = utils.GetDataPath() + "tmp.~~~";
                                        File file = new File(tmpPath);

                                        if (!file.exists()) {
                                            file.createNewFile();
                                        }

                                        // Each chunk is appended after decoding with the platform
                                        // default charset, so the file holds the concatenated body
                                        // of the current response.
                                        String barcode = (new String(buffer));
                                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Found Unprocessed Data: " + barcode);
                                        File outFile = file.getAbsoluteFile();
                                        // An IOException from creating or opening the file is
                                        // caught by the per-read handler below, which refetches
                                        // the stream and keeps going with the buffer and flags as
                                        // they are.
                                        FileWriter fw = new FileWriter(outFile, true);
                                        BufferedWriter bw = new BufferedWriter(fw);

                                        try {
                                            bw.write(barcode);
                                            bw.flush();
                                            bw.close();
                                        } catch (Exception ex) {
                                            utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Err");
                                        }

                                        buffer = new byte[1024];
                                        index = 0;
                                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Finished Write to file");
                                    }
                                    }
                                }
                            }
                            else if (data == 3)
                            {
                                inFrame = false;
                            }
                        }
                        else if (m_Device.m_DeviceType == ConnectedDeviceType.WS)
                        {
                            // index is not reset here; it returns to 0 only after a ']' closes a
                            // message. Bytes received outside brackets therefore advance index,
                            // leaving leading zero bytes in the new buffer that trim removes.
                            if (data == '[')
                            {
                                buffer = new byte[4096];
                                scaleWeightMsg=true;
                            }
                            else if (data == ']' && scaleWeightMsg == true)
                            {
                                // parse and send off to tag found
                                String barcode = (new String(buffer)).trim();
                                utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Found Unprocessed Scale Data: " + barcode);
                                //check for success or failure as well:
                                if (barcode.compareTo("OK")==0)
                                {
                                    if (m_DownloadCallback != null)
                                        m_DownloadCallback.EndData(EndDataType.Success);
                                    else if (m_PingCallback != null)
                                        m_PingCallback.ProcessData(barcode);
                                }
                                else if(m_DownloadCallback != null)
                                {
                                    // Without a download callback, every reply other than OK is
                                    // dropped.
                                    if (barcode.compareTo("END") == 0)
                                    {
                                        m_DownloadCallback.EndData(EndDataType.Success);
                                    } else if (barcode.compareTo("BAD IDX") == 0) {
                                        m_DownloadCallback.EndData(EndDataType.BadIndex);
                                    } else if (barcode.compareTo("BAD CMD") == 0) {
                                        m_DownloadCallback.EndData(EndDataType.BadCommand);
                                    } else if (barcode.compareTo("NO DATA") == 0) {
                                        m_DownloadCallback.EndData(EndDataType.NoData);
                                    } else {
                                        m_DownloadCallback.ProcessData(barcode);
                                        // SI and ST records are delivered and then also close the
                                        // transfer with Success.
                                        if (barcode.startsWith("SI,") || barcode.startsWith("ST,"))
                                            m_DownloadCallback.EndData(EndDataType.Success);
                                    }
                                }

                                index = 0;
                                buffer = new byte[4096];
                                gotCR=false;
                                scaleWeightMsg=false;
                            }
                            else
                            {
                                // Bytes outside a message, and a ']' with no open message, are
                                // stored as well.
                                buffer[index++] = data;
                            }
                        }
                    }
                    catch (IOException ex)
                    {
                        // Read failures keep the loop alive: after 10 ms the stream is fetched
                        // again from the device, and all parser state is left as it was.
                        utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Connection error, continuing: " + ex.getMessage());
                        Thread.sleep(10);
                        inputStream = m_Device.getInputStream();
                    }
                }
                m_IsRunning = false;
            }
            catch (Exception ex)
            {
                // Any other exception, such as an interruption or a bad chunk size, ends the
                // thread. The error callback is reached only if StopReceivingData has not cleared
                // it.
                utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "DataReceiver", "Finished with error: " + ex.getMessage() + ex.getStackTrace());
                if (m_OnErrorCallback != null)
                    m_OnErrorCallback.GenerateError(ex);

                m_IsRunning = false;
            }
        }
    }

    /**
     * Takes the last 15 characters, or the last 16 when the line is longer than 15 and the
     * character 13 from the end is a space, tab, semicolon or comma, strips those separators and
     * puts a space before the last 12 characters. Example: "982 000123456789" has a space 13 from
     * the end, so all 16 characters are taken, giving "982000123456789" and then "982
     * 000123456789". "ID:982000123456789" gives the last 15, "982000123456789", and the same
     * result. Lines under 15 characters give "".
     */
    private String FormatEID(String barcode) {
        if (barcode == "" || barcode.length() < 15)
            return "";

        if (barcode.length() >= 15)
        {
            String newBarcode = "";
            char pos = barcode.charAt(barcode.length() - 13);
            if (barcode.length() > 15 && (pos == ' ' || pos == '\t' || pos == ';' || pos == ','))
            {
                newBarcode = barcode.substring(barcode.length() - 16, barcode.length());
                newBarcode = newBarcode.replace(" ", "").replace("\t", "").replace(";", "").replace(",", "");
                //*SW: 8100 2470 0409 0605
                //0123456789012345678
            }
            else
                newBarcode = barcode.substring(barcode.length() - 15, barcode.length());
            barcode = newBarcode.substring(0, newBarcode.length() - 12) + " " + newBarcode.substring(newBarcode.length() - 12);
        }
        return barcode;
    }

    /**
     * Each of the 13 EndDataType values has its own text, so only null falls through to "Error".
     */
    protected static String UserFriendlyMessage(EndDataType dataType)
    {
        String formatedMessage = "Error";
        if (dataType == EndDataType.BadCommand)
            formatedMessage = "Bad Command";
        else if (dataType == EndDataType.BadIndex)
            formatedMessage = "Bad Index";
        else if (dataType == EndDataType.BadRequest)
            formatedMessage = "Bad Request";
        else if (dataType == EndDataType.HttpError)
            formatedMessage = "HTTP Error";
        else if (dataType == EndDataType.LengthRequired)
            formatedMessage = "Length Required";
        else if (dataType == EndDataType.NoData)
            formatedMessage = "No Data";
        else if (dataType == EndDataType.NotFound)
            formatedMessage = "Not Found";
        else if (dataType == EndDataType.NotImplemented)
            formatedMessage = "Not Implemented";
        else if (dataType == EndDataType.ServerError)
            formatedMessage = "Server Error";
        else if (dataType == EndDataType.ServiceUnavailable)
            formatedMessage = "Service Unavailable";
        else if (dataType == EndDataType.StorageFull)
            formatedMessage = "Storage Full";
        else if (dataType == EndDataType.Success)
            formatedMessage = "Success";
        else if (dataType == EndDataType.TimeOut)
            formatedMessage = "Time Out";

        return formatedMessage;
    }

    /**
     * Outcome passed to DataCallback.EndData: WS replies give BadIndex, BadCommand and NoData,
     * HTTP status codes map through ParseHTTPCode, and Success closes a transfer from any device
     * type.
     */
    protected enum EndDataType
    {
        BadIndex,
        BadCommand,
        NoData,
        Success,
        ServerError,
        NotImplemented,
        ServiceUnavailable,
        StorageFull,
        BadRequest,
        NotFound,
        TimeOut,
        LengthRequired,
        HttpError
    }

    /**
     * Only 200 and 201 count as Success. The listed error codes get their own values, and anything
     * else, including 0 from an unparsable status, becomes HttpError; for example 204 yields
     * HttpError and 404 yields NotFound.
     */
    protected static EndDataType ParseHTTPCode(int retCode)
    {
        if(retCode==200 || retCode==201)
            return EndDataType.Success;
        else if(retCode==500)
            return EndDataType.ServerError;
        else if(retCode==501)
            return EndDataType.NotImplemented;
        else if(retCode==503)
            return EndDataType.ServiceUnavailable;
        else if(retCode==507)
            return EndDataType.StorageFull;
        else if (retCode == 400)
            return EndDataType.BadRequest;
        else if (retCode == 404)
            return EndDataType.NotFound;
        else if (retCode == 408)
            return EndDataType.TimeOut;
        else if (retCode == 411)
            return EndDataType.LengthRequired;
        return EndDataType.HttpError;
    }

    /**
     * ProcessData gets one record per line or message, and EndData reports the end of a transfer
     * with its outcome; both run on the receiver thread.
     */
    protected interface DataCallback
    {
        void ProcessData(String barcode);
        void EndData(EndDataType endDataType);
    }

    /**
     * Called on the receiver thread when an exception other than IOException ends the read loop.
     */
    protected interface ErrorCallback
    {
        void GenerateError(Exception ex);
    }

    /**
     * False until the thread has its stream, and again after the loop ends or StopReceivingData
     * runs.
     */
    protected boolean isRunning()
    {
        return m_IsRunning;
    }

    /**
     * Example: with the last byte 31 s ago the difference is 31,000,000,000 ns, above 30,000 ×
     * 1,000,000, so it returns true. ResetTimer must have run at least once, because the stamp
     * starts null and unboxing null throws.
     */
    protected boolean TimeOutElapsed()
    {
        if ((System.nanoTime() - m_DateOfLastReceive) > (TIMEOUT_MSECS * 1000000))
        {
            return true;
        }
        return false;
    }

    /**
     * Uses System.nanoTime, which measures elapsed time, so changes to the wall clock do not shift
     * the timeout.
     */
    protected void ResetTimer()
    {
        m_DateOfLastReceive = System.nanoTime();
    }
}
