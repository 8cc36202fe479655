/*
 * Holds metadata as twelve nullable strings, a list of image strings and a map of extra named
 * values, and moves it between processes and storage. There are two transport paths: the Android
 * Parcel path, where writeToParcel is paired with the private Parcel constructor through CREATOR,
 * and a byte-array format written by serialise and read by deserialse. The byte format starts with
 * a version tag so that data without one can still be read. Values can also be set by field name
 * through reflection. One instance can absorb another through mergeMetadata, where a null clears a
 * value and an empty one leaves it alone.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalletMetadata implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String name; // name
	private String companyname; // companyname
	private String icon;
	private String validfrom;
	private String validto;
	private String description;
	private String category;
	private List<String> images;
	private String remarks;
	private String creatorusername;
	private String creatortimestamp;
	private String modifierusername;
	private String modifiertimestamp;

	/**
	 * Free-form extra values keyed by name. serialise keeps only String, Long, Integer and
	 * Object[] values, while the Parcel path hands the whole map to Java serialization instead.
	 */
	private Map<String, Object> customParameters;
	
	/**
	 * Every string starts as empty rather than null and both collections start empty. A fresh
	 * instance merged into another therefore changes nothing, and deserialse can add straight into
	 * the collections.
	 */
	public WalletMetadata ()
	{		
		super ();
		
		name		= "";
		
		companyname 		= "";
		icon 				= "";
		validfrom 			= "";
		validto			= "";
		description		= "";
		category 		= "";
		images		= new ArrayList<String> ();
		remarks			= "";
		creatorusername 			= "";
		creatortimestamp 			= "";
		modifierusername 			= "";
		modifiertimestamp 			= "";

 		customParameters = new HashMap<String, Object>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompanyName() {
		return companyname;
	}

	public void setCompanyName(String companyName) {
		this.companyname = companyName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getValidFrom() {
		return validfrom;
	}

	public void setValidFrom(String validFrom) {
		this.validfrom = validFrom;
	}

	public String getValidTo() {
		return validto;
	}

	public void setValidTo(String validTo) {
		this.validto = validTo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Returns the held list itself, so changes made through it alter this object.
	 */
	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getCreatorUserName() {
		return creatorusername;
	}

	public void setCreatorUserName(String creatorUserName) {
		this.creatorusername = creatorUserName;
	}

	public String getCreatorTimestamp() {
		return creatortimestamp;
	}

	public void setCreatorTimestamp(String creatorTimestamp) {
		this.creatortimestamp = creatorTimestamp;
	}

	public String getModifierUserName() {
		return modifierusername;
	}

	public void setModifierUserName(String modifierUserName) {
		this.modifierusername = modifierUserName;
	}

	public String getModifierTimestamp() {
		return modifiertimestamp;
	}

	public void setModifierTimestamp(String modifierTimestamp) {
		this.modifiertimestamp = modifierTimestamp;
	}

	public Map<String, Object> getCustomParameters()
	{
		return customParameters;
	}

	public void setCustomParameters(Map<String, Object> customParameters)
	{
		this.customParameters = customParameters;
	}

	/**
	 * Sets a field by its declared Java name through reflection, so fieldName must match names
	 * such as companyname, not the getter names. An unknown name, or a value whose type the field
	 * cannot hold, is caught and leaves the object unchanged.
	 */
	public void setField( String fieldName, Object value )
	{
		try
		{
			// The String "null" is stored as a real null, so setField("icon", "null") leaves icon
			// null rather than holding that text.
			if ( value instanceof String && value.equals( "null" ) )
			{
				value = null;
			}
			else
				if ( value instanceof Number && ((String)(value = value.toString())).equals( "null" ) )
				{
					// The condition above has already replaced any Number with its toString text,
					// so setField("name", 5) stores the String "5".
					value = null;
				}

			// images is a List, so the single value, cast to String, is wrapped in a new
			// one-element list that replaces any existing images rather than adding to them.
			if ( value != null && fieldName.equals( "images" ) )
			{
				String previousSingleValue = (String) value;
				value = new ArrayList<String>();
				((List<String>)value).add( previousSingleValue );
			}

			Field field = WalletMetadata.class.getDeclaredField( fieldName );
	
			// Needed because every field is private; without it set throws IllegalAccessException,
			// which is caught and leaves the field unchanged.
			field.setAccessible( true );
			field.set( this, value );
		}
		catch (SecurityException se)
		{
			
		}
		catch (NoSuchFieldException nsfe)
		{
			
		}
		catch (IllegalArgumentException iae)
		{
			StringBuilder sb = new StringBuilder();

			sb.append( "IllegalArgumentException: Value to be set: " );
			sb.append( value.toString() );
		}
		catch (IllegalAccessException iae)
		{
			
		}
		
	}
	
	/**
	 * Stores the given list itself, with no wrapping and no "null" handling. Of the declared
	 * fields, only images has a List type.
	 */
	public void setListField( String fieldName, List<Object> value )
	{
		try
		{
			Field field = WalletMetadata.class.getDeclaredField( fieldName );
	
			field.setAccessible( true );
			field.set( this, value );
		}
		catch (SecurityException se)
		{
			
		}
		catch (NoSuchFieldException nsfe)
		{
			
		}
		catch (IllegalArgumentException iae)
		{
			StringBuilder sb = new StringBuilder();

			sb.append( "IllegalArgumentException: Value to be set: " );
			sb.append( value.toString() );
		}
		catch (IllegalAccessException iae)
		{
			
		}
	}
	
	/**
	 * Copies each field from metadataToMerge by one rule: a null in the source clears the target,
	 * an empty string or empty list keeps the target's value, and anything else overwrites it. For
	 * example, a source with name "", icon null and category "x" keeps this name, nulls this icon
	 * and sets category to "x". metadataToMerge itself must not be null.
	 */
	public void mergeMetadata( WalletMetadata metadataToMerge )
	{
		if ( metadataToMerge.name == null )
		{
			name = null;
		}
		else
		if ( !metadataToMerge.name.isEmpty() )
		{
			name = metadataToMerge.name;
		}
		
		if ( metadataToMerge.category == null )
		{
			category = null;
		}
		else
		if ( !metadataToMerge.category.isEmpty() )
		{
			category = metadataToMerge.category;
		}

		if ( metadataToMerge.companyname == null )
		{
			companyname = null;
		}
		else
		if ( !metadataToMerge.companyname.isEmpty() )
		{
			companyname = metadataToMerge.companyname;
		}

		if ( metadataToMerge.description == null )
		{
			description = null;
		}
		else
		if ( !metadataToMerge.description.isEmpty() )
		{
			description = metadataToMerge.description;
		}

		if ( metadataToMerge.icon == null )
		{
			icon = null;
		}
		else
		if ( !metadataToMerge.icon.isEmpty() )
		{
			icon = metadataToMerge.icon;
		}

		if ( metadataToMerge.remarks == null )
		{
			remarks = null;
		}
		else
		if ( !metadataToMerge.remarks.isEmpty() )
		{
			remarks = metadataToMerge.remarks;
		}

		if ( metadataToMerge.validto == null )
		{
			validto = null;
		}
		else
		if ( !metadataToMerge.validto.isEmpty() )
		{
			validto = metadataToMerge.validto;
		}

		if ( metadataToMerge.validfrom == null )
		{
			validfrom = null;
		}
		else
		if ( !metadataToMerge.validfrom.isEmpty() )
		{
			validfrom = metadataToMerge.validfrom;
		}

		if ( metadataToMerge.creatortimestamp == null )
		{
			creatortimestamp = null;
		}
		else
		if ( !metadataToMerge.creatortimestamp.isEmpty() )
		{
			creatortimestamp = metadataToMerge.creatortimestamp;
		}

		if ( metadataToMerge.creatorusername == null )
		{
			creatorusername = null;
		}
		else
		if ( !metadataToMerge.creatorusername.isEmpty() )
		{
			creatorusername = metadataToMerge.creatorusername;
		}

		if ( metadataToMerge.modifiertimestamp == null )
		{
			modifiertimestamp = null;
		}
		else
			if ( !metadataToMerge.modifiertimestamp.isEmpty() )
			{
				modifiertimestamp = metadataToMerge.modifiertimestamp;
			}

		if ( metadataToMerge.modifierusername == null )
		{
			modifierusername = null;
		}
		else
		if ( !metadataToMerge.modifierusername.isEmpty() )
		{
			modifierusername = metadataToMerge.modifierusername;
		}

		// Custom parameters are merged key by key rather than replaced, so keys found only in this
		// object survive.
		mergeCustomParameters( metadataToMerge.getCustomParameters() );

		if ( metadataToMerge.images == null )
		{
			images = null;
		}
		else
		if ( !metadataToMerge.images.isEmpty() )
		{
			images = metadataToMerge.images;
		}
	}

	private void mergeCustomParameters(
		Map<String, Object> paramsToMerge )
	{
		customParameters.putAll( paramsToMerge ); // new takes precedence here
	}

	@Override
	public String toString() 
	{
		return "WalletMetadata ["
				+ "name=" + name
				+ ", companyname=" + companyname 
				+ ", icon=" + icon
				+ ", validfrom=" + validfrom
				+ ", validto=" + validto
				+ ", description=" + description
				+ ", category=" + category
				+ ", images=" + images
				+ ", remarks=" + remarks
				+ ", creatorusername=" + creatorusername
				+ ", creatortimestamp=" + creatortimestamp
				+ ", modifierusername=" + modifierusername
				+ ", modifiertimestamp=" + modifiertimestamp
				+ ", customParameters=" + customParameters + "]";
	}

	public int describeContents() 
	{
		return 0;
	}

	/**
	 * Write order here is the read order of the private Parcel constructor, with images right
	 * after category. The two must change together, or every later value lands in the wrong field.
	 */
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString( name );
		dest.writeString( companyname );
		dest.writeString( icon );
		dest.writeString( validfrom );
		dest.writeString( validto );
		dest.writeString( description );
		dest.writeString( category );
		dest.writeStringList( images );
		dest.writeString( remarks );
		dest.writeString( creatorusername );
		dest.writeString( creatortimestamp );
		dest.writeString( modifierusername );
		dest.writeString( modifiertimestamp );
	
		// The custom map is turned into bytes by Java serialization and written as an explicit
		// length followed by the array, so the reader can size its buffer before calling
		// readByteArray.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream( bos );
			
			oos.writeObject( customParameters );

			byte[] data = bos.toByteArray();
			
			dest.writeInt( data.length );
			
			dest.writeByteArray( data );
		}
		catch (IOException ioe)
		{
			// Nothing was written yet: an empty array keeps the reader in step and its map empty
			dest.writeInt( 0 );
			dest.writeByteArray( new byte[0] );
		}
	}
	
	/**
	 * Reached through CREATOR and reads values in writeToParcel's order.
	 */
	private WalletMetadata( Parcel in )
	{	
		name = in.readString();
		companyname = in.readString();
		icon = in.readString();
		validfrom = in.readString();
		validto = in.readString();
		description = in.readString();
		category = in.readString();
		
		// readStringList fills an existing list, so one is created first.
		images = new ArrayList<String>();
		
		in.readStringList( images );
		
		remarks = in.readString();
		creatorusername = in.readString();
		creatortimestamp = in.readString();
		modifierusername = in.readString();
		modifiertimestamp = in.readString();
		
		// Kept as an empty map if the parcelled parameters cannot be read
		customParameters = new HashMap<String, Object>();
		
		// len is the count written just before the array, and the buffer must be exactly that size
		// for readByteArray to accept it.
		int len = in.readInt(); 
		
		byte[] buffer = new byte[len];
		
		in.readByteArray( buffer );
		
		ByteArrayInputStream bis = new ByteArrayInputStream( buffer );
		
		try
		{
			ObjectInputStream ois = new ObjectInputStream( bis );
	
			customParameters = (Map<String, Object>) ois.readObject();
		}
		catch (IOException ioe)
		{
			
		}
		catch (ClassNotFoundException cnfe)
		{
			
		}
	}

	/**
	 * Writes the format read by deserialse: the version tag in DataOutputStream's own writeUTF
	 * form, then the twelve strings, then images, then custom parameters. Each string goes through
	 * the private writeUTF, so "ab" becomes int 1, int 2 and two bytes, ten bytes in all, while
	 * null is a single int 0. On an IOException the stack trace is printed and the bytes written
	 * so far are returned.
	 */
	public byte[] serialise()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream( baos );

		try
		{
			// always write latest data version. up to deserialisation to work out correct version.
			daos.writeUTF( DataVersion.TWO.getTag() );

			// This string order must match deserialse exactly. It differs from the Parcel order,
			// where images sit after category.
			writeUTF( daos, name );
			writeUTF( daos, companyname );
			writeUTF( daos, icon );
			writeUTF( daos, validfrom );
			writeUTF( daos, validto );
			writeUTF( daos, description );
			writeUTF( daos, category );
			writeUTF( daos, remarks );
			writeUTF( daos, creatorusername );
			writeUTF( daos, creatortimestamp );
			writeUTF( daos, modifierusername );
			writeUTF( daos, modifiertimestamp );
			
			// A null list is written as count -1 so deserialse can restore null, while an empty
			// list writes count 0.
			if ( images == null )
			{
				daos.writeInt( SERIALISE_OBJECT_NULL );
			}
			else
			{
				daos.writeInt( images.size() );
				
				for (String s : images)
				{
					writeUTF( daos, s );
				}
			}
			if ( customParameters == null )
			{
				daos.writeInt( SERIALISE_OBJECT_NULL );
			}
			else
			{
				// (String customparamname, Object customparamvalue)
				
				// Write the size of the hash so we will know how many key/value pairs to restore to customParameters
				// on deserialise
				daos.writeInt( customParameters.size() );
				
				// Each entry is written as the key as a flagged string, then the value with its
				// type code. Iteration order does not matter because the reader puts entries back
				// by key.
				for ( Map.Entry<String, Object> customparam : customParameters.entrySet() )
				{
					writeUTF(daos, customparam.getKey());
					writeCustomObjectBytes(daos, customparam.getValue());
				}
			}			
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try	{ daos.close(); } catch ( Exception e ) { }
		}

		byte[] data = baos.toByteArray();

		try { baos.close(); } catch ( IOException ioe ) { }

		return data;
	}

	/**
	 * A type code leads each custom value, and -1 in that slot marks null. The string flags 0 and
	 * 1 lead each string in a different slot, so the shared value 0 never clashes with the STRING
	 * type code.
	 */
	private static final int SERIALISE_PARAM_TYPE_STRING = 0;
	private static final int SERIALISE_PARAM_TYPE_LONG = 1;
	private static final int SERIALISE_PARAM_TYPE_INTEGER = 2;
	private static final int SERIALISE_PARAM_TYPE_ARRAY = 3;
	private static final int SERIALISE_OBJECT_NULL = -1;
	private static final int SERIALISE_STRING_NULL = 0;
	private static final int SERIALISE_STRING_NOT_NULL = 1;


	/**
	 * Writes one value as a type code then its payload, recursing for Object[] so arrays may nest.
	 * For example, new Object[]{"a", 7} becomes 3 and 2, then 0 with the flagged string "a", then
	 * 2 and 7. Any other value, including null, a Boolean or a List, is written as -1 alone and
	 * comes back as null.
	 */
	private void writeCustomObjectBytes(DataOutputStream dos, Object customParamObject) throws IOException
	{
		if(customParamObject instanceof String)
		{
			dos.writeInt( SERIALISE_PARAM_TYPE_STRING );
			writeUTF(dos, (String)customParamObject );				
		}
		else if (customParamObject instanceof Long)
		{
			dos.writeInt( SERIALISE_PARAM_TYPE_LONG );
			dos.writeLong((Long)customParamObject);
		}
		else if (customParamObject instanceof Integer)
		{
			dos.writeInt( SERIALISE_PARAM_TYPE_INTEGER );
			dos.writeInt((Integer)customParamObject);
		}
		else if (customParamObject instanceof Object[])
		{
			dos.writeInt( SERIALISE_PARAM_TYPE_ARRAY );

			Object[] someObjects = (Object[])customParamObject;
			dos.writeInt( someObjects.length );
			for (Object o : someObjects)
			{
				writeCustomObjectBytes(dos, o);
			}
		}
		else
		{
			// unsupported types are written as null
			dos.writeInt(SERIALISE_OBJECT_NULL);
		}
	}

	// Write 'toWrite' to this data stream
	private void writeUTF(DataOutputStream dos, String toWrite) throws IOException
	{
		// The leading flag keeps null and empty apart: null is int 0 alone, while "" is int 1
		// followed by length 0.
		if ( toWrite == null )
		{
			dos.writeInt( SERIALISE_STRING_NULL );
		}
		else
		{
			dos.writeInt( SERIALISE_STRING_NOT_NULL );
			// The length counts UTF-8 bytes, not chars, so "é" has length 2.
			byte[] bytes = toWrite.getBytes("UTF-8");
			int size = bytes.length;
			dos.writeInt(size);
			dos.write(bytes, 0, size);
		}
	}

	/**
	 * Reads serialise's bytes into a fresh instance, so images and customParameters are filled by
	 * adding to their empty starting collections. Read errors propagate as IOException after both
	 * streams are closed in finally.
	 */
	public static WalletMetadata deserialse(byte[] metadata) throws IOException
	{
		WalletMetadata md = new WalletMetadata();
		ByteArrayInputStream bais = new ByteArrayInputStream( metadata );
		DataInputStream din = new DataInputStream( bais );		
		try
		{
			din.mark(Integer.MAX_VALUE); // We may need to reset the stream if we didn't find a data version
			
			// The tag is read in DataInputStream.readUTF's 2-byte-length form. Anything that does
			// not match a known tag is treated as untagged version ONE data, and the stream is
			// rewound to its first byte.
			DataVersion dataVersion = DataVersion.fromTag(din.readUTF());
			
			if(dataVersion == DataVersion.ONE)
			{
				// No data version tag was included in the data. Reset to re-read properly
				din.reset();
			}
			
			// Same twelve-string order as serialise; each read uses the string form of the
			// detected version.
			md.name = readUTF(din, dataVersion);
			md.companyname = readUTF(din, dataVersion);
			md.icon = readUTF(din, dataVersion);
			md.validfrom = readUTF(din, dataVersion);
			md.validto = readUTF(din, dataVersion);
			md.description = readUTF(din, dataVersion);
			md.category = readUTF(din, dataVersion);
			md.remarks = readUTF(din, dataVersion);
			md.creatorusername = readUTF(din, dataVersion);
			md.creatortimestamp = readUTF(din, dataVersion);
			md.modifierusername = readUTF(din, dataVersion);
			md.modifiertimestamp = readUTF(din, dataVersion);
			
			int numImages = din.readInt();
			
			// -1 restores null; any other count adds that many strings to the constructor's empty
			// list.
			if ( numImages == SERIALISE_OBJECT_NULL )
			{
				md.images = null;
			}
			else
			{
				for (int i = 0; i < numImages; i++)
				{
					String image = readUTF(din, dataVersion);
					md.images.add(image);
				}				
			}
			
			int customParams = din.readInt();
			
			if ( customParams == SERIALISE_OBJECT_NULL )
			{
				md.customParameters = null;
			}
			else
			{
				// Each pair is a flagged key then a typed value, and a repeated key keeps the last
				// value read.
				for ( int i = 0; i < customParams; i++ )
				{
					String customParamName = readUTF(din, dataVersion);
					Object customParamValue = readCustomParamObject(din, dataVersion);				

					md.customParameters.put( customParamName, customParamValue);
				}
			}
		}
		finally
		{
			try
			{
				din.close();
			}
			catch( IOException ioe ){}

			try
			{
				bais.close();
			}
			catch( IOException ioe ){}
		}

		return md;
	}

	private static DataVersion getDataVersion(byte[] metadata) throws IOException
	{
		DataVersion dataVersion;
		
		ByteArrayInputStream bais = new ByteArrayInputStream(metadata);
		DataInputStream din = new DataInputStream(bais);
		try{
			dataVersion = DataVersion.fromTag(din.readUTF());
			
		}
		finally
		{
			din.close();
			bais.close();
		}
		return dataVersion;
	}

	/**
	 * Reads one value written by writeCustomObjectBytes, recursing for arrays. Long and Integer
	 * codes come back as boxed Long and Integer. A code of -1, or any unknown code, returns null
	 * without reading further, which matches the writer since nothing follows -1.
	 */
	private static Object readCustomParamObject(DataInputStream din, DataVersion dataVersion) throws IOException
	{
		Object the_object = null;
		int objectType = din.readInt();
		
		switch(objectType)
		{
		case SERIALISE_PARAM_TYPE_STRING:
			the_object = readUTF(din, dataVersion);
			break;
		case SERIALISE_PARAM_TYPE_LONG:
			the_object = din.readLong();
			break;
		case SERIALISE_PARAM_TYPE_INTEGER:
			the_object = din.readInt();
			break;
		case SERIALISE_PARAM_TYPE_ARRAY:
			int numObjects = din.readInt();
			// numObjects comes from the data, e.g. 2 for a two-element array, and each element is
			// then read with its own type code.
			Object[] some_objects = new Object[numObjects];
			for (int j = 0; j < numObjects; j++)
			{
				Object o = readCustomParamObject(din, dataVersion);
				some_objects[j] = o;
			}
			
			the_object = some_objects;		
			break;
		}
		
		return the_object;
	}

	// Read from this data stream to a UTF string
	private static String readUTF(DataInputStream din, DataVersion dataVersion) throws IOException
	{
		String theString = null;
		// Any flag other than 1, normally 0, means null and nothing else follows.
		int isNull = din.readInt();
		
		if ( isNull == SERIALISE_STRING_NOT_NULL)
		{
			// Version ONE data holds each string in DataInputStream.writeUTF's 2-byte-length form
			// after the flag. Version TWO holds an int byte count then raw UTF-8 bytes.
			switch(dataVersion){
				case ONE:
					theString = din.readUTF();
					break;
				case TWO:
					int numBytes = din.readInt();
					// A count of 0 gives the empty string, keeping "" distinct from null across a
					// round trip.
					if(numBytes == 0) 
					{
						theString = "";
						break;
					}
					else {
						byte[] bs = new byte[numBytes];
						din.read(bs, 0, numBytes);
						theString = new String(bs, "UTF-8");
					}
					break;
				}
		}
		
		return theString;
	}

	/**
	 * Android looks up this public static field to rebuild instances from a Parcel, and
	 * createFromParcel delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<WalletMetadata> CREATOR
		= new Parcelable.Creator<WalletMetadata>() 
	{
		public WalletMetadata createFromParcel(Parcel in) 
		{
			return new WalletMetadata( in );
		}
		
		public WalletMetadata[] newArray(int size) 
		{
			return new WalletMetadata[size];
		}
	};
	
	// Enum to add backward compatibility to later changes
	enum DataVersion{
		ONE(""),			// version:1 not specifically tagged in deserialised data
		TWO("DATA_VERSION_2");		// version:2 requires tag in deserialised data
		
		private String tag = "";
		
		private DataVersion(String tag)
		{
			this.tag = tag;
		}
		
		public final String getTag()
		{
			return tag;
		}
		
		/**
		 * Matches the tag case-insensitively against each version's tag. Null or unmatched text
		 * falls back to ONE, which is how untagged data is recognised.
		 */
		public static DataVersion fromTag(String tag)
		{
			if(tag != null)
			{
				for(DataVersion dv : DataVersion.values())
				{
					if(tag.equalsIgnoreCase(dv.tag))
					{
						return dv;
					}
				}
			}
			// Presume that the tag is not included, meaning data version is the original 1 version
			return DataVersion.ONE;
		}
	}
}
