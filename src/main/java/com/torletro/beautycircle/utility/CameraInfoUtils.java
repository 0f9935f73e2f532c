/*
 * Builds a plain-text report of the device's camera count and, for each camera, whether it faces
 * front or back, using CRLF line breaks.
 */
package com.torletro.beautycircle.utility;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

public class CameraInfoUtils {
	public static String getCameraInfo() {
		int number = Camera.getNumberOfCameras();
		StringBuilder sb = new StringBuilder();

		sb.append("\r\n");
		// No separator follows the header, so with two cameras this reads "------Camera
		// info------2CAMERA_NUM:2".
		sb.append("------Camera info------" + number);

		sb.append("CAMERA_NUM:" + number);
		sb.append("\r\n");

		for (int i = 0; i < number; i++) {
			CameraInfo cameraInfo = new CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				sb.append("CAMERA_FACING_FRONT: work");
				sb.append("\r\n");
			} else {
				sb.append("CAMERA_FACING_BACK: work");
				sb.append("\r\n");
			}
		}

		return sb.toString();
	}

}
