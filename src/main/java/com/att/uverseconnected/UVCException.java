package com.att.uverseconnected;

/**
 * The UVCException class is used to capture UverseConnected library errors or exceptions.
 */
public class UVCException extends Exception {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The Error code. */
	private int ErrorCode = 0;
	
	/**
	 * Instantiates a new uVC exception.
	 */
	protected UVCException() {
		// Constructors that take no error code leave getErrorCode() returning 0.
		super();
	}

	/**
	 * Instantiates a new uVC exception.
	 *
	 * @param detailMessage the detail message
	 */
	protected UVCException(String detailMessage) {
		super(detailMessage);
		
	}
	
	/**
	 * Instantiates a new uVC exception.
	 *
	 * @param detailMessage the detail message
	 * @param  errorCode the error code
	 */
	protected UVCException(String detailMessage, int errorCode) {
		super(detailMessage);
		// The code is stored after the message and cause are set, and it can later be replaced
		// through setErrorCode.
		setErrorCode( errorCode );
	}
	
	/**
	 * Instantiates a new uVC exception.
	 *
	 * @param detailMessage the detail message
	 * @param throwable the throwable
	 * @param errorCode the error code
	 */
	protected UVCException(String detailMessage, Throwable throwable, int errorCode) {
		super(detailMessage, throwable);
		setErrorCode( errorCode );
	}
	
	/**
	 * Instantiates a new uVC exception.
	 *
	 * @param throwable the throwable
	 * @param errorCode the error code
	 */
	protected UVCException(Throwable throwable, int errorCode) {
		// Exception(Throwable) builds the detail message from the cause's toString().
		super(throwable);
		setErrorCode( errorCode );
	}
	
	/**
	 * Sets the error code.
	 *
	 * @param errorCode the new error code
	 */
	protected void setErrorCode( int errorCode )
	{
		// Only the package and subclasses can change the code after construction.
		ErrorCode = errorCode;
	}
	
	/**
	 * Gets the error code.
	 *
	 * @return the error code
	 */
	public int getErrorCode()
	{
		return ErrorCode;
	}
}
