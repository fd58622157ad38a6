/*
 * Lists the device instructions and builds the request text for each one. By default a request is
 * wrapped in braces, with a backtick and a CRC16 before the closing brace. For example, FN with
 * argument "100" becomes "{FN100`" + CRC16("{FN100") + "}", and with CRC off it becomes "FN100".
 * Three setup commands are always sent as the bare instruction in braces. SET_BAUD_RATE and
 * FILE_DOWNLOAD_REC_BY_INDEX always append the argument, with no CRC. The CRC of the bare
 * instruction is computed once per constant.
 */
package nz.co.garmeren.mobile.bluetooth;

import nz.co.garmeren.mobile.Utils;

public enum DeviceCommand {
	//Communication Commands
	TURN_ON_ACKNOWLEDGE("ZA1"),
	GET_ACKNOWLEDGE("ZA"),
	TURN_OFF_REFERENCE_FIELD("FQ0"),
	TURN_ON_ERROR_CHECKING("ZE1"),
	TURN_OFF_CARRAIGE_RETURNS("ZC0"),
	SET_CURRENT_FILE_TO("FF"),
	SET_FIELDS_REQUIRED("FI"),
	GET_NEXT_NON_EMPTY_FILE_NUMBER("FL"),

	SET_BAUD_RATE("SEBX"),
	
	//Queries
	GET_FILE_NAME_OF_FILE("FPNA"),
	GET_FILE_ENTRY_COUNT("FPNR"),
	GET_FILE_END_DATE("FPED"),
	GET_FILE_START_DATE("FPDA"),
	GET_SESSION_COUNT("FLN"),
	GET_LABELS_PREFIX("SOCU"),
	
	//Session Control Commands
	DOWNLOAD_SESSIONMARKER("DS"),
	DOWNLOAD_SESSION_RECORD("DL"),
	
	//File Data Download Commands
	FILE_DOWNLOAD_SELECT_LIFE_DATA_SCREEN("FGLD"),
	FILE_DOWNLOAD_SELECT_FILE_DATA_SCREEN("FGDD"),
	FILE_DOWNLOAD_GET_NEXT_HEADER("FH"),
	FILE_DOWNLOAD_START_AT_FIRST_RECORD("FD"),
	FILE_DOWNLOAD_GET_NEXT_ROW("FN"),
	FILE_DOWNLOAD_GET_NEXT_100_ROWS("FN100"),
	FILE_DOWNLOAD_REC_BY_INDEX("XRD"),
	
	//HR3
	GET_FILE_FROM_HR3("G");
	
	
	String machineInstruction;
	String crcForMachineInstructionNoArg;
	
	DeviceCommand(String machineInstruction){
		this.machineInstruction = machineInstruction;
		this.crcForMachineInstructionNoArg = Utils.CRC16AsString("{" + this.machineInstruction);
	}
	
	@Override
	public String toString(){
		return machineInstruction;
	}
	
	public String getCRCValueNoArgument(){
		return crcForMachineInstructionNoArg;
	}
	/**
	 * The CRC covers the opening brace, the instruction and the argument, but not the backtick or
	 * the closing brace.
	 */
	public String getCRCValueForCommandWithArgument(String arg){
		return Utils.CRC16AsString("{" + this.machineInstruction+arg);
	}
	
	/**
	 * The overloads with fewer arguments default to no argument and CRC on.
	 */
	public String createDeviceRequestCommand() {
		return createDeviceRequestCommand(null);
	}
	
	public String createDeviceRequestCommand(String argumentNoFormat) {
		return createDeviceRequestCommand(argumentNoFormat, true);
	}
	
	public String createDeviceRequestCommand(String argumentNoFormat, boolean isCRC) {
		String command;
		if(equals(TURN_ON_ACKNOWLEDGE) || equals(TURN_ON_ERROR_CHECKING)|| equals(TURN_OFF_CARRAIGE_RETURNS)){
				command = "{" + machineInstruction + "}";
		}else if(equals(SET_BAUD_RATE) || equals(FILE_DOWNLOAD_REC_BY_INDEX)){
			command = "{" + machineInstruction + argumentNoFormat + "}";
		}else{
			if(isCRC && argumentNoFormat != null && !argumentNoFormat.isEmpty()){
				command = formatDeviceRequestWithCRC(machineInstruction + argumentNoFormat, getCRCValueForCommandWithArgument(argumentNoFormat));
			}else if(isCRC){
				command = formatDeviceRequestWithCRC(machineInstruction, crcForMachineInstructionNoArg);
			}else if(argumentNoFormat != null && !argumentNoFormat.isEmpty()){
				command = formatDeviceRequest(machineInstruction + argumentNoFormat, isCRC);
			}else{
				command = formatDeviceRequest(machineInstruction, isCRC);
			}
		}
		return command;
	}
	
	
	private String formatDeviceRequestWithCRC(String stringToCRC, String crc){
		return "{" + stringToCRC + '`' + crc + "}";
	}
	
	private String formatDeviceRequest(String argumentNoFormat, boolean isCRC){
		if(isCRC)
			return  "{" + argumentNoFormat + "}";
		else
			return argumentNoFormat;
	}
}
