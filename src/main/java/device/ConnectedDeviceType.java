/*
 * Lists the kinds of connected device and groups them into fixed EnumSets, so callers can test
 * membership, e.g. Readers.contains(type).
 */
package device;

import java.util.EnumSet;

public enum ConnectedDeviceType {
	None,
	PANEL,
	HR3,
	HR4,
	HR5,
	WS,
	TW1,
	TW3,
	TWR5,
	TWR1;
	
	public final static EnumSet<ConnectedDeviceType> LegacyReader = EnumSet.of( PANEL, HR3 );
	public final static EnumSet<ConnectedDeviceType> Readers = EnumSet.of( PANEL, HR3, HR4, HR5 );
	public final static EnumSet<ConnectedDeviceType> HandheldReaders = EnumSet.of( HR3, HR4, HR5 );
	
	/**
	 * The sets overlap unevenly: TWR1 is in NewWeighScales but not Scales, and None is in no set.
	 */
	public final static EnumSet<ConnectedDeviceType> Scales = EnumSet.of( WS, TW1, TW3, TWR5 );
	public final static EnumSet<ConnectedDeviceType> NewWeighScales = EnumSet.of( TW1, TW3, TWR5, TWR1 );
}
