package com.att.uverseconnected;

/**
 * The Class UVCRecordingsCommand.
 */
class UVCRecordingsCommand  extends UVCBaseCommand {

	/** The Constant TAG. */
	private final static String TAG = "UVCRecordingsCommand";
	
	/**
	 * Instantiates a new uVC Recordings command.
	 */
	public UVCRecordingsCommand() {

		// Unlike most commands, ignoreResult keeps its default of false here.
		parameters.put("command", "recordings");	
				
	}

	/* (non-Javadoc)
	 * @see com.att.uverseconnected.UVCBaseCommand#processResponse(java.lang.String)
	 */
	@Override
	protected final boolean processResponse( String Result ) {
	
		// Every result, including null, is reported as consumed. Its content is only logged.
		boolean consumed = true;
		
		Log.d(TAG, "Recordings Result: " + Result);
		
		
		return consumed;
		
	}

}
