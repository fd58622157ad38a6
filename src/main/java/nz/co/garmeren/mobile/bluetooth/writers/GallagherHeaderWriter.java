package nz.co.garmeren.mobile.bluetooth.writers;

/**
 * The Gallagher SDK names its EID heading "EID"; otherwise written as the XRS headings are.
 */
public class GallagherHeaderWriter extends XRSTruTestHeaderWriter {
    public GallagherHeaderWriter() {
        super("EID");
    }
}
