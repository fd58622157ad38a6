/*
 * Catalogues the Bluetooth devices the app recognises. Each constant is keyed by a regular
 * expression matched against a device name and carries its protocol settings: CRC use, progress
 * indication, an input validator, a header writer, file-number use and whether all data is parsed.
 * isSupported and getSupportedDevice scan values() in declaration order and stop at the first
 * pattern that matches the whole name, so the order of the constants decides overlaps. Each
 * constant holds one validator and one header writer instance, shared by every caller that uses
 * that constant.
 */
package nz.co.garmeren.mobile.bluetooth;

import nz.co.garmeren.mobile.bluetooth.validators.GallagherInputValidator;
import nz.co.garmeren.mobile.bluetooth.validators.TrutestInputValidator;
import nz.co.garmeren.mobile.bluetooth.writers.GallagherHeaderWriter;
import nz.co.garmeren.mobile.bluetooth.writers.HeaderWriter;
import nz.co.garmeren.mobile.bluetooth.writers.TruTestHeaderWriter;
import nz.co.garmeren.mobile.bluetooth.writers.XRSTruTestHeaderWriter;

public enum  SupportedDevices {
    /**
     * Arguments in order are the name pattern, useCRC, supportsProgressIndication, validator,
     * headerWriter, deviceUsesFileNumbers and parseAllData.
     */
    EziWeigh("EziWeigh",true,true, new TrutestInputValidator(), new TruTestHeaderWriter(),true, false),
    XR3000("XR3000",true,true,new TrutestInputValidator(), new TruTestHeaderWriter(),true, false),
    ID3000("ID3000",true, true,new TrutestInputValidator(), new TruTestHeaderWriter(),true, false),
    /**
     * String.matches requires the pattern to cover the whole name, so "XRS" and "XRS2" land here.
     * "XRS2 104" fails here because of the space and falls through to XRS2 below.
     */
    XRS("XRS[0-9]*",true,true,new TrutestInputValidator(), new XRSTruTestHeaderWriter(),false, false),
    XRS2("XRS2 [0-9]*",true,true, new TrutestInputValidator(), new TruTestHeaderWriter(),true, true),
    SRS2("SRS2 [0-9]*",true,true, new TrutestInputValidator(), new TruTestHeaderWriter(),true, true),

    // Allflex wand
    ALLFLEX_WAND("Stick Reader V3",false,true, new GallagherInputValidator(), new TruTestHeaderWriter(),true, false),
    // Gallagher
    GALLAGHER_WAND_HR3("GGL HR3",false,true, new GallagherInputValidator(), new GallagherHeaderWriter(), true, false),
    GALLAGHER_WAND_HR4("GGL HR4",false,false, new GallagherInputValidator(), new GallagherHeaderWriter(), true, false),
    GALLAGHER_WAND_HR5("GGL HR5",false,false, new GallagherInputValidator(), new GallagherHeaderWriter(), true, false),
    GALLAGHER_TW_1("TW-1.*",false,false, new GallagherInputValidator(), new GallagherHeaderWriter(), false, false),
    GALLAGHER_TW_3 ("TW-3.*",false,false, new GallagherInputValidator(), new GallagherHeaderWriter(), false, false),
    GALLAGHER_TWR_1("TWR-1.*",false,false, new GallagherInputValidator(), new GallagherHeaderWriter(), false, false),
    GALLAGHER_TWR_5 ("TWR-5.*",false,false, new GallagherInputValidator(), new GallagherHeaderWriter(), false, false),
    /**
     * The leading and trailing .* let W810 appear anywhere in the name, and as the last constant
     * it is only tried after every other pattern fails.
     */
    GALLAGHER_WS810 (".*W810.*",false,false, new GallagherInputValidator(), new GallagherHeaderWriter(), true, false),
    ;

    private String deviceCode;
    private boolean useCRC;
    private boolean supportsProgressIndication;
    /**
     * This field is not final, so setDeviceUsesFileNumbers changes it on the enum constant itself
     * and the new value is seen everywhere that constant is used.
     */
    private boolean deviceUsesFileNumbers;
    private InputValidator validator;
    private HeaderWriter headerWriter;
    private boolean parseAllData;

    public boolean isSupportsProgressIndication() {
        return supportsProgressIndication;
    }

    public HeaderWriter getHeaderWriter() {
        return headerWriter;
    }

    SupportedDevices(String deviceCode, boolean useCRC, boolean supportsProgressIndication,
                     InputValidator validator, HeaderWriter headerWriter, boolean deviceUsesFileNumbers, boolean parseAllData) {
        this.deviceCode = deviceCode;
        this.useCRC = useCRC;
        this.supportsProgressIndication = supportsProgressIndication;
        this.deviceUsesFileNumbers = deviceUsesFileNumbers;
        this.validator = validator;
        this.headerWriter = headerWriter;
        this.parseAllData = parseAllData;
    }

    public static boolean isSupported(String deviceCode) {
        for (SupportedDevices d : SupportedDevices.values()) {
            if (deviceCode.matches(d.deviceCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null rather than throwing when no pattern matches, while a null code throws
     * NullPointerException from matches.
     */
    public static SupportedDevices getSupportedDevice(String code) {
        for (SupportedDevices d : SupportedDevices.values()) {
            if (code.matches(d.deviceCode)) {
                return d;
            }
        }
        return null;
    }

    public boolean isCRC() {
        return useCRC;
    }

    public InputValidator getValidator() {
        return validator;
    }

    public boolean isDeviceUsesFileNumbers() {
        return deviceUsesFileNumbers;
    }

    public void setDeviceUsesFileNumbers(boolean deviceUsesFileNumbers) {
        this.deviceUsesFileNumbers = deviceUsesFileNumbers;
    }

    public boolean parseAllData() {
        return parseAllData;
    }
}
