/*
 * Holds a purchase record file path on external storage, worked out once when the class loads, and
 * two Model data holders: one for a single purchase's details and one for a list of them.
 */
package com.renvivel.billing;

import android.os.Environment;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class IabConfig {

	private static String purchasedFilePath = createPurchasedFilePath();

	private static String createPurchasedFilePath() {
		String purchasedPath = null;
		try {
			String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			// With a base of /sdcard this gives /sdcard/torletro/purchased.txt.
			String filePath = baseDir + "/torletro/" + "purchased.txt";
			purchasedPath = filePath;
		} catch (Exception e) {
		}
		// This is null when resolving external storage throws, so anything using the path must
		// allow for null.
		return purchasedPath;
	}

	public static class Info extends Model {
		public String packageName;
		public String productId;
		public int    purchaseState;
		public String orderId;
		public String signature;
		public long purchaseTime;
		public String itemType;
		public String token;
	}

	public static class PurchasedInfo extends Model {
		public ArrayList<Info> infoList = new ArrayList<Info>();
	}
}
