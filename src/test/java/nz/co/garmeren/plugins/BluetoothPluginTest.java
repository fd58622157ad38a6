/*
 * Runs each Bluetooth action through a CordovaHost opened on a devices JSON: either
 * stubs/devices.json, loaded on the first call, or a list a test passes to host(). Each call
 * returns its results as strings made of a status word and a payload, such as 'OK ' followed by
 * JSON or text. files() turns a get-filenames reply into sorted name|number|date|count|flag
 * strings, so listings compare without regard to order; get-file replies are compared whole. The
 * host is closed after every test.
 */
package nz.co.garmeren.plugins;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nz.co.garmeren.stubs.CordovaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth jobs as the app calls them, against the stand-in devices of stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    /**
     * The well-known Serial Port Profile UUID, passed to every get-filenames and get-file call.
     */
    private static final String SPP = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * The header line of the Gallagher wands and the W810; a get-file reply carries it twice, once
     * as headings and once as short names.
     */
    private static final String GALLAGHER_HEADERS = "EID_HEADER,VID,Weight,Draft Flag,scan,Condition,sex,rank,breed,dob\n";
    private CordovaHost host;

    private CordovaHost host(String devices) throws Exception {
        host = new CordovaHost().open(new JSONObject(devices));
        return host;
    }

    /**
     * Args go as a JSON array string, so get-file takes address, UUID, device class, file number,
     * entry count and file name, in that order.
     */
    private List<String> call(String action, String... args) throws Exception {
        // A test that opened its own host keeps it; otherwise the shared device list is read here.
        if (host == null) {
            host(new String(Files.readAllBytes(Paths.get("stubs/devices.json")), "UTF-8"));
        }
        return host.call("BluetoothPlugin", action, new JSONArray(Arrays.asList(args)).toString());
    }

    /** A get-filenames result as "name|number|date|count|usesFileNumbers", in name order. */
    private Set<String> files(List<String> results) throws Exception {
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("OK "));
        Set<String> files = new TreeSet<>();
        // substring(3) drops the 'OK ' prefix and leaves the JSON array.
        JSONArray list = new JSONArray(results.get(0).substring(3));
        for (int i = 0; i < list.length(); i++) {
            JSONObject file = list.getJSONObject(i);
            // optString lets a file without a date compare as an empty date instead of failing.
            files.add(file.getString("name") + "|" + file.getString("number") + "|" + file.optString("date") + "|"
                    + file.getInt("count") + "|" + file.getBoolean("deviceUsesFileNumbers"));
        }
        return files;
    }

    private static Set<String> set(String... entries) {
        return new TreeSet<>(Arrays.asList(entries));
    }

    @After
    public void close() throws InterruptedException {
        host.close();
    }

    @Test
    public void discoverListsTheSupportedDevicesInRange() throws Exception {
        List<String> results = call("discover-devices");
        JSONArray found = new JSONArray(results.get(0).substring(3));
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < found.length(); i++) {
            JSONObject device = found.getJSONObject(i);
            // Each found device reports its name as its class and Bluetooth as its access method.
            assertEquals(device.getString("name"), device.getString("deviceClass"));
            assertEquals("Bluetooth", device.getString("accessMethod"));
            names.add(device.getString("name") + "@" + device.getString("address"));
        }
        // All eight entries of the shared device list are expected, each written as name@address.
        assertEquals(set("XR3000@00:11:22:33:44:01", "XRS123@00:11:22:33:44:02", "XRS2 456@00:11:22:33:44:03",
                "Stick Reader V3@00:11:22:33:44:04", "GGL HR3@00:11:22:33:44:05", "GGL HR5@00:11:22:33:44:06",
                "GGL HR4@00:11:22:33:44:08", "W810 Weigh Scale & Data@00:11:22:33:44:07"), names);
    }

    @Test
    public void xr3000ListsItsFiles() throws Exception {
        assertEquals(set("Heifers|2|05/03/2024|2|true", "Steers|5|12/04/2024|1|true"),
                files(call("get-filenames", "00:11:22:33:44:01", SPP, "XR3000")));
    }

    @Test
    public void xr3000FetchesAFileWithItsHeadersAndRows() throws Exception {
        // The XR3000 heading line keeps each heading's two-letter code with the EID renamed, and
        // the short-name line drops the codes; rows follow in record order.
        assertEquals(singletonList("OK FileNo: 2\nRecId,RF EID_HEADER,WT Weight,VI VID\nRecId,EID_HEADER,Weight,VID\n"
                        + "1,982 000000000001,412.5,101\n2,982 000000000002,398.0,102\n"),
                call("get-file", "00:11:22:33:44:01", SPP, "XR3000", "2", "2", "Heifers"));
    }

    @Test
    public void xrsListsItsSessions() throws Exception {
        // XRS sessions are named by their date and report false for using file numbers.
        assertEquals(set("05/03/2024|3|05/03/2024|2|false", "12/04/2024|5|12/04/2024|1|false"),
                files(call("get-filenames", "00:11:22:33:44:02", SPP, "XRS123")));
    }

    @Test
    public void xrsFetchesASessionFromItsNumberAndCount() throws Exception {
        // The session listed with number 5 and count 1 comes back as FileNo 3; XRS headings carry
        // no code, so the heading line is repeated unchanged.
        assertEquals(singletonList("OK FileNo: 3\nEID_HEADER,vid,Date,Time\nEID_HEADER,vid,Date,Time\n982 000000000010,110,12/04/2024,10:00\n"),
                call("get-file", "00:11:22:33:44:02", SPP, "XRS123", "5", "1", "12/04/2024"));
    }

    @Test
    public void xrs2ListsItsFiles() throws Exception {
        assertEquals(set("Mob A|1|01/05/2024|2|true", "Mob B|3|02/05/2024|1|true"),
                files(call("get-filenames", "00:11:22:33:44:03", SPP, "XRS2 456")));
    }

    @Test
    public void xrs2FetchesAFileWithLabelValuesInPlaceOfTheirNumbers() throws Exception {
        // The breed column holds label values where the device stores label numbers.
        assertEquals(singletonList("OK FileNo: 1\nRecId,RF EID_HEADER,WT Weight,BR Breed\nRecId,EID_HEADER,Weight,Breed\n"
                        + "1,982 000000000001,410.0,Hereford\n2,982 000000000002,395.5,Angus\n"),
                call("get-file", "00:11:22:33:44:03", SPP, "XRS2 456", "1", "2", "Mob A"));
    }

    @Test
    public void srs2FetchesAFileWithoutLabels() throws Exception {
        // Same address but class SRS2, so the breed stays as the stored number 1.
        assertEquals(singletonList("OK FileNo: 3\nRecId,RF EID_HEADER,WT Weight,BR Breed\nRecId,EID_HEADER,Weight,Breed\n1,982 000000000003,450.0,1\n"),
                call("get-file", "00:11:22:33:44:03", SPP, "SRS2 456", "3", "1", "Mob B"));
    }

    @Test
    public void stickReaderReturnsEveryEidInOrder() throws Exception {
        // Stick readers and the HR3 give FileNo 0 and a table of EIDs alone, one per line in read
        // order.
        assertEquals(singletonList("OK FileNo: 0\nEID_HEADER\nEID_HEADER\n982 000000000001\n982 000000000002\n"),
                call("get-file", "00:11:22:33:44:04", SPP, "Stick Reader V3", "0", "2", "EIDs"));
    }

    @Test
    public void hr3WandReturnsEveryEidInOrder() throws Exception {
        assertEquals(singletonList("OK FileNo: 0\nEID_HEADER\nEID_HEADER\n982 000000000003\n982 000000000004\n"),
                call("get-file", "00:11:22:33:44:05", SPP, "GGL HR3", "0", "2", "EIDs"));
    }

    @Test
    public void aReadThatTimedOutLeavesNoResendForTheNextCall() throws Exception {
        // On this device get-filenames fails with an incomplete read; the get-file that follows
        // must still succeed, so nothing of the failed read carries into the next call.
        assertEquals(singletonList("JSON_EXCEPTION Incomplete Read"), call("get-filenames", "00:11:22:33:44:05", SPP, "GGL HR3"));
        assertEquals(singletonList("OK FileNo: 0\nEID_HEADER\nEID_HEADER\n982 000000000003\n982 000000000004\n"),
                call("get-file", "00:11:22:33:44:05", SPP, "GGL HR3", "0", "2", "EIDs"));
    }

    @Test
    public void hr5ListsItsSessions() throws Exception {
        // HR5 file numbers are session ids such as S1, and dates are written day-month-year with
        // dashes.
        assertEquals(set("Autumn weigh|S2|12-04-2024|1|true", "Spring weigh|S1|05-03-2024|2|true"),
                files(call("get-filenames", "00:11:22:33:44:06", SPP, "GGL HR5")));
    }

    @Test
    public void hr5FetchesASession() throws Exception {
        // Fields a record lacks, here scan and rank, are written as empty cells.
        assertEquals(singletonList("OK FileNo: S1\n" + GALLAGHER_HEADERS + GALLAGHER_HEADERS
                        + "982 000000000001,101,412.5,A,,3,F,,Angus,2022-08-01\n982 000000000002,102,398.0,B,,4,M,,Hereford,2022-08-03\n"),
                call("get-file", "00:11:22:33:44:06", SPP, "GGL HR5", "S1", "2", "Spring weigh"));
    }

    @Test
    public void aSessionWithoutAnimalsFetchesAsHeadersAlone() throws Exception {
        // A single-session HR5 with no animals: get-file asks for count 0 and gets the two header
        // lines and no rows.
        host("{\"bluetooth\": [{\"name\": \"GGL HR5\", \"address\": \"00:11:22:33:44:06\", \"sessions\": [{\"id\": \"W\", \"name\": \"Weights\", \"date\": \"2024-03-05T09:30:00\"}]}]}");
        assertEquals(singletonList("OK FileNo: W\n" + GALLAGHER_HEADERS + GALLAGHER_HEADERS),
                call("get-file", "00:11:22:33:44:06", SPP, "GGL HR5", "W", "0", "Weights"));
    }

    @Test
    public void hr4ListsItsSessions() throws Exception {
        assertEquals(set("Drafting|7|01-06-2024|2|true", "Weaning|8|01-07-2024|1|true"),
                files(call("get-filenames", "00:11:22:33:44:08", SPP, "GGL HR4")));
    }

    @Test
    public void hr4FetchesASession() throws Exception {
        assertEquals(singletonList("OK FileNo: 8\n" + GALLAGHER_HEADERS + GALLAGHER_HEADERS + "982 000000000022,122,180.0,B,,3,M,,Hereford,2024-01-20\n"),
                call("get-file", "00:11:22:33:44:08", SPP, "GGL HR4", "8", "1", "Weaning"));
    }

    @Test
    public void w810ListsItsSessions() throws Exception {
        assertEquals(set("Weaners|1|05-03-2024|2|true", "Yearlings|2|20-05-2024|1|true"),
                files(call("get-filenames", "00:11:22:33:44:07", SPP, "W810 Weigh Scale & Data")));
    }

    @Test
    public void w810FetchesASession() throws Exception {
        // The W810 leaves scan, sex, rank, breed and dob empty for these records.
        assertEquals(singletonList("OK FileNo: 1\n" + GALLAGHER_HEADERS + GALLAGHER_HEADERS
                        + "982 000000000001,101,210.5,A,,3,,,,\n982 000000000002,102,195.0,B,,2,,,,\n"),
                call("get-file", "00:11:22:33:44:07", SPP, "W810 Weigh Scale & Data", "1", "2", "Weaners"));
    }

    @Test
    public void emptyDevicesListNoFilesAndLabelNumbersOutsideTheListStay() throws Exception {
        // The XR3000 and XRS entries have no files, and the XRS2 entry has a Tag label with no
        // values and a Breed label with one value.
        host("{\"bluetooth\": [{\"name\": \"XR3000\", \"address\": \"00:11:22:33:44:11\"}, {\"name\": \"XRS\", \"address\": \"00:11:22:33:44:12\"},"
                + " {\"name\": \"XRS2 9\", \"address\": \"00:11:22:33:44:13\", \"labels\": [{\"name\": \"Tag\", \"values\": []}, {\"name\": \"Breed\", \"values\": [\"Angus\"]}],"
                + " \"files\": [{\"number\": 1, \"name\": \"M\", \"date\": \"d\", \"headings\": [\"RF RFID\", \"BR Breed\"],"
                + " \"rows\": [[\"1\", \"5\"], [\"2\", \"0\"], [\"3\", \"1\"]]}]}]}");
        assertEquals(singletonList("OK []"), call("get-filenames", "00:11:22:33:44:11", SPP, "XR3000"));
        assertEquals(singletonList("OK []"), call("get-filenames", "00:11:22:33:44:12", SPP, "XRS"));
        // Breed numbers 5 and 0 fall outside the one-value list and stay as numbers, while 1
        // becomes Angus.
        assertEquals(singletonList("OK FileNo: 1\nRecId,RF EID_HEADER,BR Breed\nRecId,EID_HEADER,Breed\n1,1,5\n2,2,0\n3,3,Angus\n"),
                call("get-file", "00:11:22:33:44:13", SPP, "XRS2 9", "1", "3", "M"));
    }

    @Test
    public void unsupportedDeviceClassesAreRefused() throws Exception {
        // A phone name that is not a supported device class is refused by both actions.
        assertEquals(singletonList("ERROR Device not supported"), call("get-filenames", "00:11:22:33:44:99", SPP, "Pixel 7"));
        assertEquals(singletonList("ERROR Device not supported"), call("get-file", "00:11:22:33:44:99", SPP, "Pixel 7", "1", "1", "x"));
    }

    @Test
    public void aDeviceOutOfRangeFailsTheCall() throws Exception {
        // No device at this address is in range, so the call fails with a JSON_EXCEPTION whose
        // detail is not checked.
        List<String> results = call("get-filenames", "00:11:22:33:44:55", SPP, "XR3000");
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("JSON_EXCEPTION"));
    }

    @Test
    public void bluetoothOffFailsTheCall() throws Exception {
        host("{}");
        // With the default adapter turned off, discovery is refused with an error asking for
        // Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(singletonList("ERROR Bluetooth needs to be enabled."), call("discover-devices"));
    }
}
