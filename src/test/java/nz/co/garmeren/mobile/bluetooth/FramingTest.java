/*
 * Checks the CRC-16 helper, how DeviceCommand frames requests, and how the Tru-Test and Gallagher
 * validators accept, hold back or reject replies. It also checks how an XRS2 dump maps label
 * numbers to values, and how a file is written out as text.
 */
package nz.co.garmeren.mobile.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import nz.co.garmeren.mobile.Utils;
import nz.co.garmeren.mobile.bluetooth.activities.HR3.HR3GetFile;
import nz.co.garmeren.mobile.bluetooth.activities.XRS2.XRS2GetFile;
import nz.co.garmeren.mobile.bluetooth.validators.GallagherInputValidator;
import nz.co.garmeren.mobile.bluetooth.validators.TrutestInputValidator;
import nz.co.garmeren.mobile.bluetooth.writers.GallagherHeaderWriter;
import nz.co.garmeren.mobile.exceptions.DeviceException;
import nz.co.garmeren.popup.PopupController;
import nz.co.garmeren.stubs.CordovaHost;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CRC framing of commands and replies, and the rules that validate and write them. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    @Test
    public void crcIsCrc16ArcAsFourHexDigits() {
        assertEquals("FB41", Utils.CRC16AsString("["));
        // 123456789 is the standard check string for CRC-16/ARC, and an empty string leaves the
        // register at its initial 0.
        assertEquals("BB3D", Utils.CRC16AsString("123456789"));
        assertEquals("0000", Utils.CRC16AsString(""));
    }

    @Test
    public void commandsAreFramedWithOrWithoutCrc() {
        assertEquals("{FF3`448B}", DeviceCommand.SET_CURRENT_FILE_TO.createDeviceRequestCommand("3"));
        assertEquals("{FL`8C43}", DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER.createDeviceRequestCommand());
        assertEquals("{FIRF,WT`883D}", DeviceCommand.SET_FIELDS_REQUIRED.createDeviceRequestCommand("RF,WT", true));
        // With the flag false, the bare command comes back with no braces and no CRC; the last two
        // lines show commands that keep their braces but carry no CRC.
        assertEquals("FF3", DeviceCommand.SET_CURRENT_FILE_TO.createDeviceRequestCommand("3", false));
        assertEquals("G", DeviceCommand.GET_FILE_FROM_HR3.createDeviceRequestCommand(null, false));
        assertEquals("{ZA1}", DeviceCommand.TURN_ON_ACKNOWLEDGE.createDeviceRequestCommand(null, true));
        assertEquals("{SEBX38400}", DeviceCommand.SET_BAUD_RATE.createDeviceRequestCommand("38400", true));
    }

    @Test
    public void truTestRepliesAreTakenOnlyWhenWholeWithAGoodCrc() throws Exception {
        TrutestInputValidator validator = new TrutestInputValidator();
        assertEquals("^", validator.getValidInput("^"));
        // The CRC covers the opening bracket and the payload. From FB41 after '[', xoring in '5'
        // (0x35) gives 0xFB74, and eight shift rounds give 0x27FB.
        assertEquals("5", validator.getValidInput("[5`27FB]"));
        assertEquals("", validator.getValidInput("[`FB41]"));
        // Null means there is no usable reply yet: the frame has no closing bracket, or its CRC
        // does not match.
        assertNull(validator.getValidInput("[5`27F"));
        assertNull(validator.getValidInput("[5`0000]"));
    }

    @Test(expected = DeviceException.class)
    public void aTruTestErrorCodeRaisesDeviceException() throws Exception {
        new TrutestInputValidator().getValidInput("(FF)");
    }

    @Test
    public void wandRepliesCountOnlyOnceEnded() throws Exception {
        GallagherInputValidator validator = new GallagherInputValidator();
        assertNull(validator.getValidInput("LA982 1\r\n"));
        // An error marker that has not yet ended with CRLF is held back instead of raised.
        assertNull(validator.getValidInput("LA982 1\r\n*E1"));
        // A reply counts only after the blank line ends it; each LA line gives its number,
        // followed by a trailing comma.
        assertEquals("982 1,982 2,", validator.getValidInput("LA982 1\r\nLA982 2\r\n\r\n\r\n"));
    }

    @Test(expected = DeviceException.class)
    public void aWandErrorRaisesDeviceException() throws Exception {
        new GallagherInputValidator().getValidInput("*E12\r\n");
    }

    @Test
    public void anXrs2DumpIsSplitIntoRecordsEachWithItsLabelValues() throws Exception {
        new CordovaHost().open(new JSONObject());
        PopupController.show("Retrieving file: M", "Connecting...");
        XRS2GetFile file = new XRS2GetFile("1", true);
        // Labels come first (Breed and its values, closed by an empty reply), then the headings;
        // each block is opened by a '^'.
        for (String reply : new String[] {"^", "Breed,3", "Angus", "Hereford", "", "^", "RF RFID", "BR Breed", ""}) {
            file.getNextCommandForResponse(reply);
        }
        String rows = "1,982 1,2;2,982 2,1";
        // The CRC here is taken over '[' plus the rows, which is what the validator checks.
        file.setFileData("[][" + rows + "`" + Utils.CRC16AsString("[" + rows) + "]");
        // Rows split on ';', and breed numbers map to label values counted from 1: 2 becomes
        // Hereford and 1 becomes Angus.
        assertEquals(Arrays.asList(Arrays.asList("1", "982 1", "Hereford"), Arrays.asList("2", "982 2", "Angus")), file.getFile());
        PopupController.dismiss();
    }

    @Test
    public void aFileIsWrittenAsHeadersThenRowsWithNullCellsEmpty() {
        HR3GetFile file = new HR3GetFile();
        file.getFile().add(new ArrayList<>(Arrays.asList("982 1", null, "7")));
        assertEquals("FileNo: 0\nEID_HEADER\nEID_HEADER\n982 1,,7\n", Utils.getFileAsJSON(file, new GallagherHeaderWriter()));
    }
}
