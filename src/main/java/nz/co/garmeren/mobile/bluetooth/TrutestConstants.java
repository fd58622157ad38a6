/*
 * Holds the string tokens of a bracket-framed device protocol, in which requests sit in braces,
 * responses sit in square brackets, records are split by semicolons and fields by commas. It also
 * holds the device error codes and a regex for calculated field codes.
 */
package nz.co.garmeren.mobile.bluetooth;

public class TrutestConstants {
    
    //Delimeters
    public static final String OPEN_REQUEST_BRACKET = "{";
    public static final String CLOSE_REQUEST_BRACKET = "}";
    public static final String OPEN_RESPONSE_BRACKET = "[";
    public static final String CLOSE_RESPONSE_BRACKET = "]";
    public static final String RECORD_DELIMITER = ";";
    public static final String FIELD_DELIMITER = ",";
    public static final String ACKNOWLEDGE = "^";
    public static final String EMPTY_RESPONSE = "[]";
    /**
     * Compared with EMPTY_RESPONSE in Activity.isEmptyResponse, so an empty reply is recognised
     * whether CRC is on or off.
     */
    public static final String EMPTY_RESPONSE_WITH_CRC = "[`FB41]";
    
    public static final String XR_3000_NAME_DEVICE_NAME = "XR3000";
    
    //fields
    public static final String[] CALCULATED_FIELDS = { 
                                                    "CA", //Cumulative Average
                                                    "GN", //Group Mean
                                                    "PW" //Percentage within range
                                                    };
    
    public static final String calculatedFieldsRegex;
        
    static{
        // Joins the codes with | and adds no trailing bar, giving "^(CA|GN|PW).*" for the three
        // codes. That regex matches any string starting with one of them, such as "GN12".
        String regex = "^(";
        for(int i = 0;i<CALCULATED_FIELDS.length;i++){
            regex += CALCULATED_FIELDS[i];
            if(i != CALCULATED_FIELDS.length-1){
                regex += "|";
            } 
        }
        regex += ").*";
        calculatedFieldsRegex = regex;
    }

    /**
     * Pairs each error with its two-character code string, which getErrorCode returns.
     */
    public static enum TruTestErrorCode{
        INVALID_CHECKSUM_OR_CRC("FF"),
        COMMAND_UNKNOWN("FD"),
        IMPROPERLY_FORMATTED_ADDRESS("FC"),
        IMPROPERLY_FORMATTED_COMMAND("FB"),
        GENERAL_SYNTAX_ERROR("FA"),
        OUT_OF_RANGE_PARAMETERS("F9"),
        PARAMETER_MISMATCH("10"),
        PARAMETER_STRING_TOO_LONG("11"),
        PARAMETER_EXPECTED("12"),
        TOO_MANY_PARAMETERS("13"),
        COMMAND_COULD_NOT_BE_EXECUTED_AT_THIS_TIME("14");

        private String errorCode;

        TruTestErrorCode(String errorCode){
            this.errorCode = errorCode;
        }

        public String getErrorCode() {
            return this.errorCode;
        }
    }
}
