// Stand-in for droid-fu's ImageHelpers (droid-fu is not served by any registry): called members only.
package com.github.droidfu.utility;

/**
 * Holds the screen density that images loaded by WebImageView are marked with.
 */
public class ImageHelpers
{
	private static int imageDensity;

	public static void setImageDensity(int densityDpi)
	{
		imageDensity = densityDpi;
	}

	/** The density set by setImageDensity, or 0 when none was set. */
	public static int getImageDensity()
	{
		return imageDensity;
	}
}
