/*
 * Stand-in for a Gallagher W810 weigh scale on Bluetooth, as the device SDK speaks to it: "{PC}"
 * answered "[OK]", "{DGSA}" with an SD row per session, "{SGXI,id}" with the session's SI row and
 * "{SGWA,id}" with a WD row per animal, lists ended by "[END]", all computed from the device's
 * "sessions" (id, name, date, animals). Not part of the product.
 */
package nz.co.garmeren.stubs;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class W810Scale extends FarEnd {

    W810Scale(JSONObject device) {
        super(device);
    }

    @Override
    protected String answer(StringBuilder received) throws Exception {
        if (received.charAt(received.length() - 1) != '}') {
            return null;
        }
        String[] command = received.substring(received.indexOf("{") + 1, received.length() - 1).split(",");
        StringBuilder rows = new StringBuilder();
        if (command[0].equals("PC")) {
            return "[OK]";
        } else if (command[0].equals("DGSA")) {
            JSONArray sessions = device.optJSONArray("sessions");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                String count = String.valueOf(session.getJSONArray("animals").length());
                rows.append("[SD,").append(session.getString("id")).append(',').append(date(session, "dd/MM/yyyy,HH:mm"))
                        .append(',').append(session.getString("name")).append(',').append(count).append(',').append(count).append(']');
            }
            return rows + "[END]";
        }
        JSONObject session = command.length > 1 ? GallagherReader.session(device, command[1]) : null;
        if (!command[0].matches("SGXI|SGWA")) {
            return "[BAD CMD]";
        } else if (session == null) {
            return "[BAD IDX]";
        } else if (command[0].equals("SGXI")) {
            return "[SI," + command[1] + "," + session.getString("name") + ",," + session.getJSONArray("animals").length() + ",N]";
        }
        JSONArray animals = session.getJSONArray("animals");
        for (int i = 0; i < animals.length(); i++) {
            JSONObject animal = animals.getJSONObject(i);
            rows.append("[WD,").append(i + 1).append(',').append(i + 1).append(',').append(animal.optString("eid")).append(',')
                    .append(animal.optString("vid")).append(',').append(animal.optString("weight")).append(",,,")
                    .append(date(session, "dd/MM/yyyy")).append(',').append(animal.optString("condition")).append(',')
                    .append(animal.optString("draft")).append(']');
        }
        return rows + "[END]";
    }

    private static String date(JSONObject session, String format) throws Exception {
        return new SimpleDateFormat(format).format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(session.getString("date")));
    }
}
