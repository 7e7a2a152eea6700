/*
 * Key direction, UP or DOWN, each mapped to a fixed integer code.
 */
package com.talralin.remote;

public enum KeyAction {
	UP(0), DOWN(1);
	private int value;
	private KeyAction(int value) {
		this.value = value;
	}
	
	public int getNumber() {
		return value;
	}
}
