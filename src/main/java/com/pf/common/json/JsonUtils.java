/*
 * Parses JSON from a stream into an object of a given class with one shared, default-configured
 * Gson instance, closing the reader afterwards.
 */
package com.pf.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.io.IO;

import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonUtils {
  /**
   * A Gson instance is thread-safe, so one shared instance serves every call.
   */
  public static final Gson gson = new GsonBuilder().create();

  public static <T> T fromJson(final InputStream inputStream, final Class<T> classOfT) {
    final InputStreamReader inputStreamReader = IO.newReader(inputStream);
    try {
      return gson.fromJson(inputStreamReader, classOfT);
    }
    finally {
      // The reader is closed whether parsing returns or throws.
      IO.closeQuietly(inputStreamReader);
    }
  }
}
