package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The enumeration defines the type of the secure element.
 * Initialise with the secure elements name so that we get the enumeration on return.
 */
public enum SeType implements Parcelable
{
	/**
	 * SD card secure element.
	 */
	SDCARD("SDCARD"), 

	/**
	 * Secure element reached over BLE.
	 */
	BLE("BLE"), 

	/**
	 * USIM secure element.
	 */
	USIM("USIM");

	/**
	 * The name associated with the secure element type.
	 */
	String name;

	/**
	 * Instance for the Parcelable.
	 */
	public static final Creator<SeType> CREATOR = new Creator<SeType>()
	{
		public SeType[] newArray(final int size)
		{
			return new SeType[size];
		}

		public SeType createFromParcel(final Parcel in)
		{
			// The value must be an ordinal from writeToParcel. Anything outside 0..2 throws
			// ArrayIndexOutOfBoundsException.
			return SeType.values()[in.readInt()];
		}
	};

	/**
	 * Constructor the SE Type.
	 * 
	 * @param name
	 *            The name of the SE type
	 */
	SeType(final String name)
	{
		this.name = name;
	}


	/**
	 *
	 * For the Secure Element type, returns the name.
	 *
	 * @return {@linkplain String}
	 */
	public String getName()
	{
		return name;
	}

	/**
	 *
	 * Returns the SE Type that matches the name.
	 *
	 * @param name
	 *            a {@linkplain String} with the name.
	 *
	 * @return The Secure Element Type that represents the {@code name}.
	 */
	public static SeType fromString(final String name)
	{
		// Case-insensitive lookup, e.g. "usim" gives USIM. Null or no match returns null.
		if ((name != null))
		{
			for (SeType sdt : SeType.values())
			{

				if (name.equalsIgnoreCase(sdt.name))
				{
					return sdt;
				}
			}

		}

		return null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// Only the ordinal is written, so the declaration order is part of the parcel format.
		out.writeInt(ordinal());
	}
}
