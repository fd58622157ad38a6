/*
 * Holds regex strings for matching device responses, each anchored at the start of the text, plus
 * the ACK string. The private constructor keeps the class from being instantiated.
 */
package nz.co.garmeren.mobile.responseprocessor;

public class ExpectedResponse
{
	public static final String REG_EXP_FOR_RESPONSE_NUMBER = "^\\d+";
	public static final String REG_EXP_FOR_ONE_OR_MORE_CHARS = "^.+";
	public static final String REG_EXP_FOR_ONE_OR_MORE_NON_WHITESPACE_CHAR = "^\\S+";
	public static final String REG_EXP_FOR_ZERO_OR_MORE_CHARS = "^.*";
	
	public static String ACK = "^";
	
	private ExpectedResponse()
	{
		//static only, can't instantiate
	}
}
