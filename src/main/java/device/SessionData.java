/*
 * Holds one recording session (its header fields plus a list of per-animal measurements) and moves
 * it to and from CSV and XML files. SessionAnimalData carries the values taken in the session and
 * links to an AnimalData record that holds the animal's lasting details; CustomSessionData
 * name/value pairs carry traits and activities. The CSV reader and writer share a fixed layout of
 * 39 leading columns followed by life-data, trait and activity columns, whose counts travel in
 * header lines. The XML reader tracks nesting with boolean flags and links session animals to
 * animal records once parsing ends. A single static date format is shared by every reader and
 * writer.
 */
package device;

import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import device.AnimalData.CustomLifeDataValues;

public class SessionData {

	/**
	 * Read and written by the CSV methods, but WriteToXML emits a fresh random identifier instead
	 * of this value.
	 */
	private String m_session_id = "";
	private String m_name = "";
	/**
	 * Starts as the time the object was built, so a session loaded without a usable startDate
	 * keeps that construction time.
	 */
	private Date m_startDate = new Date();
	private String m_note = "";
	private String m_locationId = "";
	private String m_session_kind = "";
	private boolean m_IsTraitSession = false;
	/**
	 * Stays null until set. WriteToCSV then writes no sessionType line, while WriteToXML writes
	 * "standard".
	 */
	private SessionType m_sessionType;
	private TraitTable m_TraitTable = null;
	private int m_tagCount = 0;
	/**
	 * LoadFromXML fills this from the count attribute on the session's animals element.
	 */
	private int m_weightCount = 0;
	/**
	 * Shared by all instances. The pattern is year-month-day, a literal T, then 24-hour time, with
	 * no zone or fraction. Every date read or written in this file goes through it.
	 */
	private static SimpleDateFormat m_XMLDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	public enum SessionType {
		standard, draftlist, template
	}

	/**
	 * A name/value pair used for both traits and activities. None of the loaders in this class set
	 * m_DateUpdated, so the XML writer leaves out the recorded attribute for values loaded here.
	 */
	public static class CustomSessionData {
		private String m_name = "";
		private String m_value = "";
		private Date m_DateUpdated;

		public String GetName() {
			return m_name;
		}

		public String GetValue() {
			return m_value;
		}

		public Date GetDateUpdated() {
			return m_DateUpdated;
		}

		public void SetName(String value) {
			m_name = value;
		}

		public void SetValue(String value) {
			m_value = value;
		}

		public void SetDateUpdated(Date value) {
			m_DateUpdated = value;
		}
	}

	public enum EventType {
		birth, purchase, seen, transfer, sale, death
	}

	public static class Event {
		private EventType m_eventType;
		private String m_note = "";
		private Date m_dateUpdated;

		/**
		 * Maps each enum constant to a capitalised label. A null argument matches no branch, so it
		 * falls through to the empty string.
		 */
		public static String getEventName(EventType eventType) {
			if (eventType == EventType.birth) {
				return "Birth";
			} else if (eventType == EventType.death) {
				return "Death";
			} else if (eventType == EventType.purchase) {
				return "Purchase";
			} else if (eventType == EventType.sale) {
				return "Sale";
			} else if (eventType == EventType.seen) {
				return "Seen";
			} else if (eventType == EventType.transfer) {
				return "Transfer";
			}
			return "";
		}

		public String getEventName() {
			return getEventName(m_eventType);
		}

		public EventType GetEventType() {
			return m_eventType;
		}

		public String GetNote() {
			return m_note;
		}

		public Date GetDateUpdated() {
			return m_dateUpdated;
		}
	}

	/**
	 * Per-animal values captured during one session. m_AnimalId is the key that LoadFromXML uses
	 * to find the matching AnimalData record, and m_animalData holds that record once it is
	 * linked.
	 */
	public static class SessionAnimalData {
		private List<String> m_notesList;
		private String m_AnimalId = "";
		/**
		 * Defaults to construction time. It is written as the datetime element in XML output but
		 * is not read back by either loader.
		 */
		private Date m_dateSeen = new Date();
		/**
		 * Starts at 0.0, so an animal with no weight is still written, as "0.0", in both CSV and
		 * XML.
		 */
		private Double m_weight = 0.0;
		private Date m_weightDateUpdated;
		private Short m_conditionScore = 0;
		private Date m_conditionScoreDateUpdated;
		private String m_draft = "";
		private Date m_draftDateUpdated;
		private String m_health = "";
		private Date m_healthDateUpdated;
		/**
		 * The writers skip any session animal whose link is null, so such an animal produces no
		 * CSV row and no XML animal element.
		 */
		private AnimalData m_animalData;
		private Event m_event;
		private List<CustomSessionData> m_customSessionData;
		/**
		 * Activities hold their name in m_name. The XML reader sets each value to "Yes", and the
		 * CSV reader sets it from the column text.
		 */
		private List<CustomSessionData> m_activites;

		public AnimalData GetAnimalData() {
			return m_animalData;
		}

		public String GetAnimalId() {
			return m_AnimalId;
		}

		public Date GetDateSeen() {
			return m_dateSeen;
		}

		public Double GetWeight() {
			return m_weight;
		}

		public Date GetWeightDateUpdated() {
			return m_weightDateUpdated;
		}

		public Short GetConditionScore() {
			return m_conditionScore;
		}

		public Date GetConditionScoreDateUpdated() {
			return m_conditionScoreDateUpdated;
		}

		public String GetDraft() {
			return m_draft;
		}

		public Date GetDraftDateUpdated() {
			return m_draftDateUpdated;
		}

		public String GetHealth() {
			return m_health;
		}

		public Date GetHealthDateUpdated() {
			return m_healthDateUpdated;
		}

		public Event GetEvent() {
			return m_event;
		}

		public List<CustomSessionData> GetCustomSessionData() {
			return m_customSessionData;
		}

		public List<CustomSessionData> GetActivities() {
			return m_activites;
		}

		public List<String> GetAllNotes() {
			return m_notesList;
		}

		public void SetAnimalData(AnimalData value) {
			m_animalData = value;
		}

		public void SetAnimalId(String value) {
			m_AnimalId = value;
		}

		public void SetDateSeen(Date value) {
			m_dateSeen = value;
		}

		public void SetWeight(Double value) {
			m_weight = value;
		}

		public void SetWeightDateUpdated(Date value) {
			m_weightDateUpdated = value;
		}

		public void SetConditionScore(Short value) {
			m_conditionScore = value;
		}

		public void SetConditionScoreDateUpdated(Date value) {
			m_conditionScoreDateUpdated = value;
		}

		public void SetDraft(String value) {
			m_draft = value;
		}

		public void SetDraftDateUpdated(Date value) {
			m_draftDateUpdated = value;
		}

		public void SetHealth(String value) {
			m_health = value;
		}

		public void SetHealthDateUpdated(Date value) {
			m_healthDateUpdated = value;
		}

		public void SetEvent(Event value) {
			m_event = value;
		}

		public void SetCustomSessionData(List<CustomSessionData> value) {
			m_customSessionData = value;
		}

		public void SetActivities(List<CustomSessionData> value) {
			m_activites = value;
		}

		/**
		 * Joins the notes with a separator after every entry but the last; for example, ["a","b"]
		 * gives "a,b" when ui is true and "a|b" when it is false. The pipe form is what
		 * SetNotesString splits on, so CSV files written with ui false round-trip.
		 */
		public String NotesAsString(boolean ui) {
			if (m_notesList == null) {
				return "";
			}

			String notesString = "";
			String tagSeperator = ui ? "," : "|"; // comma when ui is set, pipe otherwise
			for (int index = 0; index < m_notesList.size(); index++) {
				if (index == m_notesList.size() - 1) {
					notesString = notesString + m_notesList.get(index);
				} else {
					notesString = notesString + m_notesList.get(index)
							+ tagSeperator;
				}
			}

			return notesString;
		}

		/**
		 * Appends to any notes already held and does not replace them. "a|b" adds two notes, while
		 * "" adds one empty note, because splitting an empty string yields a single empty element.
		 */
		public void SetNotesString(String value) {
			String[] notesArray = value.split("\\|");

			// Splitting "|" or "||" yields a zero-length array, because String.split drops
			// trailing empty strings, so such input leaves the list untouched and still null if it
			// was null.
			if (notesArray.length > 0) {
				if (m_notesList == null) {
					m_notesList = new ArrayList<String>();
				}

				for (int index = 0; index < notesArray.length; index++) {
					m_notesList.add(notesArray[index]);
				}
			}
		}
	}

	/**
	 * Builds the label from the start date as two-digit day, abbreviated month and two-digit year,
	 * then a space and the session name.
	 */
	public String GetDisplayName() {
		return DateFormat.format("dd MMM yy", m_startDate).toString() + " "
				+ m_name;
	}

	public String GetSessionId() {
		return m_session_id;
	}

	public String GetName() {
		return m_name;
	}

	public Date GetStartDate() {
		return m_startDate;
	}

	public String GetNote() {
		return m_note;
	}

	public String GetLocationId() {
		return m_locationId;
	}

	public String GetSession_kind() {
		return m_session_kind;
	}

	public Event GetEvent() {
		return m_event;
	}

	public SessionType GetSessionType() {
		return m_sessionType;
	}

	public List<SessionAnimalData> GetSessionAnimals() {
		return m_sessionAnimals;
	}

	public void SetSessionId(String value) {
		m_session_id = value;
	}

	public void SetName(String value) {
		m_name = value;
	}

	public void SetStartDate(Date value) {
		m_startDate = value;
	}

	public void SetNote(String value) {
		m_note = value;
	}

	public void SetLocationId(String value) {
		m_locationId = value;
	}

	public void SetSession_kind(String value) {
		m_session_kind = value;
	}

	public void SetEvent(Event value) {
		m_event = value;
	}

	public void SetSessionType(SessionType value) {
		m_sessionType = value;
	}

	public void SetSessionAnimals(List<SessionAnimalData> value) {
		m_sessionAnimals = value;
	}

	/**
	 * Declared after their accessors; Java field order does not affect use. m_sessionAnimals stays
	 * null until a loader or SetSessionAnimals supplies a list.
	 */
	private Event m_event;
	private List<SessionAnimalData> m_sessionAnimals;

	protected TraitTable GetTraitTable() {
		return m_TraitTable;
	}

	protected void SetTraitTable(TraitTable value) {
		m_TraitTable = value;
	}

	protected boolean GetIsTraitSession() {
		return m_IsTraitSession;
	}

	protected void SetIsTraitSession(boolean value) {
		m_IsTraitSession = value;
	}

	protected int GetTagCount() {
		return m_tagCount;
	}

	protected void SetTagCount(int value) {
		m_tagCount = value;
	}

	public int GetWeightCount() {
		return m_weightCount;
	}

	public void SetWeightCount(int value) {
		m_weightCount = value;
	}

	// procedures to load and save from/to xml or csv files
	private String StripQuotes(String inputString) {
		String outputString = inputString;

		if (outputString.startsWith("\"")) {
			outputString = outputString.substring(1);
		}
		if (outputString.endsWith("\"")) {
			outputString = outputString.substring(0,
					outputString.length() - 1);
		}

		return outputString;
	}

	/**
	 * Returns "" for a null date or a formatting failure. Callers rely on that empty string both
	 * to write blank CSV cells and to make WriteXMLNode leave out empty nodes or attributes.
	 */
	private String GetDate(Date inputDate) {
		if (inputDate == null) {
			return "";
		}

		try {
			return m_XMLDateFormat.format(inputDate);
		} catch (Exception c) {
			return "";
		}
	}

	/**
	 * Writes one element with text content and an optional attribute. A null name or value writes
	 * nothing. An empty value is written only when IncludeNullValues is true, which the custom
	 * name/value pairs use so that each pair keeps both child elements.
	 */
	private void WriteXMLNode(XmlSerializer xmlSerializer, String nameSpace,
			String nodeName, String nodeValue, String attributeName,
			String attributeValue, boolean IncludeNullValues) {

		if (nodeName == null) {
			return;
		}

		if (nodeValue == null) {
			return;
		}

		// Serializer exceptions are caught below and not rethrown, so the caller carries on with
		// the rest of the document.
		try {

			if (!IncludeNullValues) {
				if (nodeValue.compareTo("") == 0) {
					return;
				}
			}

			xmlSerializer.startTag(nameSpace, nodeName);
			// The attribute is written only when both its name and its value are non-empty, so
			// passing GetDate of a null date removes the attribute rather than writing a blank
			// one.
			if (attributeName.compareTo("") != 0
					&& attributeValue.compareTo("") != 0) {
				xmlSerializer.attribute("", attributeName, attributeValue);
			}
			xmlSerializer.text(nodeValue);
			xmlSerializer.endTag(nameSpace, nodeName);

		} catch (Exception c) {

		}

	}

	/**
	 * Shortcut for nodes with no attribute. The empty attribute name fails the check in the full
	 * overload.
	 */
	private void WriteXMLNode(XmlSerializer xmlSerializer, String nameSpace,
			String nodeName, String nodeValue, boolean IncludeNullValues) {
		WriteXMLNode(xmlSerializer, nameSpace, nodeName, nodeValue, "", "",
				IncludeNullValues);
	}

	/**
	 * Finds the value for one custom column in a fixed order: session traits first, then the
	 * linked animal's life data, then activities. Within one list the last matching entry wins,
	 * and a later list is searched only while the value found so far is empty. A name found
	 * nowhere yields "".
	 */
	private String GetTraitValue(String traitName,
			SessionAnimalData sessionAnimal) {
		String traitValue = "";

		if (sessionAnimal.m_customSessionData != null) {
			for (CustomSessionData customSessionData : sessionAnimal.m_customSessionData) {
				if (customSessionData.m_name.compareTo(traitName) == 0) {
					traitValue = customSessionData.m_value;
				}
			}
		}

		if (traitValue.compareTo("") == 0) {
			if (sessionAnimal.m_animalData != null
					&& sessionAnimal.m_animalData.GetCustomLifeTimeData() != null) {
				for (CustomLifeDataValues customSessionData : sessionAnimal.m_animalData
						.GetCustomLifeTimeData()) {
					if (customSessionData.GetName().compareTo(traitName) == 0) {
						traitValue = customSessionData.GetValue();
					}
				}
			}
		}

		if (traitValue.compareTo("") == 0) {
			if (sessionAnimal.m_activites != null) {
				for (CustomSessionData customSessionData : sessionAnimal.m_activites) {
					if (customSessionData.GetName().compareTo(traitName) == 0) {
						traitValue = customSessionData.GetValue();
					}
				}
			}
		}

		return traitValue;
	}

	/**
	 * Reads a CSV file written by WriteToCSV without exportCsv. Key,value header lines set the
	 * session fields and the column counts, the "Animal Id" line supplies the custom column names,
	 * and each later line of 39 or more fields becomes a SessionAnimalData appended to
	 * m_sessionAnimals, which is not cleared first. Any exception, including a bad date in a data
	 * row, ends the load with false, leaving any rows read before it in the list.
	 */
	public boolean LoadFromCSV(String csvFileName, boolean loadAnimals) {
		try {
			File xmlFile = new File(csvFileName);

			FileInputStream fin = new FileInputStream(xmlFile);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fin));

			// These counts come from the length lines and must arrive before the "Animal Id" line,
			// because they decide where each name group starts.
			int lifeDataCount = 0;
			int traitCount = 0;
			int treatmentCount = 0;
			String strLine;
			String[] strSplit;

			List<String> lifedataNames = new ArrayList<String>();
			List<String> traitNames = new ArrayList<String>();
			List<String> treatmentNames = new ArrayList<String>();

			strLine = reader.readLine();

			while (strLine != null) {

				// Header lines are accepted only when splitting gives exactly two fields. A value
				// that is empty, or that contains a comma, leaves the field unchanged.
				if (strLine.startsWith("sessionType,")) {
					strSplit = strLine.split(",");
					if (strSplit.length == 2) {
						// Only draftlist is compared without regard to case, so the "draftList"
						// spelling that WriteToCSV writes maps back correctly, while standard and
						// template must match exactly.
						if (strSplit[1].compareToIgnoreCase("draftlist") == 0) {
							m_sessionType = SessionType.draftlist;
						} else if (strSplit[1].compareTo("standard") == 0) {
							m_sessionType = SessionType.standard;
						} else if (strSplit[1].compareTo("template") == 0) {
							m_sessionType = SessionType.template;
						}
					}
				} else if (strLine.startsWith("session_id,")) {
					strSplit = strLine.split(",");
					if (strSplit.length == 2) {
						m_session_id = strSplit[1];
					}
				} else if (strLine.startsWith("name,")) {
					strSplit = strLine.split(",");
					if (strSplit.length == 2) {
						m_name = strSplit[1];
					}
				} else if (strLine.startsWith("startDate,")) {
					strSplit = strLine.split(",");
					if (strSplit.length == 2) {
						try {
							// A date that fails to parse is ignored and the previous start date
							// stays in place.
							m_startDate = m_XMLDateFormat.parse(strSplit[1]);
						} catch (Exception c) {

						}
					}
				} else if (strLine.startsWith("note,")) {
					strSplit = strLine.split(",");
					if (strSplit.length == 2) {
						m_note = strSplit[1];
					}
				} else if (strLine.startsWith("locationId,")) {
					strSplit = strLine.split(",");
					if (strSplit.length == 2) {
						m_locationId = strSplit[1];
					}
				} else if (strLine.startsWith("session_kind,")) {
					strSplit = strLine.split(",");
					if (strSplit.length == 2) {
						m_session_kind = strSplit[1];
					}
				} else if (strLine.startsWith("lifeData_length,")) {
					strSplit = strLine.split(",");
					if (strSplit.length == 2) {
						try {
							// A non-numeric count is ignored and the count stays 0, which then
							// shifts every later custom column into the group that follows.
							lifeDataCount = Integer.parseInt(strSplit[1]);
						} catch (Exception c) {

						}
					}
				} else if (strLine.startsWith("trait_length,")) {
					strSplit = strLine.split(",");
					if (strSplit.length == 2) {
						try {
							traitCount = Integer.parseInt(strSplit[1]);
						} catch (Exception c) {

						}
					}
				} else if (strLine.startsWith("activities_length,")) {
					strSplit = strLine.split(",");
					if (strSplit.length == 2) {
						try {
							treatmentCount = Integer.parseInt(strSplit[1]);
						} catch (Exception c) {

						}
					}
				} else if (strLine.startsWith("\"Animal Id\",")) {
					// When animals are not wanted, reading stops at the column header line, so
					// only the session header fields are loaded.
					if (loadAnimals) {
						// get the life data, trait and treatment names
						strSplit = strLine.split(",");
						if (strSplit.length >= 39) {
							// Names are split by position. For example, with lifeDataCount 2 and
							// traitCount 1, columns 39 and 40 are life-data names, column 41 is a
							// trait name, and every column from 42 onward is a treatment name.
							for (int nameIndex = 39; nameIndex < 39
									+ lifeDataCount; nameIndex++) {
								lifedataNames.add(StripQuotes(strSplit[nameIndex]));
							}
							for (int nameIndex = 39 + lifeDataCount; nameIndex < 39
									+ lifeDataCount + traitCount; nameIndex++) {
								traitNames.add(StripQuotes(strSplit[nameIndex]));
							}
							for (int nameIndex = 39 + lifeDataCount + traitCount; nameIndex < strSplit.length; nameIndex++) {
								treatmentNames.add(StripQuotes(strSplit[nameIndex]));
							}
						}
					} else {
						break;
					}
				} else {
					// Any line that matches no known key lands here. The createdBy,
					// dateTimeCreated, userName and password lines have fewer than 39 fields and
					// are dropped, as is a data row that ends in empty cells, since split drops
					// trailing empty strings.
					strSplit = strLine.split(",");
					if (strSplit.length >= 39) {
						if (m_sessionAnimals == null) {
							m_sessionAnimals = new ArrayList<SessionAnimalData>();
						}

						SessionAnimalData animalData = new SessionAnimalData();
						AnimalData customerAnimalData = new AnimalData();
						// The columns are read by fixed position, 0 to 38, in the order WriteToCSV
						// writes them. Fields are split on every comma, so a value must not
						// contain a comma.
						String animalId = StripQuotes(strSplit[0]);
						String eid = StripQuotes(strSplit[1]);
						String tag = StripQuotes(strSplit[2]);
						String regionalId = StripQuotes(strSplit[3]);
						String alternateId = StripQuotes(strSplit[4]);
						String group = StripQuotes(strSplit[5]);
						String groupDateUpdated = StripQuotes(strSplit[6]);
						String sex = StripQuotes(strSplit[7]);
						String sexDateUpdated = StripQuotes(strSplit[8]);
						String dob = StripQuotes(strSplit[9]);
						String dobDateUpdated = StripQuotes(strSplit[10]);
						String breed = StripQuotes(strSplit[11]);
						String breedDateUpdated = StripQuotes(strSplit[12]);
						String colour = StripQuotes(strSplit[13]);
						String colourDateUpdated = StripQuotes(strSplit[14]);
						String sire = StripQuotes(strSplit[15]);
						String sireDateUpdated = StripQuotes(strSplit[16]);
						String dam = StripQuotes(strSplit[17]);
						String damDateUpdated = StripQuotes(strSplit[18]);
						String originalLocationId = StripQuotes(strSplit[19]);
						String originalLocationIdDateUpdated = StripQuotes(strSplit[20]);
						String locationFarm = StripQuotes(strSplit[21]);
						String locationFarmDateUpdated = StripQuotes(strSplit[22]);
						String locationProperty = StripQuotes(strSplit[23]);
						String locationPropertyDateUpdated = StripQuotes(strSplit[24]);
						String locationArea = StripQuotes(strSplit[25]);
						String locationAreaDateUpdated = StripQuotes(strSplit[26]);
						String status = StripQuotes(strSplit[27]);
						String statusDateUpdated = StripQuotes(strSplit[28]);
						String weight = StripQuotes(strSplit[29]);
						String weightDateUpdated = StripQuotes(strSplit[30]);
						String conditionScore = StripQuotes(strSplit[31]);
						String conditionScoreDateUpdated = StripQuotes(strSplit[32]);
						String draft = StripQuotes(strSplit[33]);
						String draftDateUpdated = StripQuotes(strSplit[34]);
						String noteString = StripQuotes(strSplit[35]);
						String noteDateUpdated = StripQuotes(strSplit[36]);
						String health = StripQuotes(strSplit[37]);
						String healthDateUpdated = StripQuotes(strSplit[38]);

						customerAnimalData.SetAnimalId(animalId);
						customerAnimalData.SetEid(eid);
						customerAnimalData.SetAnimalTag(tag);
						customerAnimalData.SetRegionalId(regionalId);
						customerAnimalData.SetAlternateId(alternateId);
						customerAnimalData.SetGroup(group);
						// Each update date is parsed only when present. A malformed one throws
						// ParseException out to the method's catch block.
						if (groupDateUpdated.compareTo("") != 0) {
							customerAnimalData.SetGroupDateUpdated(m_XMLDateFormat
									.parse(groupDateUpdated));
						}
						customerAnimalData.SetSex(sex);
						if (sexDateUpdated.compareTo("") != 0) {
							customerAnimalData.SetSexDateUpdated(m_XMLDateFormat
									.parse(sexDateUpdated));
						}
						customerAnimalData.SetDob(dob);
						if (dobDateUpdated.compareTo("") != 0) {
							customerAnimalData.SetDobDateUpdated(m_XMLDateFormat
									.parse(dobDateUpdated));
						}
						customerAnimalData.SetBreed(breed);
						if (breedDateUpdated.compareTo("") != 0) {
							customerAnimalData.SetBreedDateUpdated(m_XMLDateFormat
									.parse(breedDateUpdated));
						}
						customerAnimalData.SetColour(colour);
						if (colourDateUpdated.compareTo("") != 0) {
							customerAnimalData.SetColourDateUpdated(m_XMLDateFormat
									.parse(colourDateUpdated));
						}
						customerAnimalData.SetSire(sire);
						if (sireDateUpdated.compareTo("") != 0) {
							customerAnimalData.SetSireDateUpdated(m_XMLDateFormat
									.parse(sireDateUpdated));
						}
						customerAnimalData.SetDam(dam);
						if (damDateUpdated.compareTo("") != 0) {
							customerAnimalData.SetDamDateUpdated(m_XMLDateFormat
									.parse(damDateUpdated));
						}
						customerAnimalData
								.SetOriginalLocationId(originalLocationId);
						if (originalLocationIdDateUpdated.compareTo("") != 0) {
							customerAnimalData
									.SetOriginalLocationIdDateUpdated(m_XMLDateFormat
											.parse(originalLocationIdDateUpdated));
						}
						customerAnimalData.SetLocationFarm(locationFarm);
						if (locationFarmDateUpdated.compareTo("") != 0) {
							customerAnimalData
									.SetLocationFarmDateUpdated(m_XMLDateFormat
											.parse(locationFarmDateUpdated));
						}
						customerAnimalData
								.SetLocationProperty(locationProperty);
						if (locationPropertyDateUpdated.compareTo("") != 0) {
							customerAnimalData
									.SetLocationPropertyDateUpdated(m_XMLDateFormat
											.parse(locationPropertyDateUpdated));
						}
						customerAnimalData.SetLocationArea(locationArea);
						if (locationAreaDateUpdated.compareTo("") != 0) {
							customerAnimalData
									.SetLocationAreaDateUpdated(m_XMLDateFormat
											.parse(locationAreaDateUpdated));
						}
						customerAnimalData.SetStatus(status);
						if (statusDateUpdated.compareTo("") != 0) {
							customerAnimalData
									.SetStatusDateUpdated(m_XMLDateFormat
											.parse(statusDateUpdated));
						}

						// A non-numeric weight or condition score throws NumberFormatException,
						// which likewise fails the whole load.
						if (weight.compareTo("") != 0) {
							animalData.SetWeight(Double.valueOf(weight));
						}
						if (weightDateUpdated.compareTo("") != 0) {
							animalData.SetWeightDateUpdated(m_XMLDateFormat
									.parse(weightDateUpdated));
						}
						if (conditionScore.compareTo("") != 0) {
							animalData.SetConditionScore(Short
									.valueOf(conditionScore));
						}
						if (conditionScoreDateUpdated.compareTo("") != 0) {
							animalData
									.SetConditionScoreDateUpdated(m_XMLDateFormat
											.parse(conditionScoreDateUpdated));
						}
						animalData.SetDraft(draft);
						if (draftDateUpdated.compareTo("") != 0) {
							animalData.SetDraftDateUpdated(m_XMLDateFormat
									.parse(draftDateUpdated));
						}
						// Notes are stored pipe-separated in this column, and SetNotesString
						// splits them back into the list.
						animalData.SetNotesString(noteString);
						if (noteDateUpdated.compareTo("") != 0) {
							// the note update date is not stored
						}

						animalData.SetHealth(health);
						if (healthDateUpdated.compareTo("") != 0) {
							animalData.SetHealthDateUpdated(m_XMLDateFormat
									.parse(healthDateUpdated));
						}

						// Custom fields exist only past column 38. A row of exactly 39 fields
						// keeps no custom data.
						if (strSplit.length > 39) {
							// now load the lifedata, trait and treatment custom fields
							if (lifeDataCount > 0) {
								if (customerAnimalData.GetCustomLifeTimeData() == null) {
									customerAnimalData
											.SetCustomLifeTimeData(new ArrayList<AnimalData.CustomLifeDataValues>());
								}

								int fieldIndex = 39;
								int nameIndex = 0;
								// Life-data values pair with lifedataNames by offset, so a row
								// needs at least 39 plus lifeDataCount fields or strSplit indexing
								// throws.
								while (fieldIndex < (39 + lifeDataCount)) {
									CustomLifeDataValues customLifeDataValues = new CustomLifeDataValues();
									customLifeDataValues
											.SetName(lifedataNames.get(nameIndex));
									customLifeDataValues
											.SetValue(StripQuotes(strSplit[fieldIndex]));
									customerAnimalData
											.GetCustomLifeTimeData().add(
													customLifeDataValues);
									fieldIndex++;
									nameIndex++;
								}
							}
							if (traitCount > 0) {
								// Each row gets a fresh trait list. Values are placed after the
								// life-data block, in the same order as traitNames.
								animalData.m_customSessionData = new ArrayList<CustomSessionData>();

								int fieldIndex = 39 + lifeDataCount;
								int nameIndex = 0;
								while (fieldIndex < (39 + lifeDataCount + traitCount)) {
									CustomSessionData customSessionData = new CustomSessionData();
									customSessionData.m_name = traitNames
											.get(nameIndex);
									customSessionData.m_value = StripQuotes(strSplit[fieldIndex]);
									animalData.m_customSessionData
											.add(customSessionData);
									fieldIndex++;
									nameIndex++;
								}
							}
							if (treatmentCount > 0) {
								animalData.m_activites = new ArrayList<CustomSessionData>();

								int fieldIndex = 39 + lifeDataCount
										+ traitCount;
								int nameIndex = 0;
								// The number of activity values is set by the row length rather
								// than by treatmentCount. A row with more trailing fields than
								// there are treatment names makes treatmentNames.get throw, which
								// fails the load.
								while (fieldIndex < strSplit.length) {
									CustomSessionData customSessionData = new CustomSessionData();
									customSessionData.m_name = treatmentNames
											.get(nameIndex);
									customSessionData.m_value = StripQuotes(strSplit[fieldIndex]);
									animalData.m_activites
											.add(customSessionData);
									fieldIndex++;
									nameIndex++;
								}
							}
						}

						// The record is linked directly, so the id matching that LoadFromXML
						// performs is not needed for CSV input.
						animalData.m_animalData = customerAnimalData;

						m_sessionAnimals.add(animalData);
					}
				}

				strLine = reader.readLine();
			}

			reader.close();
			fin.close();

			return true;
		} catch (Exception c) {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "LoadCSV ERROR", c.getMessage());
			return false;
		}
	}

	/**
	 * Writes the session to CSV. A first pass over all animals collects distinct custom column
	 * names and counts them per group, and then every animal with linked data is written as one
	 * row. With exportCsv false the output includes the key,value header lines and all 39 fixed
	 * columns that LoadFromCSV expects. With exportCsv true it writes only a 20-column header and
	 * the plain values, without ids or update dates.
	 */
	public boolean WriteToCSV(String csvFileName, boolean exportCsv) {
		try {
			File xmlFile = new File(csvFileName);

			FileOutputStream fout = new FileOutputStream(xmlFile);

			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(fout));

			// One list holds life-data, trait and activity names together. Its order sets the
			// custom column order, and its shared de-duplication means a name seen as life data is
			// not counted again as a trait or an activity.
			List<String> traitNames = new ArrayList<String>();
			int lifeDataCount = 0;
			int traitCount = 0;
			int treatmentCount = 0;
			String namesString = "";

			Log.v("STARTING", "START");
			// work out how many columns to write from the animal entrys
			if (m_sessionAnimals != null) {
				for (SessionAnimalData animalData : m_sessionAnimals) {
					if (animalData.m_animalData != null) {
						if (animalData.m_animalData
								.GetCustomLifeTimeData() != null) {
							for (CustomLifeDataValues customLifeDataValues : animalData.m_animalData
									.GetCustomLifeTimeData()) {
								// indexOf compares with equals, so two names differing only in
								// case become separate columns.
								if (traitNames.indexOf(customLifeDataValues
										.GetName()) < 0) {
									traitNames.add(customLifeDataValues
											.GetName());
									namesString = namesString + ",\""
											+ customLifeDataValues.GetName()
											+ "\"";
									lifeDataCount++;

									Log.v("FOUND LIFE DATA: ",
											customLifeDataValues.GetName());
								}
							}
						}
					}
				}

				for (SessionAnimalData animalData : m_sessionAnimals) {
					if (animalData.m_customSessionData != null) {
						for (CustomSessionData customSessionData : animalData.m_customSessionData) {
							if (traitNames
									.indexOf(customSessionData.GetName()) < 0) {
								traitNames.add(customSessionData.GetName());
								namesString = namesString + ",\""
										+ customSessionData.GetName() + "\"";
								traitCount++;

								Log.v("FOUND TRAIT: ",
										customSessionData.GetName());
							}
						}
					}
				}

				for (SessionAnimalData animalData : m_sessionAnimals) {
					if (animalData.m_activites != null) {
						for (CustomSessionData customSessionData : animalData.m_activites) {
							if (traitNames
									.indexOf(customSessionData.GetName()) < 0) {
								traitNames.add(customSessionData.GetName());
								namesString = namesString + ",\""
										+ customSessionData.GetName() + "\"";
								treatmentCount++;

								Log.v("FOUND ACTIVITY: ",
										customSessionData.GetName());
							}
						}
					}
				}
			}

			Log.v("ENDING", "END");

			// The key,value block mirrors the prefixes LoadFromCSV tests for. userName and
			// password are written with empty values.
			if (!exportCsv) {
				writer.write("createdBy,Android" + "\r\n");
				writer.write("dateTimeCreated,"
						+ GetDate(new java.util.Date()) + "\r\n");
				writer.write("userName," + "\r\n");
				writer.write("password," + "\r\n");

				if (m_sessionType == SessionType.draftlist) {
					// Written as "draftList"; LoadFromCSV accepts it only because its draftlist
					// test ignores case.
					writer.write("sessionType,draftList" + "\r\n");
				} else if (m_sessionType == SessionType.standard) {
					writer.write("sessionType,standard" + "\r\n");
				} else if (m_sessionType == SessionType.template) {
					writer.write("sessionType,template" + "\r\n");
				}
				writer.write("session_id," + m_session_id + "\r\n");
				writer.write("name," + m_name + "\r\n");
				writer.write("startDate," + GetDate(m_startDate) + "\r\n");
				writer.write("note," + m_note + "\r\n");
				writer.write("locationId," + m_locationId + "\r\n");
				writer.write("session_kind," + m_session_kind + "\r\n");

				writer.write("lifeData_length,"
						+ Integer.toString(lifeDataCount) + "\r\n");
				writer.write("trait_length," + Integer.toString(traitCount)
						+ "\r\n");
				writer.write("activities_length,"
						+ Integer.toString(treatmentCount) + "\r\n");

				// The fixed header has 39 quoted names, matching positions 0 to 38 in LoadFromCSV.
				// The custom names are then appended, each already prefixed with a comma.
				writer.write("\"Animal Id\",\"Electronic Id\",\"Animal Tag\",\"NLIS\",\"Alternate Id\",\"Group\",\"When Group Updated\",\"Sex\",\"When Sex Updated\",\"DOB\",\"When DOB Updated\",\"Breed\",\"When Breed Updated\",\"Colour\",\"When Colour Updated\",\"Sire\",\"When Sire Updated\",\"Dam\",\"When Dam Updated\",\"Original PIC\",\"When Original PIC Updated\",\"Farm\",\"When Farm Updated\",\"Property\",\"When Property Updated\",\"Area\",\"When Area Updated\",\"Status\",\"When Status Updated\",\"Weight\",\"When Weight Updated\",\"Condition Score\",\"When Condition Score Updated\",\"Draft\",\"When Draft Updated\",\"Note\",\"When Note Updated\",\"Health\",\"When Health Updated\""
						+ namesString + "\r\n");
			} else {
				// The export header has 20 fixed names, the same fields as the full form minus
				// animal id, alternate id and every update-date column.
				writer.write("\"Electronic Id\",\"Animal Tag\",\"NLIS\",\"Group\",\"Sex\",\"DOB\",\"Breed\",\"Colour\",\"Sire\",\"Dam\",\"Original PIC\",\"Farm\",\"Property\",\"Area\",\"Status\",\"Weight\",\"Condition Score\",\"Draft\",\"Note\",\"Health\""
						+ namesString + "\r\n");
			}

			if (m_sessionAnimals != null) {

				// and write the animal data lines
				for (int animalIndex = 0; animalIndex < m_sessionAnimals.size(); animalIndex++) {
					// Animals with no linked record are skipped entirely, so the number of rows
					// can be smaller than the list size.
					if (m_sessionAnimals.get(animalIndex).m_animalData != null) {
						if (!exportCsv) {
							writer.write("\""
									+ m_sessionAnimals.get(animalIndex).m_animalData
											.GetAnimalId() + "\",");
						}
						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetEid() + "\",");
						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetAnimalTag() + "\",");
						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetRegionalId() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ m_sessionAnimals.get(animalIndex).m_animalData
											.GetAlternateId() + "\",");
						}
						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetGroup() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetGroupDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetSex() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetSexDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetDob() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetDobDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetBreed() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetBreedDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetColour() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetColourDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetSire() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetSireDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetDam() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetDamDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetOriginalLocationId() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetOriginalLocationIdDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetLocationFarm() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetLocationFarmDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetLocationProperty() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetLocationPropertyDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetLocationArea() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetLocationAreaDateUpdated()) + "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_animalData
										.GetStatus() + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetStatusDateUpdated()) + "\",");
						}

						// Every cell is wrapped in double quotes, which StripQuotes removes on
						// reload. Quotes or commas inside a value are not escaped.
						writer.write("\""
								+ Double.toString(m_sessionAnimals.get(
										animalIndex).m_weight) + "\",");

						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_weightDateUpdated)
									+ "\",");
						}

						writer.write("\""
								+ Short.toString(m_sessionAnimals.get(
										animalIndex).m_conditionScore) + "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_conditionScoreDateUpdated)
									+ "\",");
						}

						writer.write("\""
								+ m_sessionAnimals.get(animalIndex).m_draft
								+ "\",");
						if (!exportCsv) {
							writer.write("\""
									+ GetDate(m_sessionAnimals
											.get(animalIndex).m_draftDateUpdated)
									+ "\",");
						}

						// Passing exportCsv as the ui flag gives comma-separated notes for export
						// and pipe-separated notes for the reloadable form.
						writer.write("\""
								+ m_sessionAnimals.get(animalIndex)
										.NotesAsString(exportCsv) + "\",");
						if (!exportCsv) {
							// The note update date is always written as an empty cell, which keeps
							// health at positions 37 and 38.
							writer.write("\"\",");
						}

						// Decides whether health is the last column. If there are no custom
						// columns the row ends there with CRLF; otherwise a comma follows and the
						// custom values finish the row.
						boolean bContinue = false;
						if (traitNames.size() > 0) {
							bContinue = true;
						}
						if (!exportCsv) {
							writer.write("\""
									+ m_sessionAnimals.get(animalIndex).m_health
									+ "\",");
							if (bContinue) {
								writer.write("\""
										+ GetDate(m_sessionAnimals
												.get(animalIndex).m_healthDateUpdated)
										+ "\",");
							} else {
								writer.write("\""
										+ GetDate(m_sessionAnimals
												.get(animalIndex).m_healthDateUpdated)
										+ "\"\r\n");
							}
						} else {
							if (bContinue) {
								writer.write("\""
										+ m_sessionAnimals.get(animalIndex).m_health
										+ "\",");
							} else {
								writer.write("\""
										+ m_sessionAnimals.get(animalIndex).m_health
										+ "\"\r\n");
							}
						}

						// now write the custom life data, trait and activity values
						if (bContinue) {
							// Values are written in header order. GetTraitValue is called for
							// every name in every row, so a missing value becomes an empty quoted
							// cell and all rows keep the same width.
							for (int traitIndex = 0; traitIndex < traitNames
									.size(); traitIndex++) {
								String customTraitValue = GetTraitValue(
										traitNames.get(traitIndex),
										m_sessionAnimals.get(animalIndex));

								// Only the last custom cell closes the row with CRLF. The rest end
								// with a comma.
								if (traitIndex == (traitNames.size() - 1)) {
									writer.write("\"" + customTraitValue
											+ "\"\r\n");
								} else {
									writer.write("\"" + customTraitValue
											+ "\",");
								}
							}
						}
					}
				}
			}
			writer.close();
			fout.close();

			return true;
		} catch (Exception c) {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "WriteCSV ERROR", c.getMessage());
			return false;
		}
	}

	/**
	 * Parses an XML file into SessionData objects, appending each finished session to
	 * importSessions when that list is given. Top-level animal elements outside sessions become
	 * AnimalData records, and animals inside a session become SessionAnimalData entries. After
	 * parsing, each session animal of the last session read is linked to a record whose animal id,
	 * eid, tag, alternate id or regional id equals its m_AnimalId. version 1.0 accepts custom
	 * items anywhere in their section, while 2.0 requires their enclosing list element. Any
	 * exception returns false.
	 */
	public static boolean LoadFromXML(double version, String xmlFileName,
			boolean loadAnimals, ArrayList<SessionData> importSessions) {
		ArrayList<SessionData> sessions = null;

		try {
			if (importSessions == null) {
				sessions = new ArrayList<SessionData>();
			} else {
				sessions = importSessions;
			}

			XmlPullParser parser = Xml.newPullParser();

			File xmlFile = new File(xmlFileName);

			FileInputStream fin = new FileInputStream(xmlFile);

			// With namespace processing off, getName returns the qualified name, so every test
			// below compares against the literal "ads:" prefix and a file using another prefix
			// matches nothing.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(fin, null);

			int eventType = parser.getEventType();

			SessionData sessionData = null;
			SessionAnimalData sessionAnimalData = null;
			List<AnimalData> animalDatas = new ArrayList<AnimalData>();
			AnimalData animalData = null;
			CustomSessionData customSessionData = null;
			List<CustomLifeDataValues> customLifeDataValues = null;
			CustomLifeDataValues customLifeDataValue = null;

			// These flags record which enclosing elements are open. Each START_TAG branch depends
			// on them, and the order of the else-if chain decides which branch claims a tag name
			// that appears at several levels, such as name, eid or note.
			boolean bInSessions = false;
			boolean bInSession = false;
			boolean bInAnimalId = false;
			boolean bInTrait = false;
			boolean bInTraits = false;
			boolean bInDefaultTraits = false;
			boolean bInActivities = false;
			boolean bInActivity = false;
			boolean bInLifeTimeDatas = false;
			boolean bInLifeTimeData = false;
			boolean bInAnimals = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "LoadXML", "Found name: <" + tagName + ">");

					if (tagName.compareTo("ads:sessions") == 0) {
						bInSessions = true;
					} else if ((tagName.compareTo("ads:session") == 0)
							& bInSessions) {
						bInSession = true;
						sessionData = new SessionData();
					} else if (tagName.compareTo("ads:defaultTraits") == 0) {
						bInDefaultTraits = true;
					} else if (tagName.compareTo("ads:defaultTreatments") == 0) {
						// default treatments are ignored
					} else if ((tagName.compareTo("ads:session_id") == 0)
							& bInSession) {
						sessionData.m_session_id = parser.nextText();
					} else if ((tagName.compareTo("ads:name") == 0)
							& bInSession & !bInDefaultTraits & !bInTrait & !bInLifeTimeData) {
						sessionData.m_name = parser.nextText();
					} else if ((tagName.compareTo("ads:startDate") == 0)
							& bInSession) {
						// An unparsable start date becomes the current time instead of failing the
						// load.
						try {
							sessionData.m_startDate = m_XMLDateFormat
									.parse(parser.nextText());
						} catch (Exception c) {
							sessionData.m_startDate = new java.util.Date();
						}
					} else if (tagName.compareTo("ads:note") == 0 & !bInAnimals
							& bInSession) {
						sessionData.m_note = parser.nextText();
					} else if ((tagName.compareTo("ads:locationId") == 0)
							& bInSession) {
						sessionData.m_locationId = parser.nextText();
					} else if ((tagName.compareTo("ads:session_kind") == 0)
							& bInSession) {
						sessionData.m_session_kind = parser.nextText();
					} else if (bInSessions && tagName.compareTo("ads:animals") == 0) {
						if (loadAnimals) {
							if (sessionData.m_sessionAnimals == null) {
								sessionData.m_sessionAnimals = new ArrayList<SessionAnimalData>();
							}
						}
						String attributeValue = parser.getAttributeValue(null,
								"count");
						if (attributeValue != null
								&& attributeValue.compareTo("") != 0) {
							sessionData.m_weightCount = Integer
									.parseInt(attributeValue);
						}
						bInAnimals = true;
					} else if (bInSessions && tagName.compareTo("ads:animal") == 0) {
						if (loadAnimals) {
							sessionAnimalData = new SessionAnimalData();
						}
					} else if (bInSessions && !bInAnimalId
							&& tagName.compareTo("ads:animalId") == 0) {
						if (loadAnimals) {
							bInAnimalId = true;
						}
					} else if (bInAnimalId
							&& tagName.compareTo("ads:animalId") == 0) {
						if (loadAnimals) {
							sessionAnimalData.m_AnimalId = parser.nextText();
						}
					} else if (bInAnimalId && tagName.compareTo("ads:eid") == 0) {
						if (loadAnimals) {
							sessionAnimalData.m_AnimalId = parser.nextText();
						}
					} else if (bInAnimalId && tagName.compareTo("ads:tag") == 0) {
						if (loadAnimals) {
							sessionAnimalData.m_AnimalId = parser.nextText();
						}
					} else if (bInAnimalId
							&& tagName.compareTo("ads:regionalId") == 0) {
						if (loadAnimals) {
							sessionAnimalData.m_AnimalId = parser.nextText();
						}
					} else if (bInAnimalId
							&& tagName.compareTo("ads:alternateId") == 0) {
						if (loadAnimals) {
							sessionAnimalData.m_AnimalId = parser.nextText();
						}
					} else if (bInSessions && tagName.compareTo("ads:weight") == 0) {
						if (loadAnimals) {
							try {
								sessionAnimalData.m_weight = Double
										.valueOf(parser.nextText());
							} catch (Exception c) {
								sessionAnimalData.m_weight = 0.0;
							}
						}
					} else if (bInSessions
							&& tagName.compareTo("ads:conditionScore") == 0) {
						if (loadAnimals) {
							try {
								sessionAnimalData.m_conditionScore = Short
										.valueOf(parser.nextText());
							} catch (Exception c) {
								sessionAnimalData.m_conditionScore = 0;
							}
						}
					} else if (bInSessions && tagName.compareTo("ads:draft") == 0) {
						if (loadAnimals) {
							sessionAnimalData.m_draft = parser.nextText();
						}
					} else if (bInSessions && tagName.compareTo("ads:health") == 0) {
						if (loadAnimals) {
							sessionAnimalData.m_health = parser.nextText();
						}
					} else if (bInSessions
							&& tagName.compareTo("ads:customSessionDatas") == 0) {
						if (loadAnimals) {
							bInTraits = true;
						}
					} else if ((version == 1.0 && bInSessions
							&& tagName.compareTo("ads:customSessionData") == 0 && loadAnimals)
							|| (version == 2.0 && bInSessions && bInTraits
									&& tagName
											.compareTo("ads:customSessionData") == 0 && loadAnimals)) {
						bInTrait = true;
					} else if (bInTrait && tagName.compareTo("ads:name") == 0 && loadAnimals) {
						customSessionData = new CustomSessionData();
						customSessionData.m_name = parser.nextText();
					} else if (bInTrait && tagName.compareTo("ads:value") == 0 && loadAnimals) {
						if (customSessionData != null) {
							customSessionData.m_value = parser.nextText();
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:animals") == 0) {
						if (loadAnimals) {
							if (animalDatas == null) {
								animalDatas = new ArrayList<AnimalData>();
							}
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:animal") == 0) {
						if (loadAnimals) {
							animalData = new AnimalData();
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:animal_id") == 0) {
						if (loadAnimals) {
							animalData.SetAnimalId(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:tag") == 0) {
						if (loadAnimals) {
							animalData.SetAnimalTag(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:eid") == 0) {
						if (loadAnimals) {
							animalData.SetEid(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:regionalId") == 0) {
						if (loadAnimals) {
							animalData.SetRegionalId(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:alternateId") == 0) {
						if (loadAnimals) {
							animalData.SetAlternateId(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:group") == 0) {
						if (loadAnimals) {
							animalData.SetGroup(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:sex") == 0) {
						if (loadAnimals) {
							animalData.SetSex(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:dob") == 0) {
						if (loadAnimals) {
							animalData.SetDob(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:breed") == 0) {
						if (loadAnimals) {
							animalData.SetBreed(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:colour") == 0) {
						if (loadAnimals) {
							animalData.SetColour(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:sire") == 0) {
						if (loadAnimals) {
							animalData.SetSire(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:dam") == 0) {
						if (loadAnimals) {
							animalData.SetDam(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:originalLocationId") == 0) {
						if (loadAnimals) {
							animalData.SetOriginalLocationId(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:locationFarm") == 0) {
						if (loadAnimals) {
							animalData.SetLocationFarm(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:locationProperty") == 0) {
						if (loadAnimals) {
							animalData.SetLocationProperty(parser.nextText());
						}
					} else if (!bInSessions 
							&& tagName.compareTo("ads:locationArea") == 0) {
						if (loadAnimals) {
							animalData.SetLocationArea(parser.nextText());
						}
					} else if (!bInSessions
							&& tagName.compareTo("ads:status") == 0) {
						if (loadAnimals) {
							animalData.SetStatus(parser.nextText());
						}
					} else if (!bInSessions
							&& tagName.compareTo("ads:customLifeTimeDatas") == 0) {
						if (loadAnimals) {
							bInLifeTimeDatas = true;
						}
					} else if ((version == 1.0 && !bInSessions
							&& tagName
									.compareTo("ads:customLifeTimeData") == 0 && loadAnimals)
							|| (version == 2.0 && !bInSessions && bInLifeTimeDatas
									&& tagName.compareTo("ads:customLifeTimeData") == 0 && loadAnimals)) {
						bInLifeTimeData = true;
					} else if (bInLifeTimeData && tagName.compareTo("ads:name") == 0 && loadAnimals) {
						customLifeDataValue = new CustomLifeDataValues();
						customLifeDataValue.SetName(parser.nextText());
					} else if (bInLifeTimeData && tagName.compareTo("ads:value") == 0 && loadAnimals) {
						if (customLifeDataValue != null) {
							customLifeDataValue.SetValue(parser.nextText());
						}
					} else if (bInSessions
							&& tagName.compareTo("ads:treatments") == 0) {
						if (loadAnimals) {
							bInActivities = true;
						}
					} else if ((version == 1.0 && bInSessions
							&& tagName.compareTo("ads:treatment") == 0 && loadAnimals)
							|| (version == 2.0 && bInSessions && bInActivities
									&& tagName.compareTo("ads:treatment") == 0 && loadAnimals)) {
						bInActivity = true;
					} else if (bInActivity && tagName.compareTo("ads:type") == 0) {
						if (loadAnimals) {
							customSessionData = new CustomSessionData();
							customSessionData.m_name = parser.nextText();
							customSessionData.m_value = "Yes";
						}
					} else if (bInAnimals && tagName.compareTo("ads:note") == 0) {
						if (loadAnimals) {
							if (sessionAnimalData.m_notesList == null) {
								sessionAnimalData.m_notesList = new ArrayList<String>();
							}
							sessionAnimalData.m_notesList.add(parser.nextText());
						}
					}

					break;

				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "LoadXML", "Found name: </" + tagName + ">");

					if (tagName.compareTo("ads:sessions") == 0) {
						bInSessions = false;
					} else if (bInSessions
							&& tagName.compareTo("ads:animals") == 0) {
						bInAnimals = false;
					} else if (tagName.compareTo("ads:defaultTraits") == 0) {
						bInDefaultTraits = false;
					} else if (tagName.compareTo("ads:defaultTreatments") == 0) {
						// default treatments are ignored
					} else if (tagName.compareTo("ads:session") == 0) {
						sessions.add(sessionData);
						bInSession = false;
					} else if (bInSessions
							&& tagName.compareTo("ads:animal") == 0) {
						if (loadAnimals) {
							if (sessionData.m_sessionAnimals != null) {
								sessionData.m_sessionAnimals
										.add(sessionAnimalData);
							}
						}
					} else if (!bInSessions && tagName.compareTo("ads:animal") == 0) {
						if (loadAnimals) {
							if (customLifeDataValues != null) {
								animalData
										.SetCustomLifeTimeData(customLifeDataValues);
							}
							if (animalDatas != null) {
								animalDatas.add(animalData);
							}
							customLifeDataValues = null;
						}
					} else if (bInAnimalId
							&& tagName.compareTo("ads:animalId") == 0) {
						if (loadAnimals) {
							bInAnimalId = false;
						}
					} else if (bInTrait
							&& tagName.compareTo("ads:customSessionData") == 0) {
						if (loadAnimals) {
							if (sessionAnimalData.m_customSessionData == null) {
								sessionAnimalData.m_customSessionData = new ArrayList<CustomSessionData>();
							}
							sessionAnimalData.m_customSessionData
									.add(customSessionData);
							bInTrait = false;
						}
					} else if (bInTraits
							&& tagName.compareTo("ads:customSessionDatas") == 0) {
						if (loadAnimals) {
							bInTraits = false;
						}
					} else if (bInActivity
							&& tagName.compareTo("ads:treatment") == 0) {
						if (loadAnimals) {
							if (sessionAnimalData.m_activites == null) {
								sessionAnimalData.m_activites = new ArrayList<CustomSessionData>();
							}
							sessionAnimalData.m_activites
									.add(customSessionData);
							bInActivity = false;
						}
					} else if (bInActivities
							&& tagName.compareTo("ads:treatments") == 0) {
						if (loadAnimals) {
							bInActivities = false;
						}
					} else if (bInLifeTimeDatas
							&& tagName.compareTo("ads:customLifeTimeDatas") == 0) {
						if (loadAnimals) {
							bInLifeTimeDatas = false;
						}
					} else if (bInLifeTimeData
							&& tagName
									.compareTo("ads:customLifeTimeData") == 0) {
						if (loadAnimals) {
							if (customLifeDataValues == null) {
								customLifeDataValues = new ArrayList<AnimalData.CustomLifeDataValues>();
							}
							customLifeDataValues.add(customLifeDataValue);
							bInLifeTimeData = false;
						}
					}

					break;

				}

				// next() moves past the text that nextText has already consumed, so each field is
				// read exactly once.
				eventType = parser.next();
			}

			// link each session animal to its animal record by any matching id
			// A file written without sessions holds no session element.
			if (sessionData != null && sessionData.m_sessionAnimals != null) {
				for (int animalIndex = 0; animalIndex < sessionData.m_sessionAnimals.size(); animalIndex++) {
					for (int animalIndex1 = 0; animalIndex1 < animalDatas
							.size(); animalIndex1++) {
						// Animals with an empty id are never linked, which avoids matching records
						// whose id fields are also empty.
						if (sessionData.m_sessionAnimals.get(animalIndex).m_AnimalId
								.compareTo("") != 0) {
							if (sessionData.m_sessionAnimals.get(animalIndex).m_AnimalId
									.compareTo(animalDatas.get(animalIndex1)
											.GetAnimalId()) == 0) {
								sessionData.m_sessionAnimals.get(animalIndex).m_animalData = animalDatas
										.get(animalIndex1);
								break;
							} else if (sessionData.m_sessionAnimals
									.get(animalIndex).m_AnimalId
									.compareTo(animalDatas.get(animalIndex1)
											.GetEid()) == 0) {
								sessionData.m_sessionAnimals.get(animalIndex).m_animalData = animalDatas
										.get(animalIndex1);
								break;
							} else if (sessionData.m_sessionAnimals
									.get(animalIndex).m_AnimalId
									.compareTo(animalDatas.get(animalIndex1)
											.GetAnimalTag()) == 0) {
								sessionData.m_sessionAnimals.get(animalIndex).m_animalData = animalDatas
										.get(animalIndex1);
								break;
							} else if (sessionData.m_sessionAnimals
									.get(animalIndex).m_AnimalId
									.compareTo(animalDatas.get(animalIndex1)
											.GetAlternateId()) == 0) {
								sessionData.m_sessionAnimals.get(animalIndex).m_animalData = animalDatas
										.get(animalIndex1);
								break;
							} else if (sessionData.m_sessionAnimals
									.get(animalIndex).m_AnimalId
									.compareTo(animalDatas.get(animalIndex1)
											.GetRegionalId()) == 0) {
								sessionData.m_sessionAnimals.get(animalIndex).m_animalData = animalDatas
										.get(animalIndex1);
								break;
							}
						}
					}
				}
			}

			// The stream is closed only on the success path.
			fin.close();

			return true;
		} catch (Exception c) {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "LoadXML ERROR", c.getMessage());
			return false;
		}
	}

	/**
	 * Writes the header, then optionally the animal records and one session, as XML in the schema
	 * namespace bound to the prefix "ads". Only version 1 is written. The text is built in memory
	 * and written to the file in one step at the end, so an exception part way through leaves the
	 * file created but empty.
	 */
	public boolean WriteToXML(double version, String xmlFileName,
			boolean writeAnimals, boolean writeSessions) {
		if (version != 1) {
			return false;
		}

		try {
			File xmlFile = new File(xmlFileName);

			FileOutputStream fout = new FileOutputStream(xmlFile);

			// Serialising into a StringWriter keeps the whole document in memory until the final
			// write.
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter stringWriter = new StringWriter();
			xmlSerializer.setOutput(stringWriter);

			xmlSerializer.startDocument("UTF-8", false);
			// The prefix "ads" must be bound here, because LoadFromXML matches tag names by that
			// literal prefix.
			xmlSerializer.setPrefix("xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			xmlSerializer.setPrefix("ads",
					"http://animaldatainterface.org/Schema/2014/ADI");

			// header
			xmlSerializer.startTag("http://animaldatainterface.org/Schema/2014/ADI",
					"body");

			xmlSerializer.startTag("http://animaldatainterface.org/Schema/2014/ADI",
					"header");
			WriteXMLNode(
					xmlSerializer,
					"http://animaldatainterface.org/Schema/2014/ADI",
					"version",
					Double.toString(version),
					false);
			WriteXMLNode(
					xmlSerializer,
					"http://animaldatainterface.org/Schema/2014/ADI",
					"createdBy",
					"Acme Android App",
					false);
			WriteXMLNode(
					xmlSerializer,
					"http://animaldatainterface.org/Schema/2014/ADI",
					"dateTimeCreated",
					GetDate(new java.util.Date()),
					false);
			// userName and password are passed as empty with IncludeNullValues false, so neither
			// element appears in the output.
			WriteXMLNode(xmlSerializer,
					"http://animaldatainterface.org/Schema/2014/ADI", "userName",
					"", false);
			WriteXMLNode(xmlSerializer,
					"http://animaldatainterface.org/Schema/2014/ADI", "password",
					"", false);
			xmlSerializer.endTag("http://animaldatainterface.org/Schema/2014/ADI",
					"header");

			// This top-level block is what LoadFromXML reads as animal records, keyed by
			// animal_id, tag, eid, alternateId and regionalId for linking.
			if (writeAnimals && m_sessionAnimals != null) {
				xmlSerializer.startTag("http://animaldatainterface.org/Schema/2014/ADI",
						"animals");
				// The count is the full list size, including animals skipped below for having no
				// linked record.
				xmlSerializer.attribute("", "count",
						Integer.toString(m_sessionAnimals.size()));

				for (int animalIndex = 0; animalIndex < m_sessionAnimals
						.size(); animalIndex++) {
					if (m_sessionAnimals.get(animalIndex).m_animalData != null) {
						xmlSerializer
								.startTag(
										"http://animaldatainterface.org/Schema/2014/ADI",
										"animal");

						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"animal_id",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetAnimalId(),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"tag",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetAnimalTag(),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"eid",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetEid(),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"regionalId",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetRegionalId(),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"alternateId",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetAlternateId(),
								false);
						// Each descriptive field carries its update date as a dateUpdated
						// attribute. The attribute is left out when the date is null, and the
						// element is left out when the value is empty.
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"group",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetGroup(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetGroupDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"sex",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetSex(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetSexDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"dob",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetDob(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetDobDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"breed",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetBreed(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetBreedDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"colour",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetColour(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetColourDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"sire",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetSire(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetSireDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"dam",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetDam(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetDamDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"originalLocationId",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetOriginalLocationId(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetOriginalLocationIdDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"locationFarm",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetLocationFarm(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetLocationFarmDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"locationProperty",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetLocationProperty(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetLocationPropertyDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"locationArea",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetLocationArea(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetLocationAreaDateUpdated()),
								false);
						WriteXMLNode(
								xmlSerializer,
								"http://animaldatainterface.org/Schema/2014/ADI",
								"status",
								m_sessionAnimals.get(animalIndex).m_animalData
										.GetStatus(),
								"dateUpdated",
								GetDate(m_sessionAnimals.get(animalIndex).m_animalData
										.GetStatusDateUpdated()),
								false);

						// write the custom lifetime data
						if (m_sessionAnimals.get(animalIndex).m_animalData
								.GetCustomLifeTimeData() != null) {
							xmlSerializer
									.startTag(
											"http://animaldatainterface.org/Schema/2014/ADI",
											"customLifeTimeDatas");

							for (int lifeTimeIndex = 0; lifeTimeIndex < m_sessionAnimals
									.get(animalIndex).m_animalData
									.GetCustomLifeTimeData().size(); lifeTimeIndex++) {

								xmlSerializer
										.startTag(
												"http://animaldatainterface.org/Schema/2014/ADI",
												"customLifeTimeData");

								String dateUpdated = GetDate(m_sessionAnimals
										.get(animalIndex).m_animalData
										.GetCustomLifeTimeData()
										.get(lifeTimeIndex).GetDateUpdated());
								if (dateUpdated.compareTo("") != 0) {
									xmlSerializer.attribute("", "dateUpdated",
											dateUpdated);
								}

								// Name and value are written even when empty, so each item keeps
								// both children for the reader to pair.
								WriteXMLNode(xmlSerializer,
										"http://animaldatainterface.org/Schema/2014/ADI",
										"name",
										m_sessionAnimals.get(animalIndex).m_animalData
												.GetCustomLifeTimeData()
												.get(lifeTimeIndex).GetName(),
										true);
								WriteXMLNode(xmlSerializer,
										"http://animaldatainterface.org/Schema/2014/ADI",
										"value",
										m_sessionAnimals.get(animalIndex).m_animalData
												.GetCustomLifeTimeData()
												.get(lifeTimeIndex).GetValue(),
										true);

								xmlSerializer
										.endTag(
												"http://animaldatainterface.org/Schema/2014/ADI",
												"customLifeTimeData");
							}

							xmlSerializer
									.endTag(
											"http://animaldatainterface.org/Schema/2014/ADI",
											"customLifeTimeDatas");
						}

						xmlSerializer
								.endTag(
										"http://animaldatainterface.org/Schema/2014/ADI",
										"animal");
					}
				}

				xmlSerializer.endTag("http://animaldatainterface.org/Schema/2014/ADI",
						"animals");
			}

			// Exactly one session is written, so the count attribute is fixed at 1.
			if (writeSessions) {

				xmlSerializer.startTag(
						"http://animaldatainterface.org/Schema/2014/ADI",
						"sessions");
				xmlSerializer.attribute("", "count", "1");

				xmlSerializer
						.startTag("http://animaldatainterface.org/Schema/2014/ADI",
								"session");
				// A null type falls into the last branch and is written as standard.
				if (m_sessionType == SessionType.draftlist) {
					xmlSerializer.attribute("", "sessionType", "draftList");
				} else if (m_sessionType == SessionType.template) {
					xmlSerializer.attribute("", "sessionType", "template");
				} else {
					xmlSerializer.attribute("", "sessionType", "standard");
				}
				// A new random UUID is generated on every write, so repeated saves of the same
				// session produce different session_id values.
				WriteXMLNode(
						xmlSerializer,
						"http://animaldatainterface.org/Schema/2014/ADI",
						"session_id",
						UUID.randomUUID().toString(),
						false);
				WriteXMLNode(
						xmlSerializer,
						"http://animaldatainterface.org/Schema/2014/ADI",
						"name",
						m_name,
						false);
				WriteXMLNode(
						xmlSerializer,
						"http://animaldatainterface.org/Schema/2014/ADI",
						"startDate",
						GetDate(m_startDate),
						false);
				WriteXMLNode(xmlSerializer,
						"http://animaldatainterface.org/Schema/2014/ADI",
						"locationId", m_locationId, false);
				WriteXMLNode(
						xmlSerializer,
						"http://animaldatainterface.org/Schema/2014/ADI",
						"session_kind",
						m_session_kind,
						false);

				// The session note sits inside a notes wrapper. The reader finds it because the
				// note is read before the session's animals element opens.
				xmlSerializer.startTag(
						"http://animaldatainterface.org/Schema/2014/ADI",
						"notes");
				WriteXMLNode(xmlSerializer,
						"http://animaldatainterface.org/Schema/2014/ADI", "note",
						m_note, false);
				xmlSerializer
						.endTag("http://animaldatainterface.org/Schema/2014/ADI",
								"notes");

				if (m_sessionAnimals != null) {

					xmlSerializer.startTag(
							"http://animaldatainterface.org/Schema/2014/ADI",
							"animals");
					// LoadFromXML stores this count in m_weightCount.
					xmlSerializer.attribute("", "count",
							Integer.toString(m_sessionAnimals.size()));

					for (int animalIndex = 0; animalIndex < m_sessionAnimals
							.size(); animalIndex++) {
						if (m_sessionAnimals.get(animalIndex).m_animalData != null) {
							xmlSerializer
									.startTag(
											"http://animaldatainterface.org/Schema/2014/ADI",
											"animal");

							// Only eid goes into animalId, so on reload m_AnimalId links the
							// animal to the top-level record with the same eid, or an equal id in
							// another field.
							xmlSerializer
									.startTag(
											"http://animaldatainterface.org/Schema/2014/ADI",
											"animalId");
							WriteXMLNode(
									xmlSerializer,
									"http://animaldatainterface.org/Schema/2014/ADI",
									"eid",
									m_sessionAnimals
											.get(animalIndex).m_animalData
											.GetEid(),
									false);
							xmlSerializer
									.endTag(
											"http://animaldatainterface.org/Schema/2014/ADI",
											"animalId");

							// The measurement's own date goes in a recorded attribute, which is
							// left out when that date is null.
							WriteXMLNode(
									xmlSerializer,
									"http://animaldatainterface.org/Schema/2014/ADI",
									"weight",
									Double.toString(m_sessionAnimals.get(
											animalIndex).m_weight),
									"recorded",
									GetDate(m_sessionAnimals.get(animalIndex).m_weightDateUpdated),
									false);
							WriteXMLNode(xmlSerializer,
									"http://animaldatainterface.org/Schema/2014/ADI",
									"conditionScore", Short
											.toString(m_sessionAnimals
													.get(animalIndex).m_conditionScore), "recorded",
									GetDate(m_sessionAnimals.get(animalIndex).m_conditionScoreDateUpdated), false);
							WriteXMLNode(
									xmlSerializer,
									"http://animaldatainterface.org/Schema/2014/ADI",
									"draft",
									m_sessionAnimals.get(animalIndex).m_draft,
									"recorded",
									GetDate(m_sessionAnimals.get(animalIndex).m_draftDateUpdated),
									false);

							xmlSerializer
									.startTag(
											"http://animaldatainterface.org/Schema/2014/ADI",
											"notes");
							if (m_sessionAnimals.get(animalIndex).m_notesList != null) {
								for (int noteIndex = 0; noteIndex < m_sessionAnimals
										.get(animalIndex).m_notesList.size(); noteIndex++) {
									// Passing "" as the attribute value means no recorded
									// attribute is written on notes.
									WriteXMLNode(
											xmlSerializer,
											"http://animaldatainterface.org/Schema/2014/ADI",
											"note",
											m_sessionAnimals
													.get(animalIndex).m_notesList
													.get(noteIndex),
											"recorded",
											"",
											false);
								}
							}
							xmlSerializer.endTag(
									"http://animaldatainterface.org/Schema/2014/ADI",
									"notes");

							WriteXMLNode(
									xmlSerializer,
									"http://animaldatainterface.org/Schema/2014/ADI",
									"health",
									m_sessionAnimals.get(animalIndex).m_health,
									"recorded",
									GetDate(m_sessionAnimals.get(animalIndex).m_healthDateUpdated),
									false);

							// The wrapper is written even when the animal has no traits, leaving
							// an empty customSessionDatas element.
							xmlSerializer
									.startTag(
											"http://animaldatainterface.org/Schema/2014/ADI",
											"customSessionDatas");

							if (m_sessionAnimals.get(animalIndex).m_customSessionData != null) {
								for (int traitIndex = 0; traitIndex < m_sessionAnimals
										.get(animalIndex).m_customSessionData.size(); traitIndex++) {

									xmlSerializer
											.startTag(
													"http://animaldatainterface.org/Schema/2014/ADI",
													"customSessionData");

									String dateUpdated = GetDate(m_sessionAnimals
											.get(animalIndex).m_customSessionData
											.get(traitIndex).GetDateUpdated());
									if (dateUpdated.compareTo("") != 0) {
										xmlSerializer.attribute("", "recorded",
												dateUpdated);
									}
									WriteXMLNode(
											xmlSerializer,
											"http://animaldatainterface.org/Schema/2014/ADI",
											"name",
											m_sessionAnimals
													.get(animalIndex).m_customSessionData
													.get(traitIndex).GetName(),
											true);
									WriteXMLNode(
											xmlSerializer,
											"http://animaldatainterface.org/Schema/2014/ADI",
											"value",
											m_sessionAnimals
													.get(animalIndex).m_customSessionData
													.get(traitIndex)
													.GetValue(), true);

									xmlSerializer
											.endTag(
													"http://animaldatainterface.org/Schema/2014/ADI",
													"customSessionData");
								}
							}

							xmlSerializer
									.endTag(
											"http://animaldatainterface.org/Schema/2014/ADI",
											"customSessionDatas");

							// Unlike traits, the treatments wrapper appears only when an activity
							// list exists.
							if (m_sessionAnimals.get(animalIndex).m_activites != null) {

								xmlSerializer
										.startTag(
												"http://animaldatainterface.org/Schema/2014/ADI",
												"treatments");

								for (int treatmentIndex = 0; treatmentIndex < m_sessionAnimals
										.get(animalIndex).m_activites.size(); treatmentIndex++) {
									xmlSerializer
											.startTag(
													"http://animaldatainterface.org/Schema/2014/ADI",
													"treatment");
									String recordedDate = GetDate(m_sessionAnimals
											.get(animalIndex).m_activites
											.get(treatmentIndex)
											.GetDateUpdated());
									if (recordedDate.compareTo("") != 0) {
										xmlSerializer
												.attribute("", "recorded", recordedDate);
									}
									// Only the activity name is written. Its value is not saved,
									// and LoadFromXML restores it as "Yes".
									WriteXMLNode(
											xmlSerializer,
											"http://animaldatainterface.org/Schema/2014/ADI",
											"type",
											m_sessionAnimals.get(animalIndex).m_activites
													.get(treatmentIndex).GetName(),
											true);
									xmlSerializer
											.endTag(
													"http://animaldatainterface.org/Schema/2014/ADI",
													"treatment");
								}

								xmlSerializer
										.endTag(
												"http://animaldatainterface.org/Schema/2014/ADI",
												"treatments");
							}

							// The time the animal was seen is written last. LoadFromXML has no
							// branch for datetime, so it is not read back.
							WriteXMLNode(
									xmlSerializer,
									"http://animaldatainterface.org/Schema/2014/ADI",
									"datetime",
									GetDate(m_sessionAnimals.get(animalIndex).m_dateSeen),
									false);

							xmlSerializer
									.endTag(
											"http://animaldatainterface.org/Schema/2014/ADI",
											"animal");
						}
					}

					xmlSerializer.endTag(
							"http://animaldatainterface.org/Schema/2014/ADI",
							"animals");
				}

				xmlSerializer
						.endTag("http://animaldatainterface.org/Schema/2014/ADI",
								"session");
				xmlSerializer
						.endTag("http://animaldatainterface.org/Schema/2014/ADI",
								"sessions");
			}

			xmlSerializer
					.endTag("http://animaldatainterface.org/Schema/2014/ADI",
							"body");

			xmlSerializer.endDocument();
			xmlSerializer.flush();

			// getBytes with no argument encodes with the platform default charset.
			fout.write(stringWriter.toString().getBytes());

			fout.close();

			return true;
		} catch (Exception c) {
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "WriteXML ERROR", c.getMessage());
			return false;
		}
	}

	/**
	 * Fixed-capacity trait tally: two parallel arrays of seven slots, with traitTableCount
	 * starting at zero.
	 */
	protected static class TraitTable {
		protected String[] traits;
		protected int[] traitCounts;
		protected int traitTableCount;

		protected TraitTable() {
			traits = new String[7];
			traitCounts = new int[7];
			traitTableCount = 0;
		}
	}
}
