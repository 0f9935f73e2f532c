package com.pf.common.io;

import java.io.OutputStream;

/**
 * Layers an encoding over an output stream; GZIPStreamCodec is one implementation.
 */
public interface StreamCodec
{
	/**
	 * Wraps an output stream.
	 *
	 * @param toEncode The output stream to encode.
	 *
	 * @return An encoded output stream.
	 */
	OutputStream wrap(OutputStream toEncode);
}
