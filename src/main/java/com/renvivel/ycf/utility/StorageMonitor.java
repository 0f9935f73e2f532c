/*
 * Singleton broadcast receiver that forwards media-eject broadcasts for file-scheme URIs to one
 * listener.
 */
package com.renvivel.ycf.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.renvivel.ycf.Globals;
import com.pf.common.utility.Log;

public class StorageMonitor extends BroadcastReceiver
{
	public interface MediaEjectListener
	{
		void onMediaEject(Uri uri);
	}
	

	private static final StorageMonitor instance = new StorageMonitor();
	
	private MediaEjectListener listener;
	private boolean registered = false;
	
	private StorageMonitor()
	{

	}
	
	public static StorageMonitor getInstance()
	{
		return instance;
	}
	
	public synchronized void setListener(MediaEjectListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Writes the same field as setListener, so only the last listener set receives events.
	 */
	public synchronized void setEjectListener(MediaEjectListener ejectListener)
	{
		this.listener = ejectListener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Exceptions thrown here, including from a listener that was never set, are caught and
		// discarded.
		try
		{
			String action = intent.getAction(); 
			if (action.compareTo(Intent.ACTION_MEDIA_EJECT) == 0)
			{
				Log.d("BC_LOG", "onReceive: "+action);
				listener.onMediaEject(intent.getData());
			}
		}
		catch (Exception e)
		{
		}		
	}
	
	/**
	 * Registers once against the application context; later calls do nothing because registered is
	 * set after the first.
	 */
	public void register()
	{
		if (registered == false)
		{
			IntentFilter outgoingFilter = new IntentFilter();
			
			outgoingFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			// A filter with no data scheme matches only intents without data, so the file scheme
			// is needed for eject intents carrying a file URI.
			outgoingFilter.addDataScheme("file");
	
			Globals.getInstance().getApplicationContext().registerReceiver(this, outgoingFilter);
			registered = true;
		}
	}
}
