/*
 * Downloads bitmaps by URL on one worker thread and caches them in memory. GetBitmapFromKey
 * returns a cached bitmap if there is one. Otherwise it queues the key, starts the worker on first
 * use or wakes it later, and returns null. The worker takes keys in queue order, decodes and
 * caches each one, then passes it to the handler on the worker thread, so SetHandler has to be
 * called before the first download completes. The queue and the cache are each locked on
 * themselves.
 */
package com.evbedex.android.apphunter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ImageWithBackgroundLoading
{
	static final String TAG = "ImageWithBackgroundLoading";

	Context c_ = null;
	
	public abstract class BackgroundLoadingHandler
	{
		abstract void OnImageReady(final String key, final Bitmap b);
	}
	BackgroundLoadingHandler handler_ = null;

	/**
	 * These options are used only by the worker; purgeable decoding lets the system drop pixel
	 * data and decode it again under memory pressure.
	 */
	BitmapFactory.Options ops = new BitmapFactory.Options();
	
	ImageWithBackgroundLoading ( Context context )
	{
		c_ = context;
	}
	
	public void SetHandler ( BackgroundLoadingHandler handler )
	{
		handler_ = handler;
	}
	
	class IconLoadingThread extends Thread
	{
		@Override
		public void run() 
		{
			while (true)
			{
				boolean bEmpty = false;

				synchronized ( listWork )
				{
					bEmpty = listWork.isEmpty();
				}

				if ( bEmpty )
				{
					try
					{
						synchronized(this)
						{
							// Checked again under this monitor, so a key queued and notified
							// since the check above is not missed.
							synchronized ( listWork )
							{
								bEmpty = listWork.isEmpty();
							}
							if ( bEmpty )
								wait();
						}
					} 
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				String key;
				
				synchronized ( listWork )
				{
					// A wakeup with nothing queued goes back to the check.
					key = listWork.pollFirst();
				}
				if ( key == null )
					continue;
				
				boolean bOutOfMemory = false;
				int nTimesRetried = 0;
				do
				{
					bOutOfMemory = false;
					// A key queued twice before its first download finishes is skipped here once
					// it is cached.
					if ( !mapURL2Bitmap_.containsKey ( key ) )
					{
						try
						{
							URL url = new URL(key);
							
							ops.inInputShareable = true;
							ops.inPurgeable = true;
							InputStream is = url.openStream();
							// decodeStream returns null for data it cannot decode, and that null
							// is cached, so the key is never fetched again.
							Bitmap bm = BitmapFactory.decodeStream(is, null, ops);
							is.close();
							
							// cache the bitmap
							synchronized(mapURL2Bitmap_)
							{
								mapURL2Bitmap_.put(key, bm);
							}

							// Calling back
							handler_.OnImageReady(key, bm);

							bOutOfMemory = false;
						}
						catch (MalformedURLException e)
						{
							e.printStackTrace();
						} 
						catch(IOException e)
						{
							// After a failed download nothing is cached or reported, so a later
							// request queues the key again.
							e.printStackTrace();
						}
						catch (OutOfMemoryError e) 
						{
							bOutOfMemory = true;
							
							Log.i(TAG, "OOM!");
							e.printStackTrace();
							// The first and second OOM each retry after asking the activity to
							// free memory; the third is rethrown and ends the worker.
							if ( nTimesRetried++ < 2 )
							{
								AppLifeTimeObjects.marketBargainActivity_.HandleOOM();
								System.gc();
							}
							else
							{
								throw e;
							}
						}
					}
					
				} while ( bOutOfMemory );

			}
		}
	}
	
	Thread thread_ = null;
	LinkedList<String> listWork = new LinkedList<String>();
	
	Map<String, Bitmap> mapURL2Bitmap_ = new HashMap<String, Bitmap>(); 
	
	public Bitmap GetBitmapFromKey ( final String key )
	{
		synchronized(mapURL2Bitmap_)
		{
			if ( mapURL2Bitmap_.containsKey(key) )
			{
				return mapURL2Bitmap_.get(key);
			}
		}

		synchronized(listWork)
		{
			listWork.add(key);
		}

		if ( thread_ == null )
		{
			thread_ = new IconLoadingThread();
			thread_.start();
		}
		else
		{
			// This locks the same monitor the worker waits on, which notify requires.
			synchronized ( thread_ )
			{
				thread_.notify();
			}
		}

		return null; // for now, until background task is finished
	}
}
