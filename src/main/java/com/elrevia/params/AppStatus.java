package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes the status of the app that is used.
 */
public enum AppStatus implements Parcelable
{
	/**
	 * Parcels carry only the ordinal, so reordering or inserting constants changes what stored
	 * parcels read back as. serialise() stores the names instead.
	 */
	DEPLOYED("deployed"), 
	AVAILABLE("available"), 
	REMOVED("removed"),
	DEPLOY_IN_PROGRESS("deployInProgress"), 
	REMOVE_IN_PROGRESS("removeInProgress"),
	REJECTED("rejected"), 
	REQUEST_ADD("requestAdd"), 
	REQUEST_REMOVE("requestRemove");

	/**
	 * The name associated with the install state.
	 */
	private String appStatus;

	/**
	 * Instance for the Parcelable.
	 */
	public static final Creator<AppStatus> CREATOR = new Creator<AppStatus>()
	{
		public AppStatus[] newArray(final int size)
		{
			return new AppStatus[size];
		}

		public AppStatus createFromParcel(final Parcel in)
		{
			// The value must be an ordinal written by writeToParcel. Anything outside 0..7 throws
			// ArrayIndexOutOfBoundsException.
			return AppStatus.values()[in.readInt()];
		}
	};

	/**
	 * Constructor for App Status.
	 * @param appStatus the name of the status
	 */
	AppStatus(final String appStatus)
	{
		this.appStatus = appStatus;
	}

	/**
	 * @return The name of the App Status.
	 */
	public String getName()
	{
		return appStatus;
	}

	/**
	 * 
	 * Returns the appStatus that matches the string definition.
	 * 
	 * @param appStatus
	 *            a {@linkplain String} with the appStatus.
	 * 
	 * @return The AppStatus that represents the {@code definition}.
	 */
	public static AppStatus fromString(final String appStatus)
	{
		// The match ignores case, e.g. "DEPLOYED" gives DEPLOYED. A null or unknown name returns
		// null rather than throwing.
		if ((appStatus != null))
		{
			for (AppStatus arc : AppStatus.values())
			{
				if (appStatus.equalsIgnoreCase(arc.appStatus))
				{
					return arc;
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
		out.writeInt(ordinal());
	}
}
