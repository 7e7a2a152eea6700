/*
 * Lists remote-control keys. Digit keys carry their numeric value, which toString returns, while
 * all other keys print their constant name.
 */
package com.att.uverseconnected;

public enum RemoteKey
{
	asterisk,
	pound,
	zero(0),
	one(1),
	two(2),
	three(3),
	four(4),
	five(5),
	six(6),
	seven(7),
	eight(8),
	nine(9),
	app1,
	app2,
	app3,
	app4,
	app5,
	app6,
	blue,
	green,
	red,
	yellow,
	channelup,
	channeldown,
	up,
	down,
	left,
	right,
	select,
	volumedown,
	volumeup,
	back,
	enter,
	clear,
	exit,
	favorites,
	info,
	menu,
	mute,
	options,
	recordedtv,
	guide,
	help,
	recent,
	search,
	teletext,
	vod,
	ffwd,
	rwd,
	pause,
	play,
	playpause,
	power,
	poweron,
	stop,
	record,
	skipback,
	skipfwd,
	poweroff;
	
	private Integer code = null;
	
	RemoteKey()
	{
	}
	
	RemoteKey( int c)
	{
		code = c;
	}

	@Override
	public String toString()
	{
		
		// five.toString() gives "5", but valueOf("5") fails, since valueOf matches names such as
		// "five".
		return ((code != null) ? code.toString() : super.toString());
	}
}
