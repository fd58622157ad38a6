/*
 * Stand-in for a Tru-Test scale or reader on Bluetooth (XR3000, ID3000, EziWeigh, XRS, XRS2,
 * SRS2): answers "{CODE args`CRC}" commands, checking the CRC ("(FF)" when it is wrong), with "^"
 * or a CRC-framed "[body`CRC]" computed from the device's data: "files" (number, name, date,
 * headings, rows) for the file commands, "labels" (name, values) for SOCU, and "sessions" (name,
 * rows) laid out as records followed by their session marker for the XRS's DS and DL. Not part
 * of the product.
 */
package nz.co.garmeren.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.garmeren.mobile.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TruTestScale extends FarEnd {
    private static final Pattern COMMAND = Pattern.compile(
            "\\{(ZA1|ZA|SEBX|ZE1|ZC0|FQ0|FPNA|FPNR|FPED|FPDA|FLN|FL|FF|FI|FH|FD|FN100|FN|FGDD|FGLD|SOCU|DS|DL)?(.*?)(?:`(.{4}))?\\}");
    private final JSONArray files;
    private final List<Object> records = new ArrayList<>();
    private int current;
    private JSONObject file;
    private int heading;
    private int row;
    private List<Integer> fields;

    TruTestScale(JSONObject device) {
        super(device);
        files = device.has("files") ? device.optJSONArray("files") : new JSONArray();
        JSONArray sessions = device.optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONArray rows = sessions.optJSONObject(i).optJSONArray("rows");
            for (int r = 0; r < rows.length(); r++) {
                records.add(rows.optJSONArray(r));
            }
            records.add(sessions.optJSONObject(i).optString("name"));
        }
    }

    @Override
    protected String answer(StringBuilder received) throws Exception {
        if (received.charAt(received.length() - 1) != '}') {
            return null;
        }
        Matcher command = COMMAND.matcher(received);
        if (!command.find()) {
            return "(FB)";
        }
        if (command.group(3) != null && !command.group(3).equals(Utils.CRC16AsString(received.substring(command.start(), command.start(3) - 1)))) {
            return "(FF)";
        }
        String code = command.group(1) == null ? "" : command.group(1);
        String argument = command.group(2);
        switch (code) {
            case "FF":
                current = Integer.parseInt(argument);
                file = file(current);
                heading = 0;
                fields = null;
                return "^";
            case "FL":
                JSONObject next = null;
                for (int i = 0; i < files.length(); i++) {
                    int number = files.getJSONObject(i).getInt("number");
                    if (number > current && (next == null || number < next.getInt("number"))) {
                        next = files.getJSONObject(i);
                    }
                }
                if (next == null) {
                    return data("");
                }
                current = next.getInt("number");
                return data(String.valueOf(current));
            case "FLN":
                return data(String.valueOf(files.length()));
            case "FPNA":
                return data(file(Integer.parseInt(argument)).getString("name"));
            case "FPNR":
                return data(String.valueOf(file(Integer.parseInt(argument)).getJSONArray("rows").length()));
            case "FPDA":
            case "FPED":
                return data(file(Integer.parseInt(argument)).getString("date"));
            case "FH":
                JSONArray headings = file.getJSONArray("headings");
                return data(heading < headings.length() ? headings.getString(heading++) : "");
            case "FI":
                fields = new ArrayList<>();
                for (String field : argument.split(",")) {
                    for (int i = 0; i < file.getJSONArray("headings").length(); i++) {
                        if (file.getJSONArray("headings").getString(i).startsWith(field)) {
                            fields.add(i);
                        }
                    }
                }
                return "^";
            case "FD":
                row = 0;
                return "^";
            case "FN":
            case "FN100":
                StringBuilder rows = new StringBuilder();
                int end = Math.min(file.getJSONArray("rows").length(), row + (code.equals("FN") ? 1 : 100));
                for (; row < end; row++) {
                    JSONArray cells = file.getJSONArray("rows").getJSONArray(row);
                    rows.append(rows.length() > 0 ? ";" : "").append(row + 1);
                    for (int i = 0; i < cells.length(); i++) {
                        if (fields == null || fields.contains(i)) {
                            rows.append(',').append(cells.getString(i));
                        }
                    }
                }
                return data(rows.toString());
            case "SOCU":
                JSONArray labels = device.getJSONArray("labels");
                String[] index = argument.split(",");
                int label = Integer.parseInt(index[0]);
                if (label >= labels.length()) {
                    return data("");
                }
                JSONArray values = labels.getJSONObject(label).getJSONArray("values");
                return data(index.length == 1 ? labels.getJSONObject(label).getString("name") + "," + (values.length() + 1)
                        : values.getString(Integer.parseInt(index[1]) - 1));
            case "DS":
                for (int i = Integer.parseInt(argument); i < records.size(); i++) {
                    if (records.get(i) instanceof String) {
                        return data(i + "," + records.get(i));
                    }
                }
                return data("");
            case "DL":
                String[] range = argument.split(",");
                int first = Integer.parseInt(range[0]);
                StringBuilder list = new StringBuilder(range[0]);
                for (int i = first; i < first + (range.length > 1 ? Integer.parseInt(range[1]) : 1); i++) {
                    JSONArray record = (JSONArray) records.get(i);
                    for (int field = 0; field < record.length(); field++) {
                        list.append(field > 0 ? "," : i > first ? ";" : ",").append(record.getString(field));
                    }
                }
                return data(list.toString());
            case "":
                return "(FD)";
            default:
                return "^";
        }
    }

    private JSONObject file(int number) throws Exception {
        for (int i = 0; i < files.length(); i++) {
            if (files.getJSONObject(i).getInt("number") == number) {
                return files.getJSONObject(i);
            }
        }
        return null;
    }

    private static String data(String body) {
        return "[" + body + "`" + Utils.CRC16AsString("[" + body) + "]";
    }
}
