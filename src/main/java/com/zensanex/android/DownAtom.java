/*
 * Downloads one URL into a partial file on a shared pool of four threads. When a metadata file
 * beside the partial file records the full size and an ETag or Last-Modified value, the download
 * resumes from where it stopped. execute queues myrun, which repeats internalRun while it returns
 * PLEASE_RETRY and then hands the final code to the callback. internalRun checks any leftover
 * files, sends a GET with If-Modified-Since or If-Range/Range headers, and picks restart, resume
 * or stop from the status code. It then streams the body into the partial file and moves or
 * unpacks it into place; the byte counters are shared with getProgress callers under this object's
 * lock.
 */
package com.zensanex.android;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DownAtom implements Download.ProgressSource {

	private static final int	NUMBER_OF_THREADS = 4;

	/**
	 * Threads are named DownAtom, DownAtom+1, DownAtom+2 and so on from a serial counter; at most
	 * four downloads run at once and later ones wait in the executor's queue.
	 */
	public static final Executor executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS, 
			new ThreadFactory() {
				ThreadFactory tf = Executors.defaultThreadFactory();
				AtomicInteger serial = new AtomicInteger(0);
				public Thread newThread(Runnable r) {
					Thread nt = tf.newThread(r);
					int serialNo = serial.getAndIncrement();
					nt.setName(CLASSNAME + ((serialNo == 0) ? "" : ("+" + serialNo)));
					return nt;
				}
			});
	private static final String CLASSNAME = "DownAtom";
	private static void logDebug(String msg) { Log.d(CLASSNAME, msg); }
	@SuppressWarnings("unused")
	private static void logInfo(String msg) { Log.i(CLASSNAME, msg); }
	private static void logError(String msg) { Log.e(CLASSNAME, msg); }
	@SuppressWarnings("unused")
	private static void logWarning(String msg) { Log.w(CLASSNAME, msg); }
	@SuppressWarnings("unused")
	private static void logVerbose(String msg) { Log.v(CLASSNAME, msg); }
	@SuppressWarnings("unused")
	private static final boolean DISABLE_CACHE = false;

	/**
	 * Used for both the connect and the read timeout, in milliseconds, so a read that stalls for
	 * one minute fails with an IOException.
	 */
	private static final int CONNECTION_TIMEOUT = 60000;

	/**
	 * IF_MODIFIED sends the destination file's time as If-Modified-Since; RETURN_IF_EXISTS
	 * succeeds without any network traffic when the destination exists and nothing is partial;
	 * RESUME_ONLY returns NOTHING_TO_RESUME unless a usable partial file is kept.
	 */
	enum Option {
		IF_MODIFIED,
		RETURN_IF_EXISTS,
		RESUME_ONLY
	}

	/**
	 * SimpleDateFormat is not thread-safe, and this instance is shared by the pool threads, so it
	 * is used under its own lock. HTTP dates take English names whatever the device's language.
	 */
	private static final DateFormat internetTimestampFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	static {
		// The pattern ends in a literal 'GMT', so the formatter must render times in UTC for the
		// header to be correct.
		internetTimestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Holds the last code from internalRun, or EXCEPTION when it threw, in which case
	 * caughtException keeps what was thrown.
	 */
	int result = DownResult.NOCAUSE;
	public Exception caughtException = null;

	/**
	 * The target is held weakly so a pending download does not keep it alive; once it has been
	 * collected, the result is dropped without a call.
	 */
	abstract static public class CallbackFor<T> {
		final WeakReference<T> myself;
		CallbackFor(T o) {
			myself = new WeakReference<T>(o);
		}
		public void call(DownAtom atom, int result) {
			T myobj = myself.get();
			if (myobj == null)
				return;
			call(myobj, atom, result);
		}
		abstract void call(T obj, DownAtom atom, int result);
	}

	/**
	 * bytesReadPreviously is what was already on disk when this attempt began, bytesReadSoFar is
	 * everything in the partial file, and bytesInFullFile is the whole size; all three are written
	 * under this lock so getProgress sees them together.
	 */
	private long				bytesReadPreviously = 0L;
	private long				bytesReadSoFar = 0L;
	private long				bytesInFullFile = 0L; // If continuing this is the whole file's size, not just remaining
	/**
	 * Loaded from the metadata file; when both are set, the ETag wins as the If-Range validator.
	 */
	private String				continuationETag = null;
	private String				continuationDate = null;
	private RandomAccessFile	outputFile = null;
	private InputStream			inputStream = null;
	private boolean				unchanged = false;

	/**
	 * readMetadata may replace this from a Chunks line, so a resumed batch keeps its original
	 * chunk list.
	 */
	Download.NameAndSize[] chunkNamesAndSizes; // not final

	final Download.NameAndSize request;
	final URL sourceURL;
	final File destFile;
	final EnumSet<Option> options;
	final CallbackFor<?> callback;

	private final File partialFile;
	private final File metadataFile;
	private Download.ProgressListenerFor<?> progressReceiver;

	// synchronized:
	public synchronized Download.Progress getProgress() {
		// Taken under the same lock the writers use, so the three numbers belong to the same
		// moment.
		return new Download.Progress(bytesReadPreviously, bytesReadSoFar, bytesInFullFile);
	}

	/**
	 * True when the destination was kept as it was, either because it already existed under
	 * RETURN_IF_EXISTS or because the server answered 304.
	 */
	public boolean isUnchanged() {
		return unchanged;
	}

	@Override
	public void setProgressReceiver(Download.ProgressListenerFor<?> progressReceiver) {
		this.progressReceiver = progressReceiver;
	}
	
	/**
	 * The destination, partial and metadata files all derive from request.name, which lets
	 * canBeResumed and isDownloaded find the same files from a name alone.
	 */
	DownAtom(Download.NameAndSize request, Download.NameAndSize[] chunkNamesAndSizes,
				EnumSet<Option> options, CallbackFor<?> callback) {
		this.chunkNamesAndSizes = chunkNamesAndSizes;
		this.request = request;
		this.sourceURL = request.url();
		this.destFile = request.name.filename();
		this.options = options;

		this.callback = callback;
		this.partialFile = request.name.partialFilename();
		this.metadataFile = request.name.metadataFilename();
	}
	
	/**
	 * Combines several chunks into one request and keeps their list, so the names go into the
	 * X-Chunk-Names header and the Chunks metadata line.
	 */
	DownAtom(Download.NameAndSize[] nas, EnumSet<Option> options, CallbackFor<?> callback) {
		this(MusicDownloads.NameAndSize.MultipleChunkRequest(nas), nas,
				options, callback);
	}
	
	DownAtom(Download.NameAndSize request, EnumSet<Option> options, CallbackFor<?> callback) {
		this(request, null, options, callback);
	}
	
	/**
	 * Returns at once; the download and the callback both run on a pool thread.
	 */
	public void execute() {
		Runnable r = new Runnable() {
			public void run() {
				myrun();
		    }
		};
		DownAtom.executor.execute(r);
	}
	
	/**
	 * Only checks that both files exist; internalRun can still reject the metadata and start over.
	 */
	public static boolean canBeResumed(Download.Name name) {
		File partialFile = name.partialFilename();
		File metadataFile = name.metadataFilename();
		return partialFile.isFile() && metadataFile.isFile();
	}
	public static boolean isDownloaded(Download.Name name) {
		File dest = name.filename();
		return dest.isFile();
	}

	/**
	 * The callback fires once, with the first result that is not PLEASE_RETRY; an exception ends
	 * the loop as EXCEPTION.
	 */
	private void myrun() {
		do {
			try {
				result = internalRun();
			} catch (Exception e) {
				caughtException = e;
				result = DownResult.EXCEPTION;
			}
		} while (result == DownResult.PLEASE_RETRY);
		if (callback != null)
			callback.call(this, result);
	}
	
	int internalRun() {
		// Each attempt, including each retry, starts from zeroed counters and cleared validators,
		// and then rebuilds them from the files on disk.
		synchronized (this) {
			bytesReadPreviously = 0;
			bytesReadSoFar = 0;
			bytesInFullFile = 0;
		}
		continuationETag = null;
		continuationDate = null;
		unchanged = false;

		// Zero means no If-Modified-Since header is sent.
		long sourceLastModified = 0;
		if (options.contains(Option.IF_MODIFIED)) {
			sourceLastModified = destFile.lastModified();
		}

		File parentDir = destFile.getParentFile();
		if (!parentDir.isDirectory()) {
			if (!parentDir.mkdirs()) {
				return DownResult.CREATE_OUTPUT_FILE; // "Cannot create output file";
			}
		}

		boolean gotPartialFile = partialFile.exists();
		boolean gotMetadata = metadataFile.exists();

		// Resuming needs both files and metadata that readMetadata accepts; any other combination
		// deletes both files, so the download restarts from byte zero.
		if (!gotPartialFile) {
			// metadata without a partial file is useless:
			if (gotMetadata) {
				metadataFile.delete();
				gotMetadata = false;
			}
		}
		
		if (gotMetadata) {
			if (!readMetadata()) {
				metadataFile.delete();
				gotMetadata = false;
			}
		}

		synchronized (this) {
			// readMetadata set bytesReadSoFar to the partial file's length; those bytes count as
			// earlier progress, apart from what this attempt fetches.
			bytesReadPreviously = bytesReadSoFar;
		}

		if (!gotMetadata) { // Lets start everything over
			if (gotPartialFile) {
				partialFile.delete();
				gotPartialFile = false;
			}
		}

		// A resumed download must receive the remaining body, not a 304 that would leave the
		// partial file unfinished.
		if (gotPartialFile)
			sourceLastModified = 0; // Ignore If-Modified argument if we continue downloading

		// If we have the output file already and weren't asked to overwrite it, then done:
		if (!gotPartialFile && options.contains(Option.RETURN_IF_EXISTS)) {
			if (destFile.exists()) {
				unchanged = true; // Nothing has changed
				return DownResult.SUCCESS;
			}
		}

		if (!gotPartialFile && options.contains(Option.RESUME_ONLY)) {
			return DownResult.NOTHING_TO_RESUME; // "Nothing to resume"
		}

		try {
			// Mode "rw" creates the file if it is absent and keeps existing bytes, so a resume can
			// write after a seek.
			outputFile = new RandomAccessFile(partialFile, "rw");
		} catch (FileNotFoundException e) {
			return DownResult.CREATE_OUTPUT_FILE; // "Cannot create output file";
		}

		try {
			HttpURLConnection conn;
			conn = null;

			int responseCode = DownResult.NOCAUSE;

			try { 
				conn = (HttpURLConnection)sourceURL.openConnection();

				conn.setReadTimeout(CONNECTION_TIMEOUT);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setRequestMethod("GET");
				// Asking for no content encoding keeps the Content-Length and the byte offsets of
				// Range equal to the bytes stored in the file.
				conn.setRequestProperty("Accept-Encoding", "identity");
				if (sourceLastModified != 0) {
					synchronized (internetTimestampFormat) {
						conn.setRequestProperty("If-Modified-Since", internetTimestampFormat.format(new Date(sourceLastModified+60)));
					}
				}
				// Asks for everything from the first missing byte, e.g. "bytes=2767904-" when
				// 2767904 bytes are on disk; with If-Range, a server whose copy has changed
				// answers 200 with the whole file instead.
				if (bytesReadSoFar > 0 && (continuationDate != null || continuationETag != null)) {
					if (continuationETag != null)
						conn.setRequestProperty("If-Range", continuationETag);
					else
						conn.setRequestProperty("If-Range", continuationDate);
					String range = "bytes=" + bytesReadSoFar + "-";
					conn.setRequestProperty("Range", range);				
				}

				if (chunkNamesAndSizes != null) {
					conn.setRequestProperty("X-Chunk-Names", 
							MusicDownloads.NameAndSize.namesOnly(chunkNamesAndSizes));
				}
				
				conn.connect(); // Blocks until a connection is established or connection times out
				responseCode = conn.getResponseCode();

				// 200 carries the whole body even if a range was asked for, so the file is
				// truncated and the counters are reset; getContentLength gives -1 when the length
				// is unknown.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					outputFile.seek(0);
					outputFile.setLength(0);

					long fullSourceLength = conn.getContentLength();
					synchronized (this) {
						bytesReadSoFar = 0;
						bytesReadPreviously = 0;
						bytesInFullFile = fullSourceLength;
					}
				} else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
					// 206 must start where the partial file can take it; the file is cut to the
					// validated offset so new bytes append exactly there.
					String contentRange = conn.getHeaderField("Content-Range");
					long firstByteInRange = firstByteInRange(contentRange, bytesReadSoFar, bytesInFullFile);
					if (firstByteInRange < 0) {
						logError("Content-Range " + contentRange
							+ " parse failed with bytesReadSoFar=" + bytesReadSoFar
							+ ",bytesInFullFile=" + bytesInFullFile + ".");
						metadataFile.delete();
						return DownResult.PLEASE_RETRY;
					}
					outputFile.seek(firstByteInRange);
					outputFile.setLength(firstByteInRange);

					synchronized (this) {
						bytesReadSoFar = firstByteInRange;
						bytesReadPreviously = firstByteInRange;
					}
				} else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					// The destination stays as it is; the response's content length is reported as
					// both received and total, so progress shows the file as complete.
					metadataFile.delete();
					unchanged = true; // Nothing has changed
					long fullSourceLength = conn.getContentLength();
					synchronized (this) {
						bytesReadSoFar = fullSourceLength;
						bytesReadPreviously = 0L;
						bytesInFullFile = fullSourceLength;
					}
					if (progressReceiver != null)
						progressReceiver.progressStateChanged();
					return DownResult.SUCCESS;
				} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					metadataFile.delete();
					return HttpURLConnection.HTTP_NOT_FOUND; // "Resource not found at the host";
				} else if (responseCode == HttpURLConnection.HTTP_REQ_TOO_LONG) {
					metadataFile.delete();
					return HttpURLConnection.HTTP_REQ_TOO_LONG; // "Request too long";
				} else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
					metadataFile.delete();
					return HttpURLConnection.HTTP_UNAVAILABLE; // "Service not available";
				} else if (responseCode == HttpURLConnection.HTTP_GONE) {
					metadataFile.delete();
					return HttpURLConnection.HTTP_GONE; // "Service gone from server";
				} else if (responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
					metadataFile.delete();
					return HttpURLConnection.HTTP_ENTITY_TOO_LARGE; // "Entity too large";
				} else if (responseCode == 416) { // Remote file doesn't even have bytesReadSoFar bytes
					metadataFile.delete();
					return DownResult.PLEASE_RETRY; // "Cannot resume: file too short";
				} else {
					// Any other status is returned as the result itself, a positive code that does
					// not collide with the negative DownResult values.
					metadataFile.delete();
					return responseCode; // "HTTP response code from the server";
				}
				
			} catch (IOException e) {
				// e.g. "connect failed: ENETUNREACH (Network is unreachable)"
				if (!safelyCloseOutputFile()) {
					// If the partial file could not be closed, its contents may not match the
					// metadata, so resuming is disabled for the next attempt.
					metadataFile.delete();
				}
				return DownResult.NETWORK_ERROR; // "Cannot connect";
			}

			// We'll reach here only if no IOException occurred, i.e. responseCode is set
			
			long resultLastModified = conn.getLastModified(); // fetch Source last modified info.

			// Metadata is written only for 200, before any body byte is stored; after a 206 the
			// existing metadata still describes the file. Without a length Size is -1, which
			// readMetadata later rejects, so such downloads restart instead of resuming.
			if (responseCode == HttpURLConnection.HTTP_OK) { // the whole file, so record its metadata
				int		fullSourceSize = conn.getContentLength();
				String	etag = conn.getHeaderField("ETag");
				writeMetadata(fullSourceSize, conn.getHeaderField("Last-Modified"), etag);
			}

			if (progressReceiver != null)
				progressReceiver.progressStateChanged();

			try {
				inputStream = conn.getInputStream();
			} catch (IOException e) {
				logError("getInputStream=" + e.getMessage());
				return DownResult.READ_STREAM; // "Cannot open stream for reading";
			}

			try {
				// 16 KiB per read; each chunk is written, counted and reported before the next
				// read.
				byte[] buffer = new byte[16*1024];
				for (;;) {
					try {
						int bytesReadThisTime = inputStream.read(buffer);
						if (bytesReadThisTime < 0)
							break; // break out of this infinite for loop
						try {
							outputFile.write(buffer, 0, bytesReadThisTime);
						} catch (IOException e) {
							// Any write failure is reported as a full disk.
							return DownResult.DISK_FULL; // "No enough storage space";
						}
						synchronized (this) {
							bytesReadSoFar += bytesReadThisTime;
						}
						if (progressReceiver != null)
							progressReceiver.progressStateChanged();
					} catch (IOException e) {
						logError("inputStream.read=" + e.getMessage());
						// If this attempt stored new bytes, READ_STREAM lets the caller offer a
						// retry that resumes; if it stored none, PLEASE_RETRY makes myrun try
						// again at once.
						return (bytesReadSoFar > bytesReadPreviously)
								? DownResult.READ_STREAM // "Lost network connection when reading"
								: DownResult.PLEASE_RETRY; // "Cannot continue" -- start from scratch
					}
				}
				// Only if we reach here we'll move the data into its place:
				if (!safelyCloseOutputFile())
					return DownResult.DISK_FULL; // "No enough storage space";

				// Reached only after the partial file is closed, so the rename or the unpacking
				// sees every byte written.
				return moveDownloadedFileIntoPlace(resultLastModified);

			} finally {
				// Close both inputStream *and* outputFile here
				safelyCloseOutputFile();
			}

		} finally {
			// safelyCloseOutputFile sets both fields to null, so the repeated calls from the
			// nested finally blocks do nothing after the first.
			safelyCloseOutputFile();
		}
	}

	/**
	 * Accepts a "bytes first-last/total" value only when first is positive and no greater than the
	 * bytes on disk, last equals total minus one, and total equals the recorded size; otherwise it
	 * returns -1. Example: with Size 18719177 and 2767904 bytes on disk, "bytes
	 * 2767904-18719176/18719177" yields 2767904. A non-numeric field throws NumberFormatException,
	 * which myrun reports as EXCEPTION.
	 */
	private static long firstByteInRange(String contentRange, long bytesReadSoFar, long bytesInFullFile) {
		// contentRange examples:
		// "Content-Range: bytes 2767904-18719176/18719177"
		// "Content-Range: bytes 2364992-23801303/28370021"
		// "Content-Range: bytes 2702080-18712008/28370021"
		
		if (contentRange == null)
			return -1;

		contentRange = contentRange.trim();
		int p = contentRange.indexOf(" ");
		if (p < 0)
			return -1;
		String range = contentRange.substring(0, p);
		if (!range.equals("bytes"))
			return -1;
		contentRange = contentRange.substring(p+1).trim();
		p = contentRange.indexOf("-");
		if (p < 0)
			return -1;
		long firstByte = Long.parseLong(contentRange.substring(0, p).trim(), 10);
		// A start below bytesReadSoFar is allowed; the caller then cuts the partial file back to
		// it, so the overlap is written again.
		if (firstByte == 0 || firstByte > bytesReadSoFar )
			return -1;

		contentRange = contentRange.substring(p+1).trim();
		p = contentRange.indexOf("/");
		if (p < 0)
			return -1;
		long lastByte = Long.parseLong(contentRange.substring(0, p).trim(), 10);
		if (lastByte == 0 || lastByte+1 != bytesInFullFile)
			return -1;
		
		contentRange = contentRange.substring(p+1).trim();
		long wholeSize = Long.parseLong(contentRange.trim(), 10);
		if (wholeSize == 0 || wholeSize != bytesInFullFile)
			return -1;

		return firstByte; // bytesInFullFile == wholeSize
	}
	
	/**
	 * Removes a chunk's leftover partial and metadata files, but only once its destination exists.
	 */
	private void deletePartialFiles(Download.Name name) {
		File dest = name.filename();
		if (!dest.exists())
			return;
		logVerbose(dest.getAbsolutePath() + " " + dest.length());
		File partialFile = name.partialFilename();
		File metadataFile = name.metadataFilename();
		partialFile.delete();
		metadataFile.delete();
	}

	/**
	 * Old destination and metadata are deleted before the move. A failed rename leaves destFile
	 * absent and is reported as CREATE_OUTPUT_FILE.
	 */
	private int moveDownloadedFileIntoPlace(long resultLastModified) {
		try {
			destFile.delete();
			metadataFile.delete();

			// For a batch, the partial file is unpacked by UnivAudio.WriteChunksFromBatch and then
			// deleted whether or not that succeeded, so a failed batch is never resumed.
			if (request.isMultipleChunks) {
				final String batchFileName = partialFile.getAbsolutePath();
				boolean result = UnivAudio.WriteChunksFromBatch(batchFileName);
				partialFile.delete();
				metadataFile.delete();
				if (!result) {
					logError("Cannot read the batch at " + batchFileName);
					return DownResult.CREATE_OUTPUT_FILE; // "Cannot write a batch to the application file";
				}
				logDebug("Have written the received batch.");
				for (Download.NameAndSize nas: chunkNamesAndSizes) {
					deletePartialFiles(nas.name);
				}
				return DownResult.SUCCESS;
			} else {
				// An audio index is passed to UnivAudio.saveAudioIndexFromFile instead of being
				// renamed into destFile.
				if (request.name.isAudioIndex()) {
					boolean result = UnivAudio.saveAudioIndexFromFile(partialFile.getAbsolutePath());
					if (!result) {
						return DownResult.CREATE_OUTPUT_FILE; // "Cannot create output file";
					}
				} else if (!partialFile.renameTo(destFile)) {
					return DownResult.CREATE_OUTPUT_FILE; // "Cannot create output file";
				}
				// The server's Last-Modified time (0 when absent) is stamped on the file, so a
				// later IF_MODIFIED run sends it back.
				destFile.setLastModified(resultLastModified);
			}

		} catch (Exception e) {
			return DownResult.CREATE_OUTPUT_FILE; // "Cannot create output file";
		}
		return DownResult.SUCCESS;
	}

	/**
	 * Sets bytesReadSoFar to the partial file's length, then parses Key:value lines. It accepts
	 * only when a validator is present and the recorded size is larger than what is on disk, e.g.
	 * Size 28370021 with 2364992 bytes and an ETag gives true. An equal size gives false, so the
	 * caller deletes both files and starts over.
	 */
	private boolean readMetadata() {
		long metadataLastSize = partialFile.length();
		synchronized (this) {
			bytesReadSoFar = metadataLastSize;
		}
		if (metadataLastSize == 0)
			return false;

		InputStreamReader inputStreamReader = null;

		try {
			inputStreamReader = new InputStreamReader(new FileInputStream(metadataFile));

			char[] buf = new char[1024];
			StringBuilder sb = new StringBuilder();
			int bytesRead = 0;
			while ((bytesRead = inputStreamReader.read(buf, 0, buf.length)) > 0) {
				sb.append(buf, 0, bytesRead);
			}
			String metadataLoaded = sb.toString();
			String metadataLines[] = metadataLoaded.split("\n");
			for (String line: metadataLines) {
				// The limit of two keeps any further colons in the value, such as those in a
				// Last-Modified time; a known key with no value throws and is caught as a
				// rejection.
				String fields[] = line.split(":", 2);
				if (fields[0].equals("ETag")) {
					continuationETag = fields[1];
				} else if (fields[0].equals("Date")) {
					continuationDate = fields[1];
				} else if (fields[0].equals("Size")) {
					synchronized (this) {
						bytesInFullFile = Long.parseLong(fields[1], 10);
					}
				} else if (fields[0].equals("Chunks")) {
					chunkNamesAndSizes = MusicDownloads.NameAndSize.arrayFromString(fields[1]);
				}
			}
			
		} catch (Exception e) {
			return false;
		} finally {
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (Exception e) {
					// ignored
				}
			}
		}
		if (continuationETag != null || continuationDate != null) {
			if (bytesInFullFile == 0 || bytesInFullFile < bytesReadSoFar)
				return false;
			else if (bytesInFullFile == bytesReadSoFar)
				return false;
			else
				return true;
		} else
			return false;
	}

	/**
	 * Writes the Size, optional Date and ETag, and Chunks lines that readMetadata parses back; any
	 * failure, including on close, deletes the file so a partial file is never resumed with
	 * half-written metadata.
	 */
	private void writeMetadata(long fullSourceSize, String sourceLastModified, String etag) {
		OutputStreamWriter outputStreamWriter = null;
		boolean result = true;
		try {
			metadataFile.delete();
			FileOutputStream out = new FileOutputStream(metadataFile, false); // rewrite
			outputStreamWriter = new OutputStreamWriter(out);
			outputStreamWriter.write("Size:" + String.valueOf(fullSourceSize)+"\n");
			if (sourceLastModified != null) {
				outputStreamWriter.write("Date:" + sourceLastModified+"\n");
			}
			if (etag != null) {
				outputStreamWriter.write("ETag:" + etag+"\n");
			}
			
			if (chunkNamesAndSizes != null) {
				outputStreamWriter.write("Chunks:" + 
						MusicDownloads.NameAndSize.namesAndSizes(chunkNamesAndSizes));
			}
		} catch (Exception e) {
			result = false;
		} finally {
			try {
				if (outputStreamWriter != null)
					outputStreamWriter.close();
			} catch (Exception e) {
				result = false;
			}
			if (!result) {
				metadataFile.delete();
			}
		}
	}

	/**
	 * Failures closing the input stream are ignored; false comes only from closing the
	 * random-access file, which callers treat as a write failure.
	 */
	private boolean safelyCloseOutputFile() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				// Go ahead despite this
			}
			inputStream = null;
		}
		if (outputFile != null) {
			try {
				outputFile.close();
			} catch (IOException e) {
				return false;
			} finally {
				outputFile = null;
			}
		}
		return true;
	}
}
