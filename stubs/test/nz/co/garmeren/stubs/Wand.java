/*
 * Stand-in for an EID wand (Allflex Stick Reader V3, Gallagher HR3): sent "G", it answers every
 * EID it holds (the data file's "eids") as an "LA" line, the list ended by three CR LF pairs.
 * Not part of the product.
 */
package nz.co.garmeren.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

public class Wand extends FarEnd {

    Wand(JSONObject device) {
        super(device);
    }

    @Override
    protected String answer(StringBuilder received) {
        if (received.charAt(received.length() - 1) != 'G') {
            return null;
        }
        StringBuilder lines = new StringBuilder();
        JSONArray eids = device.optJSONArray("eids");
        for (int i = 0; eids != null && i < eids.length(); i++) {
            lines.append("LA").append(eids.optString(i)).append("\r\n");
        }
        return lines.append("\r\n\r\n").toString();
    }
}
