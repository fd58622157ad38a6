/*
 * LegacyReader for devices named "GGL HR3" in any letter case, pinging with "p" and returning true
 * from isExpectingEnd.
 */
package device;

public class HR3Reader extends LegacyReader
{
	// --------------------------- Local functions -------------------------------
	@Override protected boolean isBTNameCorrect(String btName) { return btName.toLowerCase().equals("ggl hr3"); }
	@Override protected String defaultSessionName() { return "HR3 Session"; }
	@Override public String getName() { return "HR3"; }
	@Override protected String getSendPingCommand() { return "p"; }
	@Override protected boolean isExpectingEnd() { return true; }
}
