// Stand-in for the photo engine's native bridge object (the JNI module behind youperfect.jniproxy).
package com.torletro.youperfect.jniproxy;

/**
 * Stand-in for the photo engine's native bridge object (the JNI module behind the youperfect
 * jniproxy structs, see JniBridgeJNI). The app hands it around but calls none of its members.
 */
public class JniBridge {
}
