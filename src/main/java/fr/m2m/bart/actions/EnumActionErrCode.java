package fr.m2m.bart.actions;

/**
 * Error codes answered by the host for an action.
 */
public enum EnumActionErrCode
{
	SUCCESS(0, "Success"),
	BAD_REQUEST(1, "Bad request"),
	UNSUPPORTED(2, "Unsupported command"),
	BAD_DATA_FORMAT(3, "Bad data format");

	private final int errCode;
	private final String description;

	private EnumActionErrCode(int errCode, String description)
	{
		this.errCode = errCode;
		this.description = description;
	}

	/**
	 * Returns the numeric code of the error.
	 * 
	 * @return The error code.
	 */
	public int getErrCode()
	{
		return errCode;
	}

	/**
	 * Returns the short text of the error.
	 * 
	 * @return The error description.
	 */
	public String getDescription()
	{
		return description;
	}
}
