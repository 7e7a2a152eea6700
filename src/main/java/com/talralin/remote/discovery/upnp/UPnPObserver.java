package com.talralin.remote.discovery.upnp;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

/**
 * Watches UPnP discovery and passes on, to its own observers, the devices it recognises. The
 * context is what the devices it creates are built with.
 */
public abstract class UPnPObserver extends Observable implements Observer
{
	public Context _context;
}
