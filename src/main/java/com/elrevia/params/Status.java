package com.elrevia.params;

/**
 * A status record from the wallet server: a code (StatusCodes.OK for success) and its
 * description. Gson fills it from the "status" object of a reply.
 */
public class Status
{
	private int code;
	private String description;

	public Status(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	public int getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}
}
