package nz.co.garmeren.mobile.exceptions;

/**
 * Exception that indicates that the device has responded with an error
 *
 */
public class DeviceException extends Exception 
{

	/**
	 * Keep this value fixed so serialized forms of the exception stay compatible.
	 */
	private static final long serialVersionUID = 7319614553979829468L;

	/**
	 * The no-argument form carries a generic message rather than the device's code.
	 */
	public DeviceException()
	{
		super("Device has returned an error code");
	}

	/**
	 * @param detailMessage Error message from device
	 */
	public DeviceException(String detailMessage) 
	{
		super(detailMessage);
	}

}
