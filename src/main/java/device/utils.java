/*
 * Writes diagnostic messages to the Android log and, when logging is on, to log_file.txt in a
 * directory on external storage. SetupLogging opens or closes the shared static writer and sets
 * the shared flag. LogMsg checks that flag before anything else, so nothing is logged until
 * SetupLogging(true) has run. GetDataPath supplies the directory that SetupLogging builds the file
 * path from.
 */
package device;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public final class utils
{
    public static final int LOG_MESSAGE_ERROR = 0;
    public static final int LOG_MESSAGE_VERBOSE = 1;
    public static final int LOG_MESSAGE_INFORMATION = 2;
    private static BufferedWriter m_logFile;
    private static Boolean m_loggingOn = false;

    /**
     * Returns the absolute directory path with a trailing slash, so callers can append a file name
     * directly, and creates the directory if it is missing. When storage is not mounted it returns
     * an empty string.
     */
    public static String GetDataPath()
    {
        String sdState = android.os.Environment.getExternalStorageState();
        if(!android.os.Environment.MEDIA_MOUNTED.equals(sdState))
            return "";

        File sdCardPath = android.os.Environment.getExternalStorageDirectory();
        String strAPPsubDirectoryName = "/Android/data/ggl_device/" ;

        strAPPsubDirectoryName = sdCardPath.getAbsolutePath() + strAPPsubDirectoryName;

        File dir = new File(strAPPsubDirectoryName);

        if(!dir.exists())
        {
            dir.mkdirs();
        }

        return strAPPsubDirectoryName;
    }

    /**
     * Passing true opens log_file.txt in append mode, so earlier entries are kept. Passing false
     * closes the file only if logging was on. Exceptions are swallowed and leave logging off.
     */
    public static void SetupLogging(boolean on)
    {
        try
        {
            if(on)
            {
                m_loggingOn = true;
                File file = new File(GetDataPath() + "log_file.txt");
                if (!file.exists())
                    file.createNewFile();
                FileWriter fileWritter = new FileWriter(file.getAbsoluteFile(), true);
                m_logFile = new BufferedWriter(fileWritter);
            }
            else if(m_loggingOn)
            {
                m_loggingOn = false;
                if(m_logFile != null)
                    m_logFile.close();
            }
        }
        catch (Exception e)
        {
            m_loggingOn = false;
            return;
        }
    }

    /**
     * Expects m_logFile to be open, which SetupLogging(true) does. Each entry gets a timestamp to
     * the minute and is flushed at once, so it reaches the file even if the writer is never
     * closed. IOExceptions drop the entry.
     */
    public static void WriteToLogFile(String msg)
    {
        try {
            CharSequence datePart = DateFormat.format("yyyy-MM-dd kk-mm", new Date());
            m_logFile.write(datePart + " - " + msg + "\n\r");
            m_logFile.flush();
        } catch (IOException e)
        {
            return;
        }
    }

    /**
     * Drops the message when logging is off, when the title or message is null, or when the
     * message is empty. A category other than the three constants is ignored. Only errors get the
     * "(ERROR) " prefix in the file.
     */
    public static void LogMsg(int category, String title, String msg)
    {
        if(!m_loggingOn)
            return;
        if (title == null || msg == null || msg.isEmpty())
            return;
        if( category == LOG_MESSAGE_VERBOSE)
        {
            Log.v(title, msg);
            WriteToLogFile(title + ":" + msg);
        }
        else if( category == LOG_MESSAGE_ERROR)
        {
            Log.e(title, msg);
            WriteToLogFile("(ERROR) " + title + ":" + msg);
        }
        else if( category == LOG_MESSAGE_INFORMATION)
        {
            Log.i(title, msg);
            WriteToLogFile(title + ":" + msg);
        }
    }
}
