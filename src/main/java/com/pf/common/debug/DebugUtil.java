/*
 * Declares DebugUtil as a public class with no fields or methods.
 */
package com.pf.common.debug;

public class DebugUtil {
}
