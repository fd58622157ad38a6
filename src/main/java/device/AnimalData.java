/*
 * Holds one animal's record as string fields, per-field update dates and a list of named custom
 * values, and fills a list of such records by streaming an XML file. LoadFromXML walks the pull
 * parser's events. It creates a record on each ads:animal start tag, fills fields from the text of
 * known child elements, and appends the record when the ads:animal end tag arrives. Custom
 * life-time data blocks are tracked with a flag and a current entry, both kept across loop
 * iterations until the block's end tag.
 */
package device;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AnimalData
{
	/**
	 * Name/value pair with an update date. LoadFromXML builds one from the ads:name and ads:value
	 * elements inside a custom life-time data block and sets only the name and value.
	 */
	public static class CustomLifeDataValues
	{
		private String m_name;
		private String m_value;
		private Date m_DateUpdated;
		
		public String GetName() { return m_name; }
		public String GetValue() { return m_value; }
		public Date GetDateUpdated() { return m_DateUpdated; }
		
		public void SetName( String s ) { m_name = s; }
		public void SetValue( String s ) { m_value = s; }
		public void SetDateUpdated( Date s ) { m_DateUpdated = s; }
	}
	
	/* members */
	private String m_animalId = "", m_tag = "", m_eid = "", m_regionalId = "", m_alternateId = "", 
			m_group = "", m_sex = "", m_dob = "", m_breed = "", m_colour = "", m_sire = "", 
			m_dam = "", m_originalTag = "", m_originalLocationId = "", m_locationFarm = "", 
			m_locationProperty = "", m_locationArea = "", m_donorDam = "", m_animalNote = "", 
			m_status = "";
	/**
	 * Each date pairs with the string field of the same stem. The dates stay null until their
	 * setter is called, while the string fields start empty, so their getters return "" rather
	 * than null until set.
	 */
	private Date m_groupDateUpdated,
			m_sexDateUpdated, 
			m_dobDateUpdated, 
			m_breedDateUpdated, 
			m_colourDateUpdated, 
			m_sireDateUpdated, 
			m_damDateUpdated, 
			m_originalTagDateUpdated, 
			m_originalLocationIdDateUpdated, 
			m_locationFarmDateUpdated, 
			m_locationPropertyDateUpdated, 
			m_locationAreaDateUpdated, 
			m_donorDamDateUpdated, 
			m_animalNoteDateUpdated, 
			m_statusDateUpdated;
			
	/**
	 * Null until the first custom life-time data block closes in LoadFromXML, which creates the
	 * list lazily, or until SetCustomLifeTimeData replaces it.
	 */
	private List<CustomLifeDataValues> m_customLifeTimeData;
	
	public String GetAnimalId() { return m_animalId; }
	public String GetAnimalTag() { return m_tag; }
	public String GetEid() { return m_eid; }
	public String GetRegionalId() { return m_regionalId; }
	public String GetAlternateId() { return m_alternateId; }
	public String GetGroup() { return m_group; }
	public String GetSex() { return m_sex; }
	public String GetDob() { return m_dob; }
	public String GetBreed() { return m_breed; }
	public String GetColour() { return m_colour; }
	public String GetSire() { return m_sire; }
	public String GetDam() { return m_dam; }
	public String GetOriginalTag() { return m_originalTag; }
	public String GetOriginalLocationId() { return m_originalLocationId; }
	public String GetLocationFarm() { return m_locationFarm; }
	public String GetLocationProperty() { return m_locationProperty; }
	public String GetLocationArea() { return m_locationArea; }
	public String GetDonorDam() { return m_donorDam; }
	public String GetAnimalNote() { return m_animalNote; }
	public String GetStatus() { return m_status; }
	
	public Date GetGroupDateUpdated( ) { return m_groupDateUpdated; }
	public Date GetSexDateUpdated( ) { return m_sexDateUpdated; }
	public Date GetDobDateUpdated( ) { return m_dobDateUpdated; }
	public Date GetBreedDateUpdated( ) { return m_breedDateUpdated; }
	public Date GetColourDateUpdated( ) { return m_colourDateUpdated; }
	public Date GetSireDateUpdated( ) { return m_sireDateUpdated; }
	public Date GetDamDateUpdated( ) { return m_damDateUpdated; }
	public Date GetOriginalTagDateUpdated( ) { return m_originalTagDateUpdated; }
	public Date GetOriginalLocationIdDateUpdated( ) { return m_originalLocationIdDateUpdated; }
	public Date GetLocationFarmDateUpdated( ) { return m_locationFarmDateUpdated; }
	public Date GetLocationPropertyDateUpdated( ) { return m_locationPropertyDateUpdated; }
	public Date GetLocationAreaDateUpdated( ) { return m_locationAreaDateUpdated; }
	public Date GetDonorDamDateUpdated( ) { return m_donorDamDateUpdated; }
	public Date GetAnimalNoteDateUpdated( ) { return m_animalNoteDateUpdated; }
	public Date GetStatusDateUpdated( ) { return m_statusDateUpdated; }
	
	/**
	 * Returns the field's own list, so changes made by the caller show up in this record; it may
	 * be null.
	 */
	public List<CustomLifeDataValues> GetCustomLifeTimeData() { return m_customLifeTimeData; }
	
	public void SetAnimalId( String s ) { m_animalId = s; }
	public void SetAnimalTag( String s ) { m_tag = s; }
	public void SetEid( String s ) { m_eid = s; }
	public void SetRegionalId( String s ) { m_regionalId = s; }
	public void SetAlternateId( String s ) { m_alternateId = s; }
	public void SetGroup( String s ) { m_group = s; }
	public void SetSex( String s ) { m_sex = s; }
	public void SetDob( String s ) { m_dob = s; }
	public void SetBreed( String s ) { m_breed = s; }
	public void SetColour( String s ) { m_colour = s; }
	public void SetSire( String s ) { m_sire = s; }
	public void SetDam( String s ) { m_dam = s; }
	public void SetOriginalTag( String s ) { m_originalTag = s; }
	public void SetOriginalLocationId( String s ) { m_originalLocationId = s; }
	public void SetLocationFarm( String s ) { m_locationFarm = s; }
	public void SetLocationProperty( String s ) { m_locationProperty = s; }
	public void SetLocationArea( String s ) { m_locationArea = s; }
	public void SetDonorDam( String s ) { m_donorDam = s; }
	public void SetAnimalNote( String s ) { m_animalNote = s; }
	public void SetStatus( String s ) { m_status = s; }
	
	public void SetGroupDateUpdated( Date s ) { m_groupDateUpdated = s; }
	public void SetSexDateUpdated( Date s ) { m_sexDateUpdated = s; }
	public void SetDobDateUpdated( Date s ) { m_dobDateUpdated = s; }
	public void SetBreedDateUpdated( Date s ) { m_breedDateUpdated = s; }
	public void SetColourDateUpdated( Date s ) { m_colourDateUpdated = s; }
	public void SetSireDateUpdated( Date s ) { m_sireDateUpdated = s; }
	public void SetDamDateUpdated( Date s ) { m_damDateUpdated = s; }
	public void SetOriginalTagDateUpdated( Date s ) { m_originalTagDateUpdated = s; }
	public void SetOriginalLocationIdDateUpdated( Date s ) { m_originalLocationIdDateUpdated = s; }
	public void SetLocationFarmDateUpdated( Date s ) { m_locationFarmDateUpdated = s; }
	public void SetLocationPropertyDateUpdated( Date s ) { m_locationPropertyDateUpdated =s;  }
	public void SetLocationAreaDateUpdated( Date s ) { m_locationAreaDateUpdated = s; }
	public void SetDonorDamDateUpdated( Date s ) { m_donorDamDateUpdated = s; }
	public void SetAnimalNoteDateUpdated( Date s ) { m_animalNoteDateUpdated = s; }
	public void SetStatusDateUpdated( Date s ) { m_statusDateUpdated = s; }
	
	public void SetCustomLifeTimeData( List<CustomLifeDataValues> s ) { m_customLifeTimeData = s; }
	
		
	/**
	 * Parses the file at sXMLFileName and appends one AnimalData per ads:animal element to
	 * animaldataList. Returns true once the end of the document is reached and false after any
	 * exception, which is logged. Records appended before a failure stay in the list.
	 */
	public static boolean LoadFromXML( String sXMLFileName, ArrayList<AnimalData> animaldataList )
	{
		try
		{
			// A null argument is replaced by a local list so parsing can still run, but records
			// then go only into that local list.
			if ( animaldataList == null )
				animaldataList = new ArrayList<AnimalData>();
			
			XmlPullParser parser = Xml.newPullParser();
			
			File file = new File( sXMLFileName );
			FileInputStream fis = new FileInputStream( file );
			
			// With namespace processing off, getName returns the prefixed name, which is why every
			// comparison below includes the ads: prefix.
			parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput( fis, null );
			
			// These three variables carry state across loop iterations: the record being filled,
			// the current custom entry, and whether a custom block is open.
			AnimalData animaldata = null;
			CustomLifeDataValues customLifeData = null;
			boolean bReadingCustomLifeTimeData = false;
			String tagName = "";
			
			int eventType = parser.getEventType( );
			
			while( eventType != XmlPullParser.END_DOCUMENT )
			{
				switch( eventType )
				{
					case XmlPullParser.END_TAG:
					{
						tagName = parser.getName();
						// Appends the record built since the matching start tag. The next
						// ads:animal start creates a new object, so this one is not modified
						// again.
						if ( tagName.compareTo( "ads:animal" ) == 0 )
						{
							if ( animaldataList != null )
								animaldataList.add( animaldata );
						}
						else
						{
							// End tags of simple fields never reach this switch because nextText
							// already consumed them, so inside a custom block only the block's own
							// closing tag matters.
							if ( bReadingCustomLifeTimeData )
							{
								if ( tagName.compareTo( "ads:customLifeTimeData" ) == 0 )
								{
									// The list is created on first use, so an animal with no
									// custom blocks keeps a null list.
									if ( animaldata.m_customLifeTimeData == null )
										animaldata.m_customLifeTimeData = new ArrayList<AnimalData.CustomLifeDataValues>();
									
									// Adds one entry per block. If a block holds two ads:name
									// elements, each creates a new entry and only the last one is
									// added.
									animaldata.m_customLifeTimeData.add( customLifeData );
									
									bReadingCustomLifeTimeData = false;
								}
							}
						}
					}
					break;
				
					case XmlPullParser.START_TAG:
					{
						tagName = parser.getName();
						// ads:animals only makes sure a list exists and carries no data. A field
						// element that arrives before any ads:animal start leaves animaldata null,
						// so its setter throws and the method returns false.
						if ( tagName.compareTo( "ads:animals" ) == 0 )
						{
							if ( animaldataList == null )
								animaldataList = new ArrayList<AnimalData>( );
						}	
						else if ( tagName.compareTo( "ads:animal" ) == 0 )
							animaldata = new AnimalData( );
						else if ( tagName.compareTo( "ads:animal_id" ) == 0 )
							animaldata.SetAnimalId( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:tag" ) == 0 )
							animaldata.SetAnimalTag( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:eid" ) == 0 )
							animaldata.SetEid( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:regionalId" ) == 0 )
							animaldata.SetRegionalId( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:alternateId" ) == 0 )
							animaldata.SetAlternateId( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:group" ) == 0 )
							animaldata.SetGroup( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:sex" ) == 0 )
							animaldata.SetSex( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:dob" ) == 0 )
							animaldata.SetDob( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:breed" ) == 0 )
							animaldata.SetBreed( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:colour" ) == 0 )
							animaldata.SetColour( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:sire" ) == 0 )
							animaldata.SetSire( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:dam" ) == 0 )
							animaldata.SetDam( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:originalLocationId" ) == 0 )
							animaldata.SetOriginalLocationId( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:locationFarm" ) == 0 )
							animaldata.SetLocationFarm( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:locationProperty" ) == 0 )
							animaldata.SetLocationProperty( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:locationArea" ) == 0 )
							animaldata.SetLocationArea( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:status" ) == 0 )
							animaldata.SetStatus( parser.nextText( ) );
						else if ( tagName.compareTo( "ads:customLifeTimeData" ) == 0 )
						{
							// Only sets the flag. The entry itself is created when the ads:name
							// child arrives, so ads:name must come before ads:value for the value
							// to be kept.
							bReadingCustomLifeTimeData = true;
							
						}
						else
						{
							if ( bReadingCustomLifeTimeData )
							{
								// ads:name and ads:value are read only while a custom block is
								// open; outside one they fall through and are ignored.
								if ( tagName.compareTo( "ads:name" ) == 0 )
								{
									customLifeData = new AnimalData.CustomLifeDataValues( );
									customLifeData.SetName( parser.nextText() );
								}
								else if ( tagName.compareTo( "ads:value" ) == 0 )
								{
									// Guards against a value that comes before any name in the
									// file, which is skipped rather than throwing.
									if ( customLifeData != null )
										customLifeData.SetValue( parser.nextText( ) );
								}
							}
						}
					}
					break;
				}
				
				// Advances to the next event. After nextText the parser sits on the field's end
				// tag, so this call moves past it.
				eventType = parser.next( );
			}
			
			fis.close( );
		}
		catch( Exception ex )
		{
			// Logs the exception message at verbose level; the caller sees only the false return.
			utils.LogMsg( utils.LOG_MESSAGE_VERBOSE, "Animal LoadXML ERROR", ex.getMessage() );
			return false;
		}
		return true;
	}
}
