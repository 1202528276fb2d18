/*
 * Checked exception for this package carrying a category code, a reason value and the name of the
 * class that raised it. The four-argument constructor is the one that sets a category; ByteString
 * passes -1 as reason and Card passes the rejected status word. The other constructors set error
 * and reason to -1 and take className from the stack trace.
 */
package com.evtarix.smartcard.gp;

@SuppressWarnings("javadoc")
public class GPError extends Exception
{	
	private static final long serialVersionUID = 5125132145587425158L;
	
	/**
	 * Category codes passed as error; each is a distinct single bit.
	 */
	public final static int USER_DEFINED = 0x2000000;
	public final static int UNSUPPORTED = 0x1000000;
	public final static int UNDEFINED = 0x800000;
	public final static int TAG_NOT_FOUND = 0x400000;
	public final static int TAG_ALREADY_EXISTS = 0x200000;
	public final static int SECURE_CHANNEL_WRONG_STATE = 0x100000;
	public final static int KEY_NOT_FOUND = 0x40000;
	public final static int INVALID_USAGE = 0x20000;
	public final static int INVALID_TYPE = 0x10000;
	public final static int INVALID_TAG = 0x8000;
	public final static int INVALID_MECH = 0x4000;
	public final static int INVALID_LENGTH = 0x2000;
	public final static int INVALID_KEY = 0x1000;
	public final static int INVALID_INDEX = 0x800;
	public final static int INVALID_ENCODING = 0x400;
	public final static int INVALID_DATA = 0x200;
	public final static int INVALID_ARGUMENTS = 0x100;
	public final static int DEVICE_ERROR = 0x80;
	public final static int CRYPTO_FAILED = 0x20;
	public final static int CARD_INVALID_SW = 0x10;
	public final static int CARD_COMM_ERROR = 0x8;
	public final static int ARGUMENTS_MISSING = 0x4;
	public final static int ACCESS_DENIED = 0x2;	
	public final static int OBJECTCREATIONFAILED = 0x80000;

	public final static int ATA_TOO_LARGE = 0x40;
	
	public final String name = "GPError";
	public final String className;
	public final int error;
	public final int reason;
	/**
	 * With the four-argument constructor super() receives no message, so getMessage() returns null
	 * and only this field holds the text; the other constructors copy getMessage() into it.
	 */
	public final String message;	
		
	public GPError()
	{
		super();
		className = getClassName();
		error = -1;
		reason = -1;
		message = getMessage();
	}
	
	public GPError(String message)
	{
		super(message);
		className = getClassName();
		error = -1;
		reason = -1;
		this.message = getMessage();
	}
	
	public GPError(String className, int error, int reason, String message)
	{
		super();
		this.className = className;
		this.error = error;
		this.reason = reason;
		this.message = message;
	}
	
	public GPError(String message, Throwable throwable)
	{
		super(message, throwable);
		this.className = getClassName();
		this.error = -1;
		this.reason = -1;
		this.message = getMessage();
	}
	
	public GPError(String message, Throwable throwable, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, throwable, enableSuppression, writableStackTrace);
		this.className = getClassName();
		this.error = -1;
		this.reason = -1;
		this.message = getMessage();
	}
	
	public GPError(Throwable throwable)
	{
		// Exception sets the detail message to the cause's toString(), so message holds that text.
		super(throwable);
		this.className = getClassName();
		this.error = -1;
		this.reason = -1;
		this.message = getMessage();
	}
	
	private String getClassName()
	{
		StackTraceElement[] list = this.getStackTrace();
		// Names the class of the first recorded stack frame, or GPError itself when no trace was
		// captured.
		return (list == null || list.length == 0) ? GPError.class.getName() : list[0].getClassName();
	}
}
