// Stand-in for droid-fu's WebImageView (droid-fu is not served by any registry): called members
// only. It really loads the image from its URL, on a worker thread, and shows it.
package com.github.droidfu.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.github.droidfu.utility.ImageHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageView that downloads its image from a URL.
 */
public class WebImageView extends ImageView
{
	private String imageUrl;
	private boolean loaded;
	private Handler handler;

	public WebImageView(Context context)
	{
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	/** Sets the handler that receives the downloaded bitmap and shows it. */
	public void setImageLoaderHandler(CropImageLoaderHandler handler)
	{
		this.handler = handler;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	/**
	 * Downloads the image of the current URL on a worker thread and shows it on this thread's
	 * looper. An empty or unreachable URL leaves the view as it is.
	 */
	public void loadImage()
	{
		final String url = imageUrl;
		if (url == null || url.length() == 0)
		{
			return;
		}
		final Handler target = handler != null ? handler : new CropImageLoaderHandler(0, 0, false, 0);
		new Thread(new Runnable()
		{
			public void run()
			{
				Bitmap bitmap = null;
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					try
					{
						bitmap = BitmapFactory.decodeStream(in);
					}
					finally
					{
						in.close();
					}
				}
				catch (Exception e)
				{
					return;
				}
				if (bitmap != null)
				{
					target.sendMessage(target.obtainMessage(0, new Object[] { url, bitmap }));
				}
			}
		}).start();
	}

	/** Clears the image so the view can show another one. */
	public void reset()
	{
		loaded = false;
		setImageDrawable(null);
	}

	/** Drops the image and the handler. */
	public void destroy()
	{
		reset();
		handler = null;
		imageUrl = null;
	}

	/**
	 * Shows a downloaded bitmap, scaled to width x height when crop is set, with the given corner
	 * radius ignored by this stand-in. A bitmap for a URL other than the current one is dropped.
	 */
	public class CropImageLoaderHandler extends Handler
	{
		private final int width;
		private final int height;
		private final boolean crop;

		public CropImageLoaderHandler(int width, int height, boolean crop, int cornerRadius)
		{
			super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
			this.width = width;
			this.height = height;
			this.crop = crop;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Object[] result = (Object[]) msg.obj;
			if (!result[0].equals(imageUrl))
			{
				return;
			}
			Bitmap bitmap = (Bitmap) result[1];
			if (crop && width > 0 && height > 0)
			{
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			if (ImageHelpers.getImageDensity() > 0)
			{
				bitmap.setDensity(ImageHelpers.getImageDensity());
			}
			setImageBitmap(bitmap);
			loaded = true;
		}
	}
}
