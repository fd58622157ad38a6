/*
 * Downloads one numbered file from an XRS2 device as rows of comma-separated fields, one reply at
 * a time, through getNextCommandForResponse. After the data screen is selected, it can first read
 * the device's custom field labels and their value lists into labelMap. It then sets the current
 * file, reads column headers until an empty reply, rewinds to the first record, and reads rows
 * until an empty reply. Rows are split on ';' and ','. Numeric codes in columns whose header
 * contains a label name are replaced by that label's value text. setFileData does the same parsing
 * on a whole bracketed data block. getHeaders and getFile return the lists being filled.
 */
package nz.co.garmeren.mobile.bluetooth.activities.XRS2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.activities.RawBluetoothGetFile;
import nz.co.garmeren.mobile.responseprocessor.ExpectedResponse;
import nz.co.garmeren.popup.PopupController;

public class XRS2GetFile extends RawBluetoothGetFile {


	private  boolean supportCustomField;
	private ArrayList<ArrayList<String>> csvFileBuilder;

	/**
	 * Starts with "RecId", so the header with fieldIndex i sits at list position i+1, matching
	 * token i+1 of each row.
	 */
	private ArrayList<String> csvFileHeadings;
	private int fieldIndex =0;
	private int labelIndex =0;
	private int valueIndex =0;
	private int recCount =0;
	private boolean getLabel=false;
	private Integer fileNumber;
	/**
	 * Header text mapped to its zero-based column number, kept as a String and parsed again in
	 * replaceKeysWithValues.
	 */
	private Map<String, String> fieldMap = new HashMap<String, String>();
	/**
	 * Label name mapped to its values in request order; a row code n selects element n-1.
	 */
	private Map<String, ArrayList<String>> labelMap = new HashMap<String, ArrayList<String>>();
	private boolean hasDraft = false;
	private boolean hasWeight=false;
	private boolean hasEid=false;

	public XRS2GetFile(String filenumber, boolean supportCustomField){
		super(DeviceCommand.FILE_DOWNLOAD_SELECT_FILE_DATA_SCREEN,
				SupportedDevices.XRS2);
		TAG = "XRS2GetFile";
		// Throws NumberFormatException if filenumber is not an integer.
		fileNumber =  Integer.parseInt(filenumber);
		this.supportCustomField = supportCustomField;
		this.csvFileBuilder= new  ArrayList<ArrayList<String>>();
		this.csvFileHeadings = new ArrayList<String>();
		this.csvFileHeadings.add("RecId");
	}

	@Override
	public boolean isExpectedResponseForLastCommand(String operationResponse){
		boolean appropriate = false;
		if (operationResponse != null) {

			if (lastCommandWas(DeviceCommand.FILE_DOWNLOAD_SELECT_FILE_DATA_SCREEN)) {
				appropriate = operationResponse.equals(ExpectedResponse.ACK);
			} else if (lastCommandWas(DeviceCommand.GET_LABELS_PREFIX)) {
				// Any non-null reply is accepted for label requests, including an empty one, which
				// ends the label phase.
				appropriate = operationResponse.matches("^.*");
			} else if (lastCommandWas(DeviceCommand.SET_CURRENT_FILE_TO)) {
				appropriate = operationResponse.equals(ExpectedResponse.ACK);
			} else if (lastCommandWas(DeviceCommand.FILE_DOWNLOAD_GET_NEXT_HEADER)) {
				// A header reply must hold at least one character on its first line, or be an
				// empty marker, which ends the header list.
				appropriate = operationResponse.matches("^.+")
						|| isEmptyResponse(operationResponse);
			} else if (lastCommandWas(DeviceCommand.FILE_DOWNLOAD_START_AT_FIRST_RECORD)) {
				appropriate = operationResponse.equals(ExpectedResponse.ACK);
			} else if (lastCommandWas(DeviceCommand.FILE_DOWNLOAD_GET_NEXT_ROW)) {
				appropriate = operationResponse.matches("^.+")
						|| isEmptyResponse(operationResponse);
			}
		}
		return appropriate;
	}

	/**
	 * Processes the 'responseFromDevice' from an Operation and determines the
	 * appropriate follow up command to issue to continue this activity. If we
	 * have come to th end of this activity Null is returned.
	 *
	 * @param deviceResponse
	 *            response from the device, which is to be used to determine the
	 *            next operation in the activity
	 * @return the next command to send to the device, or null if there is none
	 *
	 */
	@Override
	public String getNextCommandForResponse(String deviceResponse) {

		Log.v(TAG + ".getFileNames()", "response: '" + deviceResponse
				+ "', lastCommand: '" + lastCommand + "', hasFinished: '"
				+ hasFinished() + "'");

		DeviceCommand command = null;
		String commandArgs = null;
		if (!hasFinished() && !isInterrupted()) {
			// Row replies are counted and label-substituted before the branch chain, so the stored
			// row further down already holds value text. When parseAllData() is true, rows are
			// counted but not substituted here.
			if (lastCommand == DeviceCommand.FILE_DOWNLOAD_GET_NEXT_ROW) {
				if(!isEmptyResponse(deviceResponse)){
					recCount++;
					if (!SupportedDevices.XRS2.parseAllData()) {	
						deviceResponse= replaceKeysWithValues(deviceResponse); 	
					}

				}
			}

			if (lastCommandWas(DeviceCommand.FILE_DOWNLOAD_SELECT_FILE_DATA_SCREEN)  ) {
				labelIndex=0;
				getLabel=true;
				// Without custom fields the label phase is skipped and labelMap stays empty, so no
				// substitution happens.
				if(supportCustomField){
					command = DeviceCommand.GET_LABELS_PREFIX;
					commandArgs = String.valueOf(labelIndex);
				}else{
					command = DeviceCommand.SET_CURRENT_FILE_TO;
					commandArgs = fileNumber.toString();
				}
			} else if (lastCommandWas(DeviceCommand.GET_LABELS_PREFIX)  && deviceResponse!=null && !isEmptyResponse(deviceResponse)  && getLabel) { 

				valueList= new ArrayList<String>();
				labelArray= deviceResponse.split(",");
				labelValue =labelArray[0];
				// The count includes the label itself. For example, "Breed,3" gives labelItemCount
				// 2, so values are requested as "0,1" and "0,2" and label 1 is requested next.
				labelItemCount =Integer.parseInt(labelArray[1])-1;
				getLabel=false;
				valueIndex=1;
				command = DeviceCommand.GET_LABELS_PREFIX;
				commandArgs = String.valueOf(labelIndex)+ "," + String.valueOf(valueIndex);
				// A label with count 1 has no values: it is stored empty and the next label is
				// requested.
				if (labelItemCount < 1) {
					labelMap.put(labelValue, valueList);
					labelIndex++;
					getLabel=true;
					commandArgs = String.valueOf(labelIndex);
				}
			} else if (lastCommandWas(DeviceCommand.GET_LABELS_PREFIX)  && deviceResponse!=null && !isEmptyResponse(deviceResponse)  && !getLabel && valueIndex <=labelItemCount) {
				valueList.add(deviceResponse);			
				valueIndex++;
				if(valueIndex >labelItemCount){
					labelMap.put(labelValue, valueList);
					labelIndex++;	
					valueIndex=1;
					getLabel=true;	
					command = DeviceCommand.GET_LABELS_PREFIX;
					commandArgs = String.valueOf(labelIndex);			
				}else{
					command = DeviceCommand.GET_LABELS_PREFIX;
					commandArgs = String.valueOf(labelIndex)+ "," + String.valueOf(valueIndex);
				}
			} else if (lastCommandWas(DeviceCommand.GET_LABELS_PREFIX)  && deviceResponse!=null && isEmptyResponse(deviceResponse)  && getLabel  ) {	
				command = DeviceCommand.SET_CURRENT_FILE_TO;
				commandArgs = fileNumber.toString();

			} else if (lastCommandWas(DeviceCommand.SET_CURRENT_FILE_TO)) {
				command = DeviceCommand.FILE_DOWNLOAD_GET_NEXT_HEADER;
				// Header numbering restarts at 0 for this file. Each header reply is stored and
				// the next one requested until an empty reply.
				fieldIndex = 0;
				PopupController.updateMessage("Getting File Headers");
			} else if (lastCommandWas(DeviceCommand.FILE_DOWNLOAD_GET_NEXT_HEADER)  && deviceResponse!=null && !isEmptyResponse(deviceResponse)) {
				csvFileHeadings.add(deviceResponse);
				fieldMap.put(deviceResponse, String.valueOf(fieldIndex));
				fieldIndex++;
				command = DeviceCommand.FILE_DOWNLOAD_GET_NEXT_HEADER;	
			} else if (lastCommandWas(DeviceCommand.FILE_DOWNLOAD_GET_NEXT_HEADER) && deviceResponse!=null && isEmptyResponse(deviceResponse)) {
				command = DeviceCommand.FILE_DOWNLOAD_START_AT_FIRST_RECORD;
				recCount=0;
				PopupController.updateMessage("Getting File Contents");
			} else if (lastCommandWas(DeviceCommand.FILE_DOWNLOAD_START_AT_FIRST_RECORD)) {
				command = DeviceCommand.FILE_DOWNLOAD_GET_NEXT_ROW;
			} else if (lastCommandWas(DeviceCommand.FILE_DOWNLOAD_GET_NEXT_ROW)   && deviceResponse!=null && !isEmptyResponse(deviceResponse)) {

				// When parseAllData() is true, rows are only counted here, and the stored rows
				// come from setFileData instead.
				if (!SupportedDevices.XRS2.parseAllData()) {
					// One reply may hold several ';'-separated records, and each becomes its own
					// row. split drops trailing empty fields here.
					for(String rec : deviceResponse.split(";")){
						csvFileBuilder.add( new ArrayList<String> ( Arrays.asList(rec.split(","))));
					}
				}
				command = DeviceCommand.FILE_DOWNLOAD_GET_NEXT_ROW;
				PopupController.setProgress(recCount);
			} else if (lastCommandWas(DeviceCommand.FILE_DOWNLOAD_GET_NEXT_ROW)   && deviceResponse!=null && isEmptyResponse(deviceResponse)) {
				finishActivity();
			} 

		} else {
			Log.v(TAG + ".getFileNames()",
					"have finished getting FileNames not processing response.");
		}

		// lastCommand drives both isExpectedResponseForLastCommand and the next call of this
		// method. It becomes null once the activity finishes or no branch matches.
		lastCommand = command;
		lastArguments = commandArgs;
		String actualCommand = null;
		if (command != null) {
			actualCommand = command.createDeviceRequestCommand(commandArgs);
		}

		return actualCommand;
	}

	@Override
	public ArrayList<String> getHeaders() {
		// Returns the live list, not a copy.
		return csvFileHeadings;
	}


	@Override
	public ArrayList<ArrayList<String>> getFile() {
		return csvFileBuilder;
	}
	@Override
	public String getFileNumber() {
		return fileNumber.toString();
	}	


	private String[] labelArray;
	private int  labelItemCount ;
	private String labelValue;
	private  ArrayList<String> valueList;

	/**
	 * Returns null when index is past the end of the label's value list. The caller keeps the raw
	 * code in that case.
	 */
	private String getFieldValue(String fieldName, int index){

		String value=null;
		ArrayList<String> a= labelMap.get(fieldName);
		if(a.size()>index){
			return a.get(index);
		}else{
			return value;	
		}
	}

	private String replaceKeysWithValues(String response){

		// Each ';'-separated record is substituted on its own, since the columns count per record.
		String[] records = response.split(";", -1);
		// For example, "1,2;2,1" becomes "1,2" and "2,1", each substituted and then joined again
		// with ';'. With split limit -1, an empty record is kept as an empty string.
		if (records.length > 1) {
			for (int r = 0; r < records.length; r++) {
				records[r] = replaceKeysWithValues(records[r]);
			}
			return String.join(";", records);
		}

		// limit keeps trailing empty fields
		int numCommas = response.replaceAll("[^,]","").length();
		String[] tokensArray = response.split(",", numCommas + 1);

		for (Map.Entry<String, String> fieldPair : fieldMap.entrySet()) {
			for (Map.Entry<String,ArrayList<String>> labelPair : labelMap.entrySet()){
				// Matching is by substring. A header "Breed Code" picks up label "Breed". Every
				// label contained in the header is tried, in HashMap order.
				if(fieldPair.getKey().contains(labelPair.getKey())){
					// The +1 skips the record id in token 0. For example, header "Breed" with
					// fieldIndex 1 reads token 2, and a token "3" becomes value element 2 of
					// "Breed", if that element exists.
					int tokenIndex = Integer.parseInt(fieldPair.getValue())+1;
					// Only positive integers without a leading zero are replaced. "0", "" or text
					// stay as they are.
					if(tokensArray[tokenIndex].matches("^[1-9][0-9]*$")){
						int ix = Integer.parseInt(tokensArray[tokenIndex])-1;
						if(getFieldValue(labelPair.getKey(), ix)!=null){
							tokensArray[tokenIndex] = getFieldValue(labelPair.getKey(), ix);
						}
					}
				}
			}
		}
		// Rejoins the tokens with ',' and preserves the field count, including empty trailing
		// fields.
		StringBuffer  returnedString = new StringBuffer("");
		int i =0;
		while( tokensArray!=null && i< tokensArray.length ){
			returnedString.append(tokensArray[i]);	
			if(i < tokensArray.length-1){
				returnedString.append(",");
			}
			i++;
		}

		return returnedString.toString();
	}

	@Override
	public void setFileData(String allFileData){
		Log.i(TAG, "***** setFileData");
		// A record is either "[text`xxxx]" with the text in group 1, or "[text]" with the text in
		// group 3. Neither text may hold a ']', so a record never runs into the next one, and '.'
		// does not cross line breaks.
		Pattern p1 = Pattern.compile( "\\[([^\\]]*?)`(.{4})\\]|\\[(.*?)\\]");
		String recordStrNoEid = null;
		String recordStrEid = null;
		String recordStr = null;


		Matcher m = p1.matcher(allFileData);
		// A local count that only feeds the log line below; the field recCount is not changed.
		int recCount =0;

		while(m.find()) {
			recordStrNoEid= m.group(1);
			recordStrEid= m.group(3);

			if((recordStrNoEid!=null && !recordStrNoEid.isEmpty()) || (recordStrEid!=null && !recordStrEid.isEmpty())){
				recCount++;
				// Group 1 is preferred when non-empty. Empty bracket pairs such as "[]" produce no
				// row.
				recordStr = (recordStrNoEid!= null && !recordStrNoEid.isEmpty()) ? recordStrNoEid : recordStrEid;
				String deviceResponse  = replaceKeysWithValues(recordStr);
				Log.i(TAG, "***** setFileData response: " +deviceResponse + ", recCount: " + recCount);

				for(String rec : deviceResponse.split(";")){
					csvFileBuilder.add( new ArrayList<String>( Arrays.asList(rec.split(","))));
				}

			}

		}
	}
}
