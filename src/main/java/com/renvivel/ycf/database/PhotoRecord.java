/*
 * Extends Request with the media-store image id, so a photo's metadata travels with its row id.
 * When converting to ContentValues, the id is added under "_id" to the values Request produces,
 * and it is prefixed to Request's string form. The size getters read the x and y components of
 * getDisplaySize and getOriginalSize.
 */
package com.renvivel.ycf.database;

import android.content.ContentValues;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

public class PhotoRecord extends Request {
	protected long imageId;

	/**
	 * Pairs an image id with the state that the Request constructor takes from an existing
	 * request.
	 */
	protected PhotoRecord(long imageId, Request request) {
		super(request);
		this.imageId = imageId;
	}

	protected PhotoRecord(
		long imageId, long date_taken, UIImageOrientation orientation, String path, long size, int originalWidth, String mimeType,
		int originalHeight, int width, int height, String bucket_display_name, long bucket_id, int shootMode,
		UIImageOrientation displayedOrientation, UIImageOrientation originalOrientation, long dateModified) {
				super(date_taken, orientation, path, size, originalWidth, mimeType,
						   originalHeight, width, height, bucket_display_name, bucket_id, shootMode,
						   displayedOrientation, originalOrientation, dateModified);
				this.imageId = imageId;
	}

	public long getImageId() {
		return imageId;
	}

	/**
	 * Writes the inherited field directly; setHeight does the same for height.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public long getDateTaken() {
		return dateTaken;
	}

	public int getDisplayHeight() {
		return getDisplaySize().y;
	}

	public int getDisplayWidth() {
		return getDisplaySize().x;
	}

	public int getOriginalHeight() {
		return getOriginalSize().y;
	}

	public int getOriginalWidth() {
		return getOriginalSize().x;
	}
	

	@Override
	protected ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		// ContentValues.put replaces any existing key, so this id wins over any "_id" the
		// superclass may have set.
		values.put("_id", getImageId());
		return values;
	}
	

	@Override
	public String toString() {
		String requestString = super.toString();
		// An id of 5 yields "ID: 5, " followed by the Request text.
		return "ID: " + imageId + ", " + requestString;
	}
}
