/*
 * Stand-in for a Gallagher HR4/HR5 reader or TW/TWR scale on Bluetooth, as the device SDK speaks
 * to it: HTTP-like requests ("POST /config/datatransfer?value=on", "GET /sessions",
 * "GET /animals?sessionId=ID", "GET /sessions/ID") answered with chunked ads:-prefixed XML
 * computed from the device's "sessions" (id, name, date, animals). Not part of the product.
 */
package nz.co.garmeren.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

public class GallagherReader extends FarEnd {
    private static final String NOT_FOUND = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n";

    GallagherReader(JSONObject device) {
        super(device);
    }

    @Override
    protected String answer(StringBuilder received) {
        // Only the header block is awaited: a request counts as whole at its first blank line, and
        // any body that HTTP would let the client send after it, as a Content-Length header
        // declares, is not read with this request, unlike an HTTP server; those bytes would start
        // the next command instead.
        if (received.indexOf("\r\n\r\n") < 0) {
            return null;
        }
        String path = received.toString().trim().split(" ")[1];
        if (path.startsWith("/config/datatransfer")) {
            return "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
        }
        if (path.equals("/sessions")) {
            StringBuilder xml = new StringBuilder();
            JSONArray sessions = device.optJSONArray("sessions");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                xml.append(session(sessions.optJSONObject(i), false));
            }
            return chunked("<ads:sessions>" + xml + "</ads:sessions>");
        }
        JSONObject session = session(device, path.substring(path.indexOf(path.startsWith("/animals") ? '=' : '/', 1) + 1));
        if (session == null) {
            return NOT_FOUND;
        }
        if (path.startsWith("/sessions/")) {
            return chunked("<ads:sessions>" + session(session, true) + "</ads:sessions>");
        }
        StringBuilder animals = new StringBuilder();
        JSONArray list = session.optJSONArray("animals");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject animal = list.optJSONObject(i);
            animals.append("<ads:animal>").append(tag("animal_id", String.valueOf(i + 1))).append(tag("eid", animal.optString("eid")))
                    .append(tag("tag", animal.optString("vid"))).append(tag("sex", animal.optString("sex")))
                    .append(tag("breed", animal.optString("breed"))).append(tag("dob", animal.optString("dob"))).append("</ads:animal>");
        }
        return chunked("<ads:animals>" + animals + "</ads:animals>");
    }

    /** The session with that id in the device's "sessions", or null. */
    static JSONObject session(JSONObject device, String id) {
        JSONArray sessions = device.optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            if (sessions.optJSONObject(i).optString("id").equals(id)) {
                return sessions.optJSONObject(i);
            }
        }
        return null;
    }

    private static String session(JSONObject session, boolean withAnimals) {
        JSONArray animals = session.optJSONArray("animals");
        StringBuilder xml = new StringBuilder("<ads:session>").append(tag("session_id", session.optString("id")))
                .append(tag("name", session.optString("name"))).append(tag("startDate", session.optString("date")));
        if (animals == null) {
            return xml.append("</ads:session>").toString();
        }
        xml.append("<ads:animals count=\"").append(animals.length()).append("\">");
        for (int i = 0; withAnimals && i < animals.length(); i++) {
            JSONObject animal = animals.optJSONObject(i);
            xml.append("<ads:animal><ads:animalId>").append(tag("eid", animal.optString("eid"))).append("</ads:animalId>")
                    .append(tag("weight", animal.optString("weight"))).append(tag("conditionScore", animal.optString("condition")))
                    .append(tag("draft", animal.optString("draft"))).append("</ads:animal>");
        }
        return xml.append("</ads:animals></ads:session>").toString();
    }

    private static String tag(String name, String value) {
        return "<ads:" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</ads:" + name + ">";
    }

    private static String chunked(String xml) {
        return "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(xml.length()) + "\r\n" + xml + "\r\n0\r\n\r\n";
    }
}
