/*
 * Process-wide holder of one StrokeProxy and its handle. init creates the proxy once and throws if
 * one already exists, while release frees it and resets handle to -1 so init can run again. Only
 * init and release are synchronized. Every other method forwards to the proxy without a null
 * check, so calls must come after init and before release.
 */
package com.renvivel.ycf.kernelctrl;

import android.graphics.RectF;

import com.torletro.youcammakeup.jniproxy.AthenaStrokeType;
import com.torletro.youcammakeup.jniproxy.StrokeProxy;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;

import java.nio.ByteBuffer;

public class StrokeEngine {
	private StrokeProxy engine;
	private long handle = -1L;

	public static StrokeEngine getInstance() {
		return SingletonHolder.instance;
	}

	public synchronized void init(long handle, ImageBuffer source) {
		if (engine != null) {
			throw new IllegalStateException("Could not reinitialize.");
		}
		engine = new StrokeProxy();
		this.handle = handle;

	}

	public synchronized void release() {
		if (engine != null) {
			engine.release();
			engine = null;
			handle = -1L;
		}
	}

	public boolean applyStroke(AthenaStrokeType type, int resId) {
		return engine.applyStroke(type, resId);
	}

	public boolean hitTest(float x, float y) {
		return engine.hitTest(x, y);
	}

	public boolean isStrokeEmpty() {
		return engine.isStrokeEmpty();
	}

	public boolean canUndo() {
		return engine.canUndo();

	}

	public boolean canRedo() {
		return engine.canRedo();
	}

	public boolean isLoaded() {
		return engine.isLoaded();
	}

	public boolean isDirty() {
		return engine.isDirty();
	}

	public ByteBuffer getBuffer(boolean chopped) {
		return (ByteBuffer)engine.getBuffer(chopped);
	}
	
	public long getHandle() {
		return handle;
	}
	
	/**
	 * A null rect from the proxy becomes an empty RectF, so callers never get null.
	 */
	public RectF getRect() {
		RectF rectF = (RectF) engine.getRect(true);
		return rectF == null ? new RectF() : rectF;
	}
	
	private static class SingletonHolder {
		private static final StrokeEngine instance = new StrokeEngine();
	}
	
	public boolean hasPendingChanges() {
		return engine.hasPendingChanges();
	}

}
