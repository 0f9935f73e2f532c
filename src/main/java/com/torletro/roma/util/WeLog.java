/*
 * Wraps android.util.Log behind a level check for the tag "WE". With fileLogging on, info messages
 * are appended to welog.txt on external storage, and exceptions are written there as stack traces
 * instead.
 */
package com.torletro.roma.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class WeLog {
	private static boolean fileLogging = false;

	public static boolean isLoggable(int level){		
		// The level is checked for the fixed tag "WE", not for the caller's tag.
		return Log.isLoggable("WE", level);
	}

	public static void logInfo(String tag,String msg){		
		if(isLoggable(Log.INFO)){
			if (fileLogging){
				appendToFile(tag + msg);
			}else{
				Log.i(tag, msg);
			}
		}
	}

	public static void logException(String tag,String msg,Exception exception){	
		if(isLoggable(Log.ERROR)){
			if (fileLogging){
				writeStackTrace(exception);
			}else{
				Log.e(tag, msg, exception);
			}
		}
	}

	/**
	 * Unlike the other two methods, this one always writes to Log and never to the file.
	 */
	public static void logError(String tag,String msg){
		if(isLoggable(Log.ERROR)){
			Log.e(tag, msg);
		}
	}

	public static void appendToFile(String msg){
		File file = new File(Environment.getExternalStorageDirectory() + "/welog.txt");

		if(file.exists() == false) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				logInfo("LogService",e.getMessage());
			}
		}

		try {
			// The true flag opens the file in append mode, so earlier lines are kept; I/O errors
			// are reported through logInfo instead of being thrown.
			BufferedWriter buf = new BufferedWriter(new FileWriter(file , true));
			buf.append(msg);
			buf.newLine();
			buf.flush();
			buf.close();

		} catch (IOException e) {
			logInfo("LogService",e.getMessage());
		}
	}
	
	
  public static void writeStackTrace( final Throwable t )
  {
    try
    {
  	  File file = new File(Environment.getExternalStorageDirectory() + "/welog.txt");
		if(file.exists() == false) {
			file.createNewFile();
		}
    	
      // FileWriter without the append flag truncates welog.txt, so each call keeps only the latest
      // stack trace; any failure is rethrown as a RuntimeException.
      FileWriter fw = new FileWriter( file );
      BufferedWriter out = new BufferedWriter( fw );
      final PrintWriter pw = new PrintWriter( out, true );
      t.printStackTrace( pw );
      pw.close();
    }
    catch ( final Exception ex )
    {
      throw new RuntimeException( "Could not write Exception to file", ex );
    }
  }
}
