/*
 * Runs one DownAtom per name with RETURN_IF_EXISTS, all in parallel on DownAtom's pool, and
 * reports once to its own callback when every one has finished. Each atom's result is posted to
 * MusicDownloads.executor, where handleAtomDownloadResult stores it in that name's One and
 * decrements runningCount. The last one to finish reports the first non-success result in name
 * order, or SUCCESS. getProgress sums the atoms' progress, counting finished entries as fully
 * received.
 */
package com.zensanex.android;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DownAtoms implements Download.ProgressSource {
	private static final String CLASSNAME = "DownAtoms";
	private static void logDebug(String msg) { Log.d(CLASSNAME, msg); }
	@SuppressWarnings("unused")
	private static void logInfo(String msg) { Log.i(CLASSNAME, msg); }
	@SuppressWarnings("unused")
	private static void logError(String msg) { Log.e(CLASSNAME, msg); }
	@SuppressWarnings("unused")
	private static void logWarning(String msg) { Log.w(CLASSNAME, msg); }
	@SuppressWarnings("unused")
	private static void logVerbose(String msg) { Log.v(CLASSNAME, msg); }

	int result = DownResult.NOCAUSE;
	public Exception caughtException = null;

	static final boolean DO_IN_BATCH = false;



	abstract static public class CallbackFor<T> {
		final WeakReference<T> myself;
		CallbackFor(T o) {
			myself = new WeakReference<T>(o);
		}
		public void call(DownAtoms atoms, int result) {
			T myobj = myself.get();
			if (myobj == null)
				return;
			call(myobj, atoms, result);
		}
		abstract void call(T obj, DownAtoms atoms, int result);
	}

	final CallbackFor<?> callback;

	/**
	 * Per-name state guarded by its own lock; atom becomes null once a result is recorded, which
	 * getProgress reads as finished.
	 */
	static class One {
		final Download.Name name;
		long size;
		DownAtom	atom;
		int			result;
		One(Download.Name name, long size, DownAtom atom) {
			this.name = name;
			this.size = size;
			this.atom = atom;
			result = DownResult.NOCAUSE;
		}
	}

	/**
	 * Starts at nas.length and reaches zero when the last result is recorded.
	 */
	private AtomicInteger runningCount = new AtomicInteger();
	SortedMap<Download.Name, One> ones = new TreeMap<Download.Name, One>();

	DownAtoms(Download.NameAndSize[] nas, CallbackFor<?> callback) {
		myCallback = new Callback(this);
		this.callback = callback;

		int size = nas.length;
		for (int i = 0; i < size; i++) {
			// RETURN_IF_EXISTS lets parts that are already downloaded finish at once without any
			// network traffic.
			DownAtom atom = new DownAtom(nas[i],
					EnumSet.of(DownAtom.Option.RETURN_IF_EXISTS),
					myCallback);
			Download.Name slot = nas[i].name;
			ones.put(slot, new One(slot, nas[i].size, atom));
		}
		runningCount.set(size);
	}

	public void setProgressReceiver(Download.ProgressListenerFor<?> progressReceiver) {
		for (One one: ones.values()) {
			one.atom.setProgressReceiver(progressReceiver);
		}
	}

	public void execute() {
		logDebug("execute...");
		for(One one: ones.values())
		{
			one.atom.execute();
		}
		logDebug("...execute");
	}

	/**
	 * Holds this DownAtoms weakly and moves the handling off the download thread onto
	 * MusicDownloads.executor.
	 */
	private static class Callback extends DownAtom.CallbackFor<DownAtoms>	{
		Callback(DownAtoms atoms) {
			super(atoms);
		}

		public void call(final DownAtoms self, final DownAtom atom, final int result) {
			Runnable r = new Runnable() {
				public void run() {
					self.handleAtomDownloadResult(atom, result);
			    }
			};
			MusicDownloads.executor.execute(r);
		}

	};

	final Callback myCallback;

    private void handleAtomDownloadResult(DownAtom atom, int result) {
		One one = ones.get(atom.request.name);
		if (one == null)
			return;

		if (result == DownResult.NOCAUSE)
			return; // Not done yet

		synchronized (one) {
			// The check and the decrement happen under one lock, so a second report for the same
			// name changes nothing and runningCount drops once per name.
			if (one.result != DownResult.NOCAUSE)
				return;

            one.result = result;
			one.atom = null; // invalidate

			if (runningCount.decrementAndGet() != 0)
				return;
		}

		// Unanimous success?
		result = DownResult.SUCCESS;
		// ones is sorted by name, so the first failing name decides the reported result; SUCCESS
		// remains only if every entry succeeded.
		for (One x: ones.values()) {
			result = x.result;
			if (result != DownResult.SUCCESS) {
				break;
				// Whatever the reason, report that one error
			}
		}

        callback.call(this, result);
    }

	/**
	 * A running entry adopts its atom's full size once known; a finished entry counts its size as
	 * both received and total, and adds nothing to the earlier-received figure.
	 */
	public Download.Progress getProgress() {
		long previouslyReceived = 0;
		long overAllReceived = 0;
		long fileSize = 0;
		for (One one: ones.values()) {
			synchronized (one) {
				if (one.atom == null) {
					overAllReceived += one.size;
					fileSize += one.size;
				} else {
					Download.Progress part = one.atom.getProgress();
					if (part.fileSize > 0)
						one.size = part.fileSize;
					previouslyReceived += part.bytesReceivedPreviously;
					overAllReceived += part.bytesReceivedOverall;
					fileSize += one.size;
				}
			}
		}
		return new Download.Progress(previouslyReceived, overAllReceived, fileSize);
	}
}
