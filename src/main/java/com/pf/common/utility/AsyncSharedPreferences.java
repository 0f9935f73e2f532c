/*
 * Makes writes to an Android SharedPreferences return at once while reads still see them. An
 * editor stages changes privately. commitAsync merges them into the shared pending map under the
 * write lock and queues a CommitCallable on one static thread that writes them into the base
 * preferences. Reads take the read lock and lay pending over the base data; once a clearing commit
 * has been staged, they use pending alone. Pending entries stay after the background write
 * finishes, and open hands every caller of the same base object one shared wrapper.
 */
package com.pf.common.utility;

import static com.pf.common.concurrent.NamedThreadFactory.fixed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.PfCommon;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.guava.FutureCallbacks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class AsyncSharedPreferences implements SharedPrefs {

	/**
	 * One wrapper per base SharedPreferences, so every caller shares one pending map; getUnchecked
	 * builds it on first use and returns the cached one after, even when two threads ask at once.
	 */
	private static final LoadingCache<SharedPreferences,AsyncSharedPreferences> instances =
			CacheBuilder.newBuilder()
			.build(new CacheLoader<SharedPreferences,AsyncSharedPreferences>() {
				@Override
				public AsyncSharedPreferences load(SharedPreferences prefs) {
					return new AsyncSharedPreferences(prefs);
				}
			});

	/**
	 * Callers asking for the same name get the same wrapper as long as the platform returns the
	 * same base object for that name.
	 */
	public static SharedPrefs open(String prefsName) {
		SharedPreferences base = PfCommon.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return instances.getUnchecked(base);
	}

	/** Single thread that runs all commits in order. */
	private static final Executor executor = Executors.newSingleThreadExecutor(fixed("AsyncSharedPreferences"));

	/**
	 * Identity sentinel meaning "removed", checked with ==; unlike a missing key, it hides a value
	 * the base still holds.
	 */
	private static final Object removedMarker = new Object(); // marker for removed values

	private final SharedPreferences base;

	/**
	 * Set by the first commit that carries clear() and never reset here; from then on, keys absent
	 * from pending read as missing even if the base has them.
	 */
	private boolean cleared;
	/**
	 * Fair lock: readers share it, and commitAsync takes the write side so a reader never sees
	 * half of a commit merged into pending.
	 */
	private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
	private final Lock readLock = rwLock.readLock();
	private final Lock writeLock = rwLock.writeLock();

	/**
	 * Key to staged value or removedMarker, guarded by rwLock; it holds every staged key since the
	 * last clear, including ones already written to base.
	 */
	private final Map<String,Object> pending = new HashMap<String,Object>();

	private AsyncSharedPreferences(SharedPreferences basePreferences) {
		base = ObjectUtils.requireNonNullWithMessage(basePreferences, "basePreferences can't be null");
	}

	@Override
	public final Map<String,?> getAll() {
		readLock.lock();
		try {
			// Return a copy of either our pending map or our base's data with our
			// pending values applied, so later commits don't show through to the caller.
			final Map<String,Object> map;
			if (cleared) {
				// Example: pending {a=1, b=removed} gives {a=1}, whatever the base holds.
				map = new HashMap<String,Object>(pending);
				map.values().removeAll(Collections.singleton(removedMarker));
			} else {
				// Example: base {a=1, b=2} with pending {b=removed, c=3} gives {a=1, c=3}.
				map = new HashMap<String,Object>(base.getAll());
				// Apply pending changes, dropping removed keys.
				for ( Entry<String,Object> entry : pending.entrySet() ) {
					final String key = entry.getKey();
					final Object value = entry.getValue();
					if (value == removedMarker) {
						map.remove(key);
					} else {
						map.put(key, value);
					}
				}
			}
			return map;
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public final String getString(String key, String defValue) {
		readLock.lock();
		try {
			// Precedence is pending first, then base unless cleared, then the default.
			if (cleared && !pending.containsKey(key)) {
				// If we've cleared, then only work with our pending changes.
				return defValue;
			} else if (pending.containsKey(key)) {
				final Object value = pending.get(key);
				// A key staged with another type, say putInt then getString, throws
				// ClassCastException here rather than returning the default.
				return value == removedMarker ? defValue : (String)value;
			} else {
				// Not cleared and no pending change, so read from our base data.
				return base.getString(key, defValue);
			}
		} finally {
			readLock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Set<String> getStringSet(String key, Set<String> defValue) {
		readLock.lock();
		try {
			if (cleared && !pending.containsKey(key)) {
				return defValue;
			} else if (pending.containsKey(key)) {
				final Object value = pending.get(key);
				return value == removedMarker ? defValue : (Set<String>)value;
			} else {
				return base.getStringSet(key, defValue);
			}
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public final int getInt(String key, int defValue) {
		readLock.lock();
		try {
			if (cleared && !pending.containsKey(key)) {
				return defValue;
			} else if (pending.containsKey(key)) {
				final Object value = pending.get(key);
				// The cast to Integer is unboxed on return.
				return value == removedMarker ? defValue : (Integer)value;
			} else {
				return base.getInt(key, defValue);
			}
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public final long getLong(String key, long defValue) {
		readLock.lock();
		try {
			if (cleared && !pending.containsKey(key)) {
				return defValue;
			} else if (pending.containsKey(key)) {
				final Object value = pending.get(key);
				return value == removedMarker ? defValue : (Long)value;
			} else {
				return base.getLong(key, defValue);
			}
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public final float getFloat(String key, float defValue) {
		readLock.lock();
		try {
			if (cleared && !pending.containsKey(key)) {
				return defValue;
			} else if (pending.containsKey(key)) {
				final Object value = pending.get(key);
				return value == removedMarker ? defValue : (Float)value;
			} else {
				return base.getFloat(key, defValue);
			}
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public final boolean getBoolean(String key, boolean defValue) {
		readLock.lock();
		try {
			if (cleared && !pending.containsKey(key)) {
				return defValue;
			} else if (pending.containsKey(key)) {
				final Object value = pending.get(key);
				return value == removedMarker ? defValue : (Boolean)value;
			} else {
				return base.getBoolean(key, defValue);
			}
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public final boolean contains(String key) {
		readLock.lock();
		try {
			if (cleared) {
				// After a clear only pending counts, and a removal marker reads as absent.
				return pending.containsKey(key) && pending.get(key) != removedMarker;
			} else if (pending.containsKey(key)) {
				return pending.get(key) != removedMarker;
			} else {
				return base.contains(key);
			}
		} finally {
			readLock.unlock();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public Editor edit() {
		// Returns the same kind of buffering editor as newEditor; nothing reaches readers until
		// commit or apply.
		return newEditor();
	}

	public final SharedPrefs.PrefsEditor newEditor() {
		return new PendingEditor();
	}

	@Override
	public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		// Change listeners aren't supported; this throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Buffers one caller's changes under its own lock; the editor can be reused because each
	 * commit empties it.
	 */
	private final class PendingEditor implements SharedPrefs.PrefsEditor {

		private final Object lock = new Object();

		/**
		 * Editor-local clear request, separate from the outer field of the same name.
		 */
		private boolean cleared;
		private final Map<String,Object> changes = new HashMap<String,Object>();

		@Override
		public SharedPrefs.PrefsEditor putString(String key, String value) {
			synchronized (lock) {
				// A null string is stored as a removal, so putString(k, null) deletes k on commit.
				changes.put(key, value == null ? removedMarker : value);
				return this;
			}
		}

		@Override
		public SharedPrefs.PrefsEditor putStringSet(String key, Set<String> values) {
			synchronized (lock) {
				// Copied so later changes to the caller's set don't alter the staged value;
				// ImmutableSet.copyOf throws NullPointerException on a null element.
				changes.put(key, values != null ? ImmutableSet.copyOf(values) : removedMarker);
				return this;
			}
		}

		@Override
		public SharedPrefs.PrefsEditor putInt(String key, int value) {
			synchronized (lock) {
				changes.put(key, value);
				return this;
			}
		}

		@Override
		public SharedPrefs.PrefsEditor putLong(String key, long value) {
			synchronized (lock) {
				changes.put(key, value);
				return this;
			}
		}

		@Override
		public SharedPrefs.PrefsEditor putFloat(String key, float value) {
			synchronized (lock) {
				changes.put(key, value);
				return this;
			}
		}

		@Override
		public SharedPrefs.PrefsEditor putBoolean(String key, boolean value) {
			synchronized (lock) {
				changes.put(key, value);
				return this;
			}
		}

		@Override
		public SharedPrefs.PrefsEditor remove(String key) {
			synchronized (lock) {
				changes.put(key, removedMarker);
				return this;
			}
		}

		@Override
		public SharedPrefs.PrefsEditor clear() {
			// Only sets the flag: puts made on this editor before or after clear() are still
			// applied, after the clear, both in pending and in the background write.
			synchronized (lock) {
				cleared = true;
				return this;
			}
		}

		@Override
		public boolean commit() {
			// Blocks the caller until the background write for this commit has run, then returns
			// the result obtained through FutureCallbacks.await.
			return FutureCallbacks.await(commitAsync());
		}

		@Override
		public void apply() {
			// Fire and forget: the future is dropped, so a failed write shows only in the log.
			commitAsync();
		}

		/**
		 * Locks are taken write lock first, then the editor lock. The task is queued before the
		 * write lock is released, so background writes run in the same order their changes entered
		 * pending.
		 */
		private ListenableFuture<Boolean> commitAsync() {
			boolean clear;
			Map<String,Object> toCommit;
			ListenableFutureTask<Boolean> toReturn;
			writeLock.lock();
			try {
				synchronized (lock) {
					clear = cleared;
					// Emptying pending before merging keeps this commit's own puts visible after
					// the clear.
					if (cleared) {
						pending.clear();
						AsyncSharedPreferences.this.cleared = true;
						cleared = false;
					}
					// One immutable snapshot is shared by pending and the task, so later edits to
					// this editor can't change what gets written.
					toCommit = ImmutableMap.copyOf(changes);
					pending.putAll(toCommit);
					changes.clear();
				}
				toReturn = ListenableFutureTask.create(new CommitCallable(base, clear, toCommit));
				executor.execute(toReturn);
			} finally {
				writeLock.unlock();
			}
			return toReturn;
		}
	}

	/**
	 * Applies one commit's snapshot to the base preferences on the executor thread.
	 */
	private static final class CommitCallable implements Callable<Boolean> {

		private final SharedPreferences prefs;
		private final boolean clear;
		private final Map<String,Object> changes;

		CommitCallable(SharedPreferences toEdit, boolean clearFirst, Map<String,Object> stagedChanges) {
			prefs = toEdit;
			clear = clearFirst;
			changes = stagedChanges;
		}

		@Override public Boolean call() {
			return commitSafely();
		}

		public Boolean commitSafely() {
			boolean result;
			// Any throwable is logged and turned into false, so the future always completes with a
			// value.
			try {
				result = doCommit();
			} catch (Throwable t) {
				Log.d("AsyncSharedPreferences", "CommitCallable#call()", t);
				result = false;
			}
			return result;
		}

		private boolean doCommit() {
			Editor editor = prefs.edit();
			if (clear) {
				// Clear goes first so the staged puts survive it.
				editor.clear();
			}
			for ( Entry<String,Object> entry : changes.entrySet() ) {
				applyEntry(editor, entry);
			}
			// Writes synchronously on this background thread and returns the platform's success
			// flag.
			return editor.commit();
		}

		@SuppressWarnings("unchecked")
		private static void applyEntry(Editor editor, Entry<String,?> entry) {
			final String key = entry.getKey();
			final Object value = entry.getValue();
			if (value == removedMarker) {
				editor.remove(key);
			} else if (value instanceof String) {
				editor.putString(key, (String)value);
			} else if (value instanceof Set) {
				editor.putStringSet(key, (Set<String>)value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer)value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long)value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float)value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean)value);
			} else {
				throw new AssertionError(); // this method isn't exposed, and we should only store specific values
			}
		}
	}
}
