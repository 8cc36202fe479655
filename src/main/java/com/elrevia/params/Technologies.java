package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Technologies that are used the communication with a card. This defines which 
 * components we can communicate with. 
 */
public enum Technologies implements Parcelable {
	
	/**
	 * Advant communication component.
	 */
	ADVANT("advant"),

	/**
	 * Mifare Classic communication component.
	 */
	MIFARE_CLASSIC("mifareClassic"),
	
	/**
	 * Mifare Desfire communication component.
	 */
	MIFARE_DESIRE("mifareDesfire"), 
	
	/**
	 * BLE communication component.
	 */
	BLE("ble");

	/**
	 * The name associated with the technology.
	 */
	private String name;

	/**
	 * Instance for the Parcelable.
	 */
	public static final Creator<Technologies> CREATOR = new Creator<Technologies>() {
		public Technologies[] newArray(final int size) {
			return new Technologies[size];
		}

		public Technologies createFromParcel(final Parcel in) {
			// The value must be an ordinal from writeToParcel. Anything outside 0..3 throws
			// ArrayIndexOutOfBoundsException.
			return Technologies.values()[in.readInt()];
		}
	};

	/**
	 * Constructor for the Technology name.
	 * 
	 * @param name
	 *            of the technology
	 */
	Technologies(final String name) {
		this.name = name;
	}

	/**
	 * @return String representation of the name of the technology
	 */
	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Only the ordinal is written, so constant order is part of the parcel format.
		out.writeInt(ordinal());
	}

	/**
	 * Returns the technology identifier that matches the string definition.
	 * 
	 * @param name
	 *            a {@linkplain String} with the definition.
	 * 
	 * @return The technology that represents the {@code definition}.
	 */
	public static Technologies fromString(final String name) {
		// Case-insensitive match, e.g. "MIFAREDESFIRE" gives MIFARE_DESIRE. Null or an unknown
		// name returns null.
		if ((name != null)) {
			for (Technologies tech : Technologies.values()) {

				if (name.equalsIgnoreCase(tech.name)) {
					return tech;
				}
			}
		}

		return null;
	}
}
