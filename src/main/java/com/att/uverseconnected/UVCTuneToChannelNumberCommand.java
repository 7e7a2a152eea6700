package com.att.uverseconnected;

/**
 * The Class UVCTuneToChannelNumberCommand.
 */
public final class UVCTuneToChannelNumberCommand extends UVCBaseCommand {

	/** The Constant TAG. */
	private final static String TAG = "UVCTuneToChannelNumberCommand";

	/**
	 * Instantiates a new uVC tune to channel number command.
	 */
	public UVCTuneToChannelNumberCommand(Integer ChannelNumber) {
		Log.d(TAG, "Creating UVCTuneToChannelNumberCommand with #: " + ChannelNumber);
		ignoreResult = true;
		parameters.put("command", "tune");
		// A null ChannelNumber throws here. For example, 105 gives args s=105&type=displayChannel.
		parameters.put("args", "s=" + ChannelNumber.toString() + "&type=displayChannel");
	}

}
