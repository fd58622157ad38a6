/*
 * Scans a device buffer with one regex whose alternatives each capture a different kind of
 * response: a bare "^" acknowledgement, a listed error code in parentheses, a bracketed payload
 * followed by a backtick and a four-character CRC, or a plain bracketed line at the end of the
 * buffer. A payload with a CRC is kept only when those four characters match Utils.CRC16AsString
 * of "[" plus the payload, ignoring case. Matches are examined in order and the first accepted one
 * is returned. An error code throws DeviceException as soon as it is reached, and a buffer with no
 * accepted match returns null.
 */
package nz.co.garmeren.mobile.bluetooth.validators;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.garmeren.mobile.Utils;
import nz.co.garmeren.mobile.bluetooth.InputValidator;
import nz.co.garmeren.mobile.exceptions.DeviceException;

public class TrutestInputValidator implements InputValidator
{
   private String TAG = "TrutestInputValidator";

   /**
    * Group 1 is the ACK and group 2 a listed error code. Groups 3 and 4 are the strict
    * [payload`CRC] form, and groups 5 and 6 are the same form with the opening bracket optional.
    * Group 7 is a CRC-less bracketed line that must sit at the end of the input. At each position
    * the alternatives are tried from left to right, so the strict bracketed form wins over the
    * looser one.
    */
   final String crc_regexp = "(\\^)|\\((FF|FD|FC|FB|FA|F9|10|11|12|13|14)\\)|\\[(.*?)`(.{4})\\]|\\[?(.+?)`(.{4})\\]|\\[([a-zA-Z0-9 -\\.\\/]*)\\]$";
   final Pattern pattern = Pattern.compile(crc_regexp);

   @Override
   public String getValidInput(String buffer) throws DeviceException
   {
      return extractValidInputFromBuffer(buffer);
   }

   /**
    * Each match fills only the groups of the one alternative that matched, so at most one branch
    * below applies to it.
    */
   protected String extractValidInputFromBuffer(String buffer) throws DeviceException
   {
      // The local tag shadows the field and adds the method name to log lines.
      final String TAG = this.TAG + ".extractValidInputFromBuffer";

      // The buffer may contain several possible responses, some of which may
      // have
      // a CRC and some which are just plaintext - or no responses at all

      // Check for a response in the buffer
      List<String> responses = new ArrayList<String>();

      final Matcher matcher = pattern.matcher(buffer);

      while (matcher.find())
      {
         final String currentResponseGroup1 = matcher.group(1);
         final String currentResponseGroup2 = matcher.group(2);
         final String currentResponseGroup3 = matcher.group(3);
         final String currentResponseGroup4 = matcher.group(4);
         final String currentResponseGroup5 = matcher.group(5);
         final String currentResponseGroup6 = matcher.group(6);
         final String currentResponseGroup7 = matcher.group(7);

         // Group 7 is accepted without any CRC check, because that form carries none.
         if (currentResponseGroup1 == null && currentResponseGroup2 == null && currentResponseGroup3 == null && currentResponseGroup4 == null && currentResponseGroup7 != null)
         {
            // There are buffers with oneliners
            responses.add(currentResponseGroup7);
         }
         else if (currentResponseGroup3 != null && currentResponseGroup4 != null && !currentResponseGroup4.isEmpty())
         {
            // The CRC covers the opening bracket as well, so for "[ABC`WXYZ]" the four characters
            // "WXYZ" are compared with CRC16AsString("[ABC").
            final String responseWithBracketAttached = ("[" + currentResponseGroup3);

            if (currentResponseGroup4.equalsIgnoreCase(Utils.CRC16AsString(responseWithBracketAttached)))
            {
               responses.add(currentResponseGroup3);
            }
            else
            {
               Log.w(TAG, "Response '" + currentResponseGroup3 + "' has an invalid CRC value. Response will not be processed.");
            }
         }
         else if (currentResponseGroup5 != null && currentResponseGroup6 != null && !currentResponseGroup6.isEmpty())
         {
            final String response1WithBracketAttached = ("[" + currentResponseGroup5);

            if (currentResponseGroup6.equalsIgnoreCase(Utils.CRC16AsString(response1WithBracketAttached)))
            {
               // the current response contains both a response, and then
               // either
               // a second response concatenated, or a CRC16 value
               responses.add(currentResponseGroup5);
            }
            else if (!currentResponseGroup5.isEmpty())
            {
               // There are corrupted buffers, these will have an extra
               // leading character
               final String response2WithBracketAttached = ("[" + currentResponseGroup5.substring(1));

               // For a group 5 of "xABC" the retry checks the CRC of "[ABC" and stores "ABC".
               if (currentResponseGroup6.equalsIgnoreCase(Utils.CRC16AsString(response2WithBracketAttached)))
               {
                  responses.add(currentResponseGroup5.substring(1));
               }
               else
               {
                  Log.w(TAG, "Possible response '" + currentResponseGroup5 + "' (also value '" + currentResponseGroup5.substring(1) + "') have an invalid CRC value(s). Response will not be processed.");
               }
            }
         }
         else if (currentResponseGroup1 != null && !currentResponseGroup1.isEmpty())
         {
            // ACK response
            responses.add(currentResponseGroup1);
         }
         else if (currentResponseGroup2 != null && !currentResponseGroup2.isEmpty())
         {
            // Error response
            throw new DeviceException("The device has responded with the error code: " + currentResponseGroup2);
         }
      }


      // Later accepted responses are discarded; only the first is returned.
      return responses.isEmpty() ? null : responses.get(0);
   }
}
