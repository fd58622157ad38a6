/*
 * Stand-in for a Bluetooth farm device at the far end of a socket: it reads the app's commands
 * and writes its answers, computed from that device's entry in the devices data file. Which
 * protocol it speaks follows from the device's name, as the app's device classes do. Not part of
 * the product.
 */
package nz.co.garmeren.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import nz.co.garmeren.mobile.bluetooth.SupportedDevices;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FarEnd extends Thread {
    protected final JSONObject device;
    private final StringBuilder received = new StringBuilder();
    private InputStream commands;
    private OutputStream replies;
    private volatile boolean hungUp;

    protected FarEnd(JSONObject device) {
        this.device = device;
        setDaemon(true);
    }

    /** Starts the device at that address on the socket's streams, or refuses as no device there. */
    static FarEnd attach(String address, InputStream commands, OutputStream replies) throws IOException {
        JSONArray inRange = CordovaHost.devices.optJSONArray("bluetooth");
        for (int i = 0; inRange != null && i < inRange.length(); i++) {
            JSONObject device = inRange.optJSONObject(i);
            SupportedDevices family = SupportedDevices.getSupportedDevice(device.optString("name"));
            if (address.equalsIgnoreCase(device.optString("address")) && family != null) {
                FarEnd end;
                switch (family) {
                    case ALLFLEX_WAND:
                    case GALLAGHER_WAND_HR3:
                        end = new Wand(device);
                        break;
                    case GALLAGHER_WS810:
                        end = new W810Scale(device);
                        break;
                    case GALLAGHER_WAND_HR4:
                    case GALLAGHER_WAND_HR5:
                    case GALLAGHER_TW_1:
                    case GALLAGHER_TW_3:
                    case GALLAGHER_TWR_1:
                    case GALLAGHER_TWR_5:
                        end = new GallagherReader(device);
                        break;
                    default:
                        end = new TruTestScale(device);
                }
                end.commands = commands;
                end.replies = replies;
                end.start();
                return end;
            }
        }
        throw new IOException("read failed, socket might closed or timeout: no device at " + address);
    }

    void hangUp() {
        hungUp = true;
        try {
            replies.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    public void run() {
        try {
            while (!hungUp) {
                int read;
                try {
                    read = commands.read();
                } catch (IOException writerGone) {
                    // The app's writing thread ended between commands ("Write end dead"); a later
                    // command comes from another thread.
                    Thread.sleep(20);
                    continue;
                }
                if (read < 0) {
                    break;
                }
                received.append((char) read);
                String reply = answer(received);
                if (reply != null) {
                    received.setLength(0);
                    replies.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    replies.flush();
                }
            }
        } catch (Exception e) {
            if (!hungUp) {
                System.out.println("  stand-in " + device.optString("name") + " stopped: " + e);
            }
        }
    }

    /** The answer once the received text holds a whole command, else null to read on. */
    protected abstract String answer(StringBuilder received) throws Exception;
}
