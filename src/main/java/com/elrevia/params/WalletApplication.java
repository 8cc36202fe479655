package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Describes the information about a wallet application. 
 */
public class WalletApplication implements Parcelable, Serializable
{
	/**
	 * Used only by Java serialisation. serialise() writes its own byte format and does not depend
	 * on it.
	 */
	private static final long serialVersionUID = 1L;

	private String walletAppId;

	private String parentId;

	private AppStatus appStatus;

	private String metadataVersion;

	private WalletMetadata metadata;

	private Technologies technologyName;

	private SeType seType;

	private int qualifier;
	
	/**
	 * Flags written before each string to mark whether it is null.
	 */
	private static final int SERIALISE_STRING_NULL = 0x00;
	/**
	 * On reading, only 0 means null. Any other flag value is taken to mean a UTF string follows.
	 */
	private static final int SERIALISE_STRING_NOT_NULL = 0x01;

	/**
	 * Instance for the Parcelable.
	 */
	public static final Parcelable.Creator<WalletApplication> CREATOR = new Parcelable.Creator<WalletApplication>()
	{
		public WalletApplication[] newArray(int size)
		{
			return new WalletApplication[size];
		}

		public WalletApplication createFromParcel(final Parcel in)
		{
			return new WalletApplication(in);
		}
	};

	/**
	 * Creates a WalletApplication via the constructor parameters.
	 * 
	 * @param walletAppId
	 *            the wallet id of the app
	 * @param parentId
	 *            the parent id of the app
	 * @param status
	 *            the current status of the app
	 * @param metadataVersion
	 *            the metadata version of the app
	 * @param metadata
	 *            the metadata for the app
	 * @param tech
	 *            the technology of the app
	 * @param seType
	 *            the secure element type of the app
	 * @param qualifier
	 *            the qualifier of the app
	 */
	public WalletApplication(
			String walletAppId,
			String parentId,
			AppStatus status,
			String metadataVersion,
			WalletMetadata metadata,
			Technologies tech,
			SeType seType,
			int qualifier)
	{
		super();
		this.walletAppId = walletAppId;
		this.parentId = parentId;
		this.appStatus = status;
		this.metadataVersion = metadataVersion;
		this.metadata = metadata;
		this.technologyName = tech;
		this.seType = seType;
		this.qualifier = qualifier;
	}

	/**
	 * Creates a WalletApplication via a Parcel that contains app details.
	 * 
	 * @param in
	 *            the Parcel that contains app params
	 */
	private WalletApplication(final Parcel in)
	{
		// Fields must be read in exactly the order writeToParcel writes them.
		this.walletAppId = in.readString();
		this.parentId = in.readString();
		this.appStatus = in.readParcelable(AppStatus.class.getClassLoader());
		this.metadataVersion = in.readString();
		this.metadata = in.readParcelable(WalletMetadata.class.getClassLoader());
		this.technologyName = in.readParcelable(Technologies.class.getClassLoader());
		this.seType = in.readParcelable(SeType.class.getClassLoader());
		this.qualifier = in.readInt();
	}
	
	/**
	 * Private constructor of a WalletApplication.
	 */
	private WalletApplication() {}

	/**
	 * Returns the wallet app id of the app.
	 * 
	 * @return the wallet app id
	 */
	public String getWalletAppId()
	{
		return walletAppId;
	}

	/**
	 * Returns the parent id of the app.
	 * 
	 * @return the parent id
	 */
	public String getParentId()
	{
		return parentId;
	}

	/**
	 * Returns the current install state of the app.
	 * 
	 * @return the current install state
	 */
	public AppStatus getAppStatus()
	{
		return appStatus;
	}

	/**
	 * Returns the metadata version of the app.
	 * 
	 * @return the metadata version
	 */
	public String getMetadataVersion()
	{
		return metadataVersion;
	}

	/**
	 * Returns the metadata of the app.
	 * 
	 * @return the metadata
	 */
	public WalletMetadata getMetadata()
	{
		return metadata;
	}

	/**
	 * Returns the technology of the app.
	 * 
	 * @return the technology
	 */
	public Technologies getTechnologyName()
	{
		return technologyName;
	}
	
	/**
	 * Returns the secure element type of the app.
	 * 
	 * @return the secure element type
	 */
	public SeType getSeType()
	{
		return seType;
	}
	
	/**
	 * Returns the qualifier of the app.
	 * 
	 * @return qualifier
	 */
	public int getQualifier()
	{
		return qualifier;
	}

	/**
	 * Gets the walletId, metadata version, status and qualifier of the app.
	 * 
	 * @return the app info
	 */
	public WalletApplicationInfo getWalletAppInfo()
	{
		return new WalletApplicationInfo(
				this.walletAppId,
				this.metadataVersion,
				this.appStatus, 
				this.qualifier);
	}

	/**
	 * Merges the information from the given wallet application into this
	 * wallet application.
	 * 
	 * @param apptoMerge
	 *            the wallet application to merge
	 */
	public void mergeApp(final WalletApplication apptoMerge)
	{
		// Null or empty strings and null enums in apptoMerge leave this object's current values
		// unchanged.
		if (apptoMerge.parentId != null && !apptoMerge.parentId.isEmpty())
		{
			this.parentId = apptoMerge.parentId;
		}
		
		if (apptoMerge.appStatus != null)
		{
			this.appStatus = apptoMerge.appStatus;
		}

		if (apptoMerge.technologyName != null)
		{
			this.technologyName = apptoMerge.technologyName;
		}

		if (apptoMerge.seType != null)
		{
			this.seType = apptoMerge.seType;
		}

		if (apptoMerge.metadataVersion != null && !apptoMerge.metadataVersion.isEmpty())
		{
			this.metadataVersion = apptoMerge.metadataVersion;
		}

		if (apptoMerge.metadata != null && this.metadata == null)
		{
			// With no metadata of its own, this app adopts the incoming metadata.
			this.metadata = apptoMerge.metadata;
		}
		else if (apptoMerge.metadata != null)
		{
			// Metadata is merged into the existing object, not replaced.
			this.metadata.mergeMetadata(apptoMerge.getMetadata());
		}
		
		// Copied every time because an int has no empty value; a 0 from apptoMerge replaces this
		// qualifier.
		this.qualifier = apptoMerge.qualifier;
	}

	@Override
	public String toString()
	{
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("WalletApplication [walletAppId=").append(walletAppId).append(", parentId=").append(parentId)
				.append(", appStatus=").append(appStatus).append(", metadataVersion=").append(metadataVersion)
				.append(", metadata=").append(metadata).append(", technologyName=").append(technologyName)
				.append(", seType=").append(this.seType)
				.append(", qualifier=").append(this.qualifier)
				.append("]");
		
		return sBuilder.toString();
	}

	@Override
	public int describeContents()
	{
		return 0; // Not used
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// Order must match the Parcel constructor.
		out.writeString(walletAppId);
		out.writeString(parentId);
		out.writeParcelable(appStatus, flags);
		out.writeString(metadataVersion);
		out.writeParcelable(metadata, flags);
		out.writeParcelable(technologyName, flags);
		out.writeParcelable(seType, flags);
		out.writeInt(qualifier);
	}
	
	/**
	 * Serialises the app into an output stream byte array.
	 * 
	 * @return Byte array from the output stream.
	 */
	public byte[] serialise()
	{
		// Layout: flagged strings for walletAppId, parentId and metadataVersion, then the status,
		// technology and SE type names. After those come an int qualifier, an int length and the
		// metadata bytes. deserialise reads them back in the same order.
		ByteArrayOutputStream strayStream = new ByteArrayOutputStream();
		DataOutputStream outstream = new DataOutputStream(strayStream);

		try
		{
			// Write all the content of the wallet application to the data stream which will be written to the byte array. Start with
			// the basic data items i.e. strings.
			writeUTF(outstream, walletAppId);
			writeUTF(outstream, parentId);
			writeUTF(outstream, metadataVersion);
			
			String temp = null;
			if (this.appStatus != null)
			{
				// Enums are stored by name rather than ordinal, so stored bytes still read back
				// correctly if constants are reordered.
				temp = appStatus.getName();
			}
			writeUTF(outstream, temp);
			
			temp = null;
			if (this.technologyName != null)
			{
				temp = technologyName.getName();
			}
			writeUTF(outstream, temp);
			
			temp = null;
			if (this.seType != null)
			{
				temp = seType.getName();
			}
			writeUTF(outstream, temp);
			outstream.writeInt(this.qualifier);
			
			// Write the metadata.
			byte[] metadataBuffer = this.metadata == null ? new byte[0] : this.metadata.serialise();
			// The length prefix lets deserialise size the metadata buffer. Null metadata is
			// written as length 0, which deserialise reads back as null.
			outstream.writeInt(metadataBuffer.length);
			outstream.write(metadataBuffer);
		}
		catch (IOException e)
		{
			// On an IOException, the bytes written so far are still returned.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				outstream.close();
			}
			catch (Exception e)  // Ignore exception here.
			{
				
			}
		}

		// Taken after closing the DataOutputStream, which flushes it. Closing a
		// ByteArrayOutputStream has no effect, so toByteArray still works.
		byte[] retval = strayStream.toByteArray();

		try
		{
			strayStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return retval;
	}
	
	/**
	 * Function to wrap around the default UTF write call, so that a null string 
	 * can be written. A flag telling whether a string follows is written first.
	 */
	private void writeUTF(final DataOutputStream outStream, final String strToUse) throws IOException
	{
		if (strToUse == null)
		{
			// Example: null writes 00 00 00 00. "ab" writes 00 00 00 01, then the two-byte length
			// 00 02, then 61 62.
			outStream.writeInt(SERIALISE_STRING_NULL);
		}
		else
		{
			outStream.writeInt(SERIALISE_STRING_NOT_NULL);
			outStream.writeUTF(strToUse);
		}
	}
	
	/**
	 * returns a Wallet Application from a byte array.
	 * 
	 * @param inBuffer
	 *            the byte buffer
	 * 
	 * @return a Wallet Application
	 * @throws IOException can't read from stream.
	 */
	public static WalletApplication deserialise(final byte[] inBuffer) throws IOException
	{
		// Stray object.
		WalletApplication retval = new WalletApplication();
		
		// Put the buffer into a stream so we can read all of the content.
		ByteArrayInputStream strayStream = new ByteArrayInputStream(inBuffer);
		DataInputStream instream = new DataInputStream(strayStream);
		
		try
		{
			// Get all the strings.
			retval.walletAppId = readUTF(instream);
			retval.parentId = readUTF(instream);
			retval.metadataVersion = readUTF(instream);
			
			// Enums that we store as strings.
			retval.appStatus = AppStatus.fromString(readUTF(instream));
			retval.technologyName = Technologies.fromString(readUTF(instream));
			retval.seType = SeType.fromString(readUTF(instream));
			
			// Other single value.
			retval.qualifier = instream.readInt();
			
			// Metadata.
			int mdbuflen = instream.readInt();
			// The length comes from the buffer itself; a negative value throws
			// NegativeArraySizeException.
			byte[] mdbuf = new byte[mdbuflen];
			instream.read(mdbuf, 0, mdbuflen);
			retval.metadata = mdbuflen == 0 ? null : WalletMetadata.deserialse(mdbuf);
		}
		finally
		{
			try
			{
				instream.close();
			}
			catch (IOException e)
			{
				
			}
			
			try
			{
				strayStream.close();
			}
			catch (IOException e)
			{
				
			}
		}
		return retval;
	}

	/**
	 * Function to wrap around the default UTF read call, so that a null string 
	 * written by writeUTF is read back as null.
	 */
	private static String readUTF(final DataInputStream inputStream) throws IOException
	{
		// Read an integer which tells us if we have a string or not.
		switch (inputStream.readInt())
		{
			// Any non-zero flag is taken to mean a string follows.
			case SERIALISE_STRING_NULL:
				return null;
			default:
				return inputStream.readUTF();
		}
	}
}
