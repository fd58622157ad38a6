package nz.co.garmeren.mobile.wifi.device;

import nz.co.garmeren.mobile.wifi.device.tsi2.GallagherTSi2;
import nz.co.garmeren.mobile.wifi.device.xr5000.TruTestXR5000;

public class WifiDeviceFactory {
    // the XR5000 supports both XR5000 and ID5000
    public WifiDeviceFactory() {
        super();
    }

    // return a specific WifiDevice object based on deviceType
    public WifiDevice getDevice( String deviceType ) {
        // Both names map to the same class, whose scan accepts either SSID. Unknown or null types
        // return null, so callers must check.
        if ( ( "XR5000".equals( deviceType ) ) || ( "ID5000".equals( deviceType ) ) ) {
            return new TruTestXR5000();

        } else if ( "TSi2".equals( deviceType ) ) {
            return new GallagherTSi2();

        } else {
            return null;
        }
    }
}
