/*
 * Produces test crashes: JAVA throws a RuntimeException and C calls native make(), with
 * NativeEngine.ensureLoaded() run at class initialization.
 */
package com.pf.common.debug;

import com.pf.common.NativeEngine;

public enum CrashMaker {
	JAVA() {
		@Override
		public void crash() {
			throw new RuntimeException("java crash test");
		}
	},

	C() {
		@Override
		public void crash() {
			make();
		}
	};

	private static native void make(); // native method crash test

	public abstract void crash();

	static {
		NativeEngine.ensureLoaded();
	}
}
