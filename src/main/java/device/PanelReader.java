/*
 * Reader named "ggl_panel" in any letter case; it sends no end marker, so 1 s of silence ends a
 * session and connection pings occur between sessions.
 */
package device;

public class PanelReader extends LegacyReader {

    @Override
    protected boolean isBTNameCorrect(String name) {
        return name.toLowerCase().equals("ggl_panel");
    }

    @Override
    protected String defaultSessionName() {
        return "Panel Session";
    }

    @Override
    protected boolean isExpectingEnd() {
        return false;
    }

    @Override
    public String getName() {
        return "Panel Reader";
    }

    @Override
    protected String getSendPingCommand() {
        return "i";
    }
}
