package nz.co.garmeren.mobile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.activities.GetFile;
import nz.co.garmeren.mobile.bluetooth.activities.GetFileNames;
import nz.co.garmeren.mobile.bluetooth.writers.HeaderWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers for the device transfers. Nothing here touches Android classes, because
 * DeviceCommand computes its CRCs while the enum loads.
 */
public class Utils {

	public static long getTimeNow() {
		return System.currentTimeMillis();
	}

	/**
	 * CRC-16/ARC (reflected polynomial 0xA001, initial value 0, no final xor) over the string's
	 * bytes, as four upper-case hex digits. For example "[" gives "FB41".
	 */
	public static String CRC16AsString(String text) {
		int crc = 0;
		for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
			crc ^= (b & 0xFF);
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return String.format("%04X", crc);
	}

	/**
	 * One object per key of getFileNumbers(). The number and the count are what the app sends back
	 * as get-file args[3] and args[4].
	 */
	public static JSONArray getFilesAsJSON(GetFileNames fileNames, SupportedDevices device) throws JSONException {
		JSONArray files = new JSONArray();
		for (Map.Entry<String, String> fileNumber : fileNames.getFileNumbers().entrySet()) {
			String key = fileNumber.getKey();
			JSONObject file = new JSONObject();
			file.put("name", fileNames.getFileNames().get(key));
			file.put("number", fileNumber.getValue());
			file.put("date", fileNames.getFileDates().get(key));
			file.put("count", fileNames.getFileEntryCounts().get(key));
			file.put("deviceUsesFileNumbers", device.isDeviceUsesFileNumbers());
			files.put(file);
		}
		return files;
	}

	/**
	 * The headers, then one line per row with its cells joined by ','. A null cell is written
	 * empty.
	 */
	public static String getFileAsJSON(GetFile file, HeaderWriter headerWriter) {
		StringBuilder text = new StringBuilder(headerWriter.writeHeaders(file));
		for (ArrayList<String> row : file.getFile()) {
			for (int i = 0; i < row.size(); i++) {
				if (i > 0) {
					text.append(',');
				}
				if (row.get(i) != null) {
					text.append(row.get(i));
				}
			}
			text.append('\n');
		}
		return text.toString();
	}
}
