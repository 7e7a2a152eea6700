package com.att.uverseconnected;

/**
 * The Class UVCTuneToCallLettersCommand.
 */
public final class UVCTuneToCallLettersCommand extends UVCBaseCommand {

	/** The Constant TAG. */
	private final static String TAG = "UVCTuneToCallLettersCommand";

	/**
	 * Instantiates a new uVC tune to call letters command.
	 */
	public UVCTuneToCallLettersCommand(String CallLetters) {
		ignoreResult = true;

		Log.d(TAG, "Creating UVCTuneToCallLettersCommand with callLetters: " + CallLetters);
		parameters.put("command", "tune");
		// Call letters are inserted without encoding, so they must not contain & or =.
		parameters.put("args", "s=" + CallLetters + "&type=callLetters");
	}

}
