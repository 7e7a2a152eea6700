package com.att.uverseconnected;

/**
 * The Class UVCPowerStateCommand.
 */
final class UVCPowerStateCommand extends UVCBaseCommand {

	/**
	 * Power On
	 */
	protected Boolean PoweredOn;

	/** The Constant TAG. */
	private final static String TAG = "UVCPowerStateCommand";

	/**
	 * Instantiates a new UVC Power State command.
	 */
	protected UVCPowerStateCommand() {
		ignoreResult = true;
		parameters.put("command", "state");
		parameters.put("args", "source=local://system-info&path=PowerOn");
	}

	/**
	 * Description: Processes the response and determines if the STB is powered
	 * on or not. The flag PoweredOn is set if is on or not on.
	 * 
	 * 
	 * @param Result
	 *          the result
	 * @return true, if the result was "true" or "false"
	 */
	@Override
	protected final boolean processResponse(String Result) {

		boolean RetVal = true;
		Log.d(TAG, "PowerState Result: " + Result);

		// Case is ignored, so TRUE or False also count. A null or any other result leaves
		// PoweredOn unchanged and returns false.
		if (Result != null && Result.equalsIgnoreCase("true")) {
			PoweredOn = true;
		}
		else if (Result != null && Result.equalsIgnoreCase("false")) {
			PoweredOn = false;
		}
		else {
			RetVal = false;
		}

		return RetVal;

	}

}
