package com.att.uverseconnected;

import java.util.Date;
import java.util.Hashtable;

/**
 * The Class UVCBaseCommand.
 */
public class UVCBaseCommand {

	/** The when issued. */
	protected Date whenIssued = null;
	
	/** The when answered. */
	protected Date whenAnswered = null;
	
	/** The coorelator. */
	protected Integer coorelator = -1;
	
	/** The parameters. */
	protected Hashtable<String,String> parameters = new Hashtable<String,String>();
	
	/** The response. */
	protected Hashtable<String,String> response = new Hashtable<String,String>();
	
	/** The ignore result. */
	protected Boolean 	ignoreResult = false;
	
	/**
	 * Instantiates a new uVC base command.
	 */
	protected UVCBaseCommand()
	{
		
	}
	
	/**
	 * Default process handling.
	 *
	 * @param Result the result
	 * @return true, if successful
	 */
	protected boolean processResponse( String Result )
	{
		// The base command consumes no response and returns false. Subclasses that handle a
		// response override this and return true.
		boolean consumed = false;
		
		return consumed;
		
	}

}
