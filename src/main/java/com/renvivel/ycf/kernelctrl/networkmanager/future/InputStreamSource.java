/*
 * Abstracts where an InputStream comes from; openStream may throw FileNotFoundException.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import java.io.FileNotFoundException;
import java.io.InputStream;

interface InputStreamSource {

	public InputStream openStream() throws FileNotFoundException;

}
