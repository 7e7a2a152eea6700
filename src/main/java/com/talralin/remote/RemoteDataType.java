/*
 * Kinds of data pushed to listeners, each with a fixed code; Unknown is 255 although its ordinal
 * is 3.
 */
package com.talralin.remote;

public enum RemoteDataType {
	ChannelChange(0),
	DVRItemAdded(1),
	DVRItemDeleted(2),
	Unknown(255);
	private int value;

	private RemoteDataType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
