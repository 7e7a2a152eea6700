package com.talralin.remote.model;

/**
 * A channel as a device reports it: call sign, major number as text, HD flag and the device's own
 * channel number.
 */
public class Channel
{
	private final String name;
	private final String major;
	private final boolean hd;
	private final int number;

	public Channel(String name, String major, boolean hd, int number)
	{
		this.name = name;
		this.major = major;
		this.hd = hd;
		this.number = number;
	}

	public String getName()
	{
		return name;
	}

	public String getMajor()
	{
		return major;
	}

	public boolean getHd()
	{
		return hd;
	}

	public int getNumber()
	{
		return number;
	}
}
