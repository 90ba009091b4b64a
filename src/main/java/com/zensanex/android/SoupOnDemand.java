/*
 * Gets an album's audio ready on request. launch uses the audio index if it exists; otherwise it
 * downloads the index with a DownAtom, then asks UnivAudio which chunks the album still needs and
 * fetches them with DownAtoms. Download results are handled on MusicDownloads.executor, while
 * dialogs and the final report run on UnivApplication.mainExecutor, and one DownloadProgress
 * dialog serves both the index and the chunk phases. The caller's CallbackFor gets onIndexReceived
 * once the index is usable, then a call with OK, Cancelled or Failed, provided its target has not
 * been collected.
 */
package com.zensanex.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * On-demand downloading of the audio index file and of the chunks needed
 * for an album, showing a progress dialog and reporting the result
 * through a CallbackFor.
 */

class SoupOnDemand
{
	public static abstract class CallbackFor<T>
	{
		/**
		 * Held weakly so a pending download does not keep the target alive; once the target is
		 * collected, call and onIndexReceived do nothing.
		 */
		final WeakReference<T> myself;

		abstract void call(T object, Result result);
		abstract void onIndexReceived(T object);

		CallbackFor(T object)
		{
			myself = new WeakReference<>(object);
		}

		public void call(Result result)
		{
			final T object = myself.get();
			if (object != null)
				call(object, result);
		}
		public void onIndexReceived()
		{
			final T object = myself.get();
			if (object != null)
				onIndexReceived(object);
		}
	}

	private CallbackFor<?> callback; // enclosing object notified on success or failure

	private final MainActivity mainActivity;
	private final View sourceButton;
	private final int albumID;
	private final boolean allowUI;
	private DownloadProgress downloadProgressDlg;
	/**
	 * volatile because the Cancel button sets it on the main thread while the result handlers read
	 * it on executor threads.
	 */
	private volatile boolean cancelled; // by the dialog's Cancel: later download results are dropped

	private static class IndexDownAtomCallback extends DownAtom.CallbackFor<SoupOnDemand>
	{
		IndexDownAtomCallback(SoupOnDemand soupOnDemand)
		{
			super(soupOnDemand);
		}

		public void call(final SoupOnDemand soup, final DownAtom atom, final int result)
		{
			final Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					soup.handleIndexDownloadResult(atom, result);
				}
			};

			// Handling runs as a task on MusicDownloads.executor, where handleIndexDownloadResult
			// expects to run.
			MusicDownloads.executor.execute(task);
		}
	}

	private static class ChunksDownAtomCallback extends DownAtoms.CallbackFor<SoupOnDemand>
	{
		ChunksDownAtomCallback(SoupOnDemand soupOnDemand)
		{
			super(soupOnDemand);
		}

		public void call(final SoupOnDemand soup, final DownAtoms atoms, final int result)
		{
			final Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					soup.handleChunksDownloadResult(atoms, result);
				}
			};

			MusicDownloads.executor.execute(task);
		}
	}

	private static void logDebug(String message) { Log.d(CLASSNAME, message); }
	private static void logInfo(String message) { Log.i(CLASSNAME, message); }
	private static void logError(String message) { Log.e(CLASSNAME, message); }
	private static void logWarning(String message) { Log.w(CLASSNAME, message); }
	private static void logVerbose(String message) { Log.v(CLASSNAME, message); }

	enum Result
	{
		OK,
		Cancelled,
		Failed;
	}

	private void reportResult(final Result aResult)
	{
		Runnable runnable = new Runnable()
		{
			@Override public void run()
			{
				dismissProgress();

				// The dialog is dismissed before the caller reacts; callback must already have
				// been set by launch.
				callback.call(aResult);
			}
		};

		UnivApplication.mainExecutor().execute(runnable);
	}

	private static final String CLASSNAME = "SoupOnDemand";

	SoupOnDemand(MainActivity aMainActivity, int anAlbumID, boolean anAllowUI, View aSourceButton)
	{
		mainActivity = aMainActivity;
		sourceButton = aSourceButton;
		allowUI = anAllowUI;
		albumID = anAlbumID;
	}

	/**
	 * Must be called after construction, because reportResult and useIndexFile use the callback
	 * stored here. The Try again button calls it again with the same callback, which restarts the
	 * process at the index check.
	 */
	void launch(CallbackFor<?> aCallback)
	{
		callback = aCallback;

		if (UnivAudio.audioIndexExists())
			useIndexFile();
		else
			loadAndUseIndexFile();
	}

	void loadAndUseIndexFile() // executed soon after launch with no index file
	{
		MusicDownloads.Name indexName = new MusicDownloads.Name("");
		Download.NameAndSize nameAndSize = new Download.NameAndSize(indexName);
		DownAtom atom = new DownAtom(nameAndSize, EnumSet.noneOf(DownAtom.Option.class), new IndexDownAtomCallback(this));

		showProgress(atom);
		atom.execute();
	}

	void handleIndexDownloadResult(DownAtom downAtom, int result) // execution on the downloading thread
	{
		logDebug("handleIndexDownloadResult(" + DownResult.getName(result) + ")");
		if (cancelled)
			return; // Cancelled has been reported already

		// Apart from SUCCESS and CANCELLATION, every code is treated as an
		// error.
		if (result == DownResult.SUCCESS)
		{
			// Success

			SoupManager manager = SoupManager.manager();
			// Records the check time here, before switching to the main executor, where
			// useIndexFile notifies the caller.
			manager.setIndexLastCheckedJustNow();

			Runnable useLoadedIndex = new Runnable()
			{
				public void run() { useIndexFile(); } ;
			};

			UnivApplication.mainExecutor().execute(useLoadedIndex);
		}
		else if (result == DownResult.CANCELLATION)
		{
			// Cancelled

			reportResult(Result.Cancelled);
		}
		else
		{
			// Any code other than SUCCESS or CANCELLATION lands here; the error is shown on the
			// main executor because reportDownloadError builds an AlertDialog.
			Runnable reportError = new Runnable()
			{
				public void run()
				{
					dismissProgress();
					reportDownloadError(result);
				}
			};

			UnivApplication.mainExecutor().execute(reportError);
		}
	}

	void handleChunksDownloadResult(DownAtoms downAtoms, int result) // execution on all-downloads thread
	{
		logDebug("handleChunksDownloadResult(" + DownResult.getName(result) + ")");
		// Set by the dialog's Cancel button, which has already reported Cancelled, so nothing more
		// is reported for this batch.
		if (cancelled)
			return;

		if (result == DownResult.SUCCESS)
		{
			// Success

			useDownloadedChunks();
		}
		else if (result == DownResult.CANCELLATION)
		{
			// Cancelled

			reportResult(Result.Cancelled);
		}
		else
		{
			Runnable reportError = new Runnable()
			{
				public void run()
				{
					dismissProgress();
					reportDownloadError(result);
				}
			};

			UnivApplication.mainExecutor().execute(reportError);
		}
	}

	/**
	 * Runs on the main executor. Every Close button reports Failed, and the retry dialog is made
	 * non-cancelable so the user must choose Close or Try again.
	 */
	void reportDownloadError(int result)
	{
		// Out of space (DISK_FULL) gets its own dialog with no message and no retry.
		if (result == DownResult.DISK_FULL)
		{
			// Out of space

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity)
					.setTitle("Out of space")
					.setCancelable(true)
					.setPositiveButton("Close", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) { reportResult(Result.Failed); }
					});

			alertDialogBuilder.create().show();
			return;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity)
				.setMessage(DownResult.getName(result))
				.setTitle("Download Failed")
				.setCancelable(true)
				.setPositiveButton("Close", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) { reportResult(Result.Failed); }
				});

		// DownResult.canOfferRetry decides whether retry is offered. Try again reports nothing
		// itself and relaunches, so the eventual result comes from the new attempt.
		if (DownResult.canOfferRetry(result))
		{
			alertDialogBuilder = alertDialogBuilder
			.setCancelable(false)
			.setNegativeButton("Try again", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					launch(callback);
				};
			});
		}

		alertDialogBuilder.create().show();
	}

	void useIndexFile() // execution on any appropriate thread
	{
		logDebug("useIndexFile()");

		logDebug("Calling onIndexReceived()");

		// Reached on the main executor after an index download, or on launch's own thread when the
		// index already existed; the chunk lookup then moves to MusicDownloads.executor.
		callback.onIndexReceived();

		//  The rest continues on the downloads executor

		Runnable runUseIndexFileContinued = new Runnable()
		{
			public void run()
			{
				logDebug("Continuing with useIndexFileContinued()");

				useIndexFileContinued();
			}
		};

		MusicDownloads.executor.execute(runUseIndexFileContinued);
	}

	void useIndexFileContinued()
	{
		if (cancelled)
			return; // cancelled while the index came in: no chunks are fetched
		//  With the index file, we now know what to download

		boolean premium = Commerce.commerce.havePurchased(36, ZensanexState.state.dateAndCommon.yyyymmdd);
		// The needed chunk list depends on the album, on premium and on a true flag passed to
		// UnivAudio; premium comes from Commerce with the state's yyyymmdd value.
		final String[] wanting = UnivAudio.chunksNeedingDownloadForAlbum(albumID, premium, true);
		logInfo("Wanting:\n" + Arrays.toString(wanting));

		// With nothing to fetch, OK is reported straight away and no chunk progress dialog is
		// opened.
		if (wanting.length == 0)
		{
			useDownloadedChunks();
			return;
		}

		// Each wanting string becomes a Download.NameAndSize, and DownAtoms fetches them as one
		// batch.
		Download.NameAndSize[] nameAndSizes = MusicDownloads.NameAndSize.fromStrings(wanting);

		final DownAtoms downAtoms = new DownAtoms(nameAndSizes, new ChunksDownAtomCallback(this));

		// The dialog is shown and the batch started on the main executor, since showProgress may
		// create a dialog.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				showProgress(downAtoms);
				downAtoms.execute();
			}
		};

		UnivApplication.mainExecutor().execute(runnable);
	}

	void useDownloadedChunks() // execution on any appropriate thread
	{
		logError("useDownloadedChunks");

		dismissProgress();
		reportResult(Result.OK);
	}

	void showProgress(Download.ProgressSource progressSource)
	{
		// The first phase creates the dialog and later phases reuse it: after the index download,
		// the chunk batch replaces the index atom through setAtom without opening a second dialog.
		// dismissProgress clears the field, so the next showProgress creates a new dialog.
		if (downloadProgressDlg == null)
		{
			downloadProgressDlg = new DownloadProgress(mainActivity, this);

			downloadProgressDlg.show();
		}

		downloadProgressDlg.setAtom(progressSource);
	}

	void dismissProgress()
	{
		if (downloadProgressDlg != null)
		{
			downloadProgressDlg.dismiss();
			downloadProgressDlg = null;
		}
	}

	//  Progress reporter
	//	-----------------

	static class DownloadProgress extends ProgressDialog
	{
		String lastProgressReport = "";
		boolean dismissed = false;
		Download.ProgressSource atom = null;
		final Context context;
		final SoupOnDemand soupOnDemand;
		final Handler mainHandler;

		DownloadProgress(Context aContext, SoupOnDemand aParent)
		{
			super(aContext);

			context = aContext;
			soupOnDemand = aParent;
			mainHandler = new Handler(aContext.getMainLooper());

			super.setTitle("Downloading audio");
			// Back-key cancelling is disabled, so the Cancel button is the only way out while
			// downloading.
			super.setCancelable(false);
			super.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setSpinner(true);
			// A null format hides the number text beside the bar.
			super.setProgressNumberFormat(null);

			super.setButton(BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					// Reports Cancelled; the download runs on, and its result is dropped.
					soupOnDemand.cancelled = true;
					// cancelled is set before reportResult so handlers arriving later on the
					// executors return early instead of reporting again.
					soupOnDemand.reportResult(Result.Cancelled);
					dismissed = true;
					dismiss();
				}
			});
		}

		void setAtom(final Download.ProgressSource aProgressSource)
		{
			this.atom = aProgressSource;

			// Each source gets a new listener, so switching from the index atom to the chunk batch
			// sends updates from the new source.
			this.atom.setProgressReceiver(new DownloadProgressListener(this));

			updateContent();
		}

		//	Progress listener
		//	-----------------

		private static class DownloadProgressListener
		extends
			Download.BatchedProgressListenerFor<DownloadProgress>
		{
			private final Handler handler;

			DownloadProgressListener(DownloadProgress downloadProgress)
			{
				super(downloadProgress, 100);
				handler = new Handler(Looper.getMainLooper());
			}

			@Override
			public void progressStateChanged(DownloadProgress downloadProgress)
			{
				downloadProgress.updateContent();
			}
		}

		private void setSpinner(boolean spinAnnulus)
		{
			if (spinAnnulus)
				super.setIndeterminate(true);
			else
				super.setIndeterminate(false);
		}

		private void updateContent()
		{
			if (atom == null)
				return;

			final Download.Progress progress = atom.getProgress();

			final int percent;

			// Computed in double to avoid integer division: 2,500,000 of 10,000,000 bytes gives
			// 25. A fileSize of 0 or less gives -1, which switches the bar to an indeterminate
			// spinner.
			if (progress.fileSize > 0)
				percent = (int) Math.round((double)progress.bytesReceivedOverall / progress.fileSize * 100D);
			else percent = -1;

			SoupOnDemand.logDebug("updateContent: " + progress.toString() + " = " + percent + "%");

			if (percent < 0)
				setSpinner(true);
			else
			{
				setSpinner(false);
				super.setProgress(percent);
			}
		}
	}
}
