/*
 * Static helpers that create random ids, read a bitmap from a file path and turn names into
 * drawable resource names.
 */
package com.torletro.roma.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

public class BitmapUtils2 {
	
	private static final String TAG = BitmapUtils2.class.getSimpleName();
	
	public static final int randomId(){
		Random random = new Random();
		// nextInt(8888889) yields 0 to 8888888, so ids run from 1111111 to 9999999.
		return random.nextInt(8888889) + 1111111;
	}
	
	public static Bitmap loadBitmap(String path){
		return decodeBitmap(path);
	}
		
	/**
	 * Returns null when the file is missing or an I/O error occurs.
	 */
	public static Bitmap decodeBitmap(String url) {
		  
		  Bitmap bm = null;
		  File file = new File(url);
		  if(file.exists()){
			  try {
			   FileInputStream is = new FileInputStream(file);
			   bm = BitmapFactory.decodeStream(is);
			   is.close();
			  } catch (IOException e) {
			  }
		  }
		  
		  return bm;
		}
	
	public static String toResourceName(String s)
    {
		String name = null;
		
    	if(s == null){
    		WeLog.logError(TAG,"makeValidResourceName string's was null");
    		return null;
    	}

    	// Uses the same rule as Template.loadDrawables: "Gold Card-1" becomes "gold_card_1".
    	name = s.toLowerCase().replace(" ", "_").replace("-", "_");

    	return name;
    }
	

}
