/*
 * Contract the support log writes through: append one message, or read logged text back.
 */
package com.att.uverseconnected;

import java.io.IOException;

interface SupportLogInterface {

	public String getLogContents() throws IOException;
	public String getLogContents(String fileName) throws IOException;
	public void log(String message);

}
