/*
 * Turns raw text from a Bluetooth device into a result. Once the buffer ends with three CRLF
 * pairs, the payloads of lines starting with "LA" are joined into one comma list. Otherwise an
 * "*E" marker followed by a complete code raises DeviceException, and any other buffer returns
 * null.
 */
package nz.co.garmeren.mobile.bluetooth.validators;

import android.util.Log;

import nz.co.garmeren.mobile.bluetooth.InputValidator;
import nz.co.garmeren.mobile.exceptions.DeviceException;

public class GallagherInputValidator implements InputValidator
{

   private String TAG = "GallagherInputValidator";

   @Override
   public String getValidInput(String buffer) throws DeviceException
   {
      boolean processesOk = false;
      Log.v(TAG, "Response recieved from device: '"+buffer+"'");
      logAscii(buffer); 
      String indexFile = "";
      
      // A buffer of exactly the six terminator characters is rejected by the length test, so a
      // bare terminator returns null.
      if (buffer.length() > 6 && buffer.endsWith("\r\n\r\n\r\n"))
      {
         //Collect the lines prefixed with "LA" as a comma separated list
         String[] lines = buffer.split("\r\n");
         
         for(String line : lines)
         {
            Log.v(TAG, "line: "+line);
            if(line.startsWith("LA")){
               // Each payload keeps a trailing comma, so "LA12\r\nLA34\r\n\r\n\r\n" yields
               // "12,34,". A complete buffer with no LA lines yields an empty string, not null.
               indexFile = indexFile + line.substring(2)+',';
            }
         }

         processesOk = true;
      }
      if (!processesOk)
      {
         //check for error
         // An error whose two-character code has not all arrived yet waits for more input.
         int index = buffer.indexOf("*E");
         if (index > -1 && buffer.length() >= index + 4)
         {
            // The substring takes the 'E' plus the two characters after it, so "*E07" reports
            // "E07".
            Log.e(TAG, "The device has responded with the error code: "+buffer.substring(index+1, index+4));
            throw new DeviceException("The device has responded with the error code: "+buffer.substring(index+1, index+4));
         }
      }
      return processesOk ? indexFile : null;
   }
   
   
   /**
    * Writes each character as its decimal code in angle brackets, so "\r\n" is logged as
    * "<13><10>" and control characters become visible.
    */
   private void logAscii(String data){
      String log = "";
      for(int i=0; i < data.length(); i++){
         int ascii = data.charAt(i);
         log+="<" + ascii + ">"; 
      }
      Log.v(TAG, "ASCII: " + log);
   }
}
