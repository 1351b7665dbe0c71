package com.mivorio.dev794332.app945861;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader is an IntentService which downloads the contents of a specified URI to a local file.
 * <p>
 * It accepts the following extras on the start Intent:
 *  <ul>
 *      <li>FromUri: <em>(Required)</em> A String containing the URI to download.
 *      <li>ToPath: <em>(Required)</em> A String containing the destination filesystem path; if it is a directory, a file name is
 * guessed.
 *      <li>Timestamp: <em>(Optional)</em> A long timestamp of the request.
 *      <li>AcceptHeader: <em>(Optional)</em> A String sent as the Accept header.
 *      <li>UnacceptableMimeTypes: <em>(Optional)</em> A ArrayList&lt;String&gt; containing MIME types which should be rejected.
 *      <li>Overwrite: <em>(Optional)</em> Whether an existing destination file is overwritten, default is {@code true}.
 *  </ul>
 *
 * FileDownloader broadcasts LocalBroadcast Intents via support library {@link LocalBroadcastManager} on various states of the
 * request. All extras of the start Intent are copied to the broadcast Intents. The broadcasts are:
 *  <ul>
 *      <li>com.mivorio.dev794332.app945861.FileDownloader.broadcast.DOWNLOADING
 *      <ul>
 *      <li>Extras:
 *          <ul>
 *              <li>FromUri: The URI beginning download.
 *              <li>ToPath: The path of the file receiving the download.
 *          </ul>
 *      </ul>
 *      <li>com.mivorio.dev794332.app945861.FileDownloader.broadcast.ERROR
 *      <ul>
 *      <li>Extras:
 *          <ul>
 *              <li>FromUri: The URI that was requested for download.
 *              <li>ErrorMessage: An error message.
 *          </ul>
 *      </ul>
 *      <li>com.mivorio.dev794332.app945861.FileDownloader.broadcast.PROGRESS
 *      <ul>
 *      <li>Extras:
 *          <ul>
 *              <li>FromUri: The URI being downloaded.
 *              <li>ProgressBytes: Number of bytes downloaded so far.
 *              <li>TotalBytes: Total number of bytes in the file.
 *          </ul>
 *      </ul>
 *      <li>com.mivorio.dev794332.app945861.FileDownloader.broadcast.CANCELLED
 *      <ul>
 *      <li>Extras:
 *          <ul>
 *              <li>FromUri: The URI that was being downloaded.
 *          </ul>
 *      </ul>
 *      <li>com.mivorio.dev794332.app945861.FileDownloader.broadcast.DOWNLOADED
 *      <ul>
 *      <li>Extras:
 *          <ul>
 *              <li>FromUri: The URI that was downloaded.
 *              <li>ToPath: The local filesystem path of the downloaded file.
 *          </ul>
 *      </ul>
 *  </ul>
 *
 * To cancel the download of a particular URI, issue a start intent with the Action set to
 * com.mivorio.dev794332.app945861.FileDownloader.action.CANCEL and the FromUri extra set to the URI being downloaded (or no FromUri
 * extra at all). This will cause the&nbsp;{@link #CANCELLED} broadcast to be sent.
 */
public class FileDownloader extends IntentService
{
	/** Prefix of the local broadcast action names. */
	public static final String BROADCAST_BASE = "com.mivorio.dev794332.app945861.FileDownloader.broadcast.";
	/** Broadcast sent when download of a URI has started. */
	public static final String DOWNLOADING = BROADCAST_BASE + "DOWNLOADING";
	/** Broadcast sent when an error has occurred. */
	public static final String ERROR = BROADCAST_BASE + "ERROR";
	/** Broadcast sent to indicate progress of the download. */
	public static final String PROGRESS = BROADCAST_BASE + "PROGRESS";
	/** Broadcast sent when a download has been cancelled. */
	public static final String CANCELLED = BROADCAST_BASE + "CANCELLED";
	/** Broadcast sent when download was successful. */
	public static final String DOWNLOADED = BROADCAST_BASE + "DOWNLOADED";

	/** Intent actions accepted by this service. */
	private static final String ACTION_BASE = "com.mivorio.dev794332.app945861.FileDownloader.action.";
	/**
	 * Intent action used to cancel the running download.
	 *  <ul>
	 * 	<li>FromUri: The URI being downloaded; if absent, any running download is cancelled.
	 *  <li>Timestamp: (Optional) If present, the download is only cancelled if this timestamp is not older than the timestamp
	 * of the running request.
	 *  </ul>
	 */
	public static final String CANCEL = ACTION_BASE + "CANCEL";

	/** Intent extra name for the URI. Must be a String. */
	private static final String FROM_URI = "com.mivorio.dev794332.app945861.extra.FROM_URI";
	/** Intent extra name for the destination. Must be a String indicating a filesystem path. */
	private static final String TO_PATH = "com.mivorio.dev794332.app945861.extra.TO_PATH";
	/** Intent extra name for the request timestamp. Must be a long. */
	private static final String TIMESTAMP = "com.mivorio.dev794332.app945861.extra.TIMESTAMP";
	/** Intent extra name for the Accept header value. Must be a String. */
	private static final String ACCEPT_HEADER = "com.mivorio.dev794332.app945861.extra.ACCEPT_HEADER";
	/** Intent extra name for a list of MIME types which should be rejected. Must be an ArrayList&lt;String&gt;. */
	private static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev794332.app945861.extra.UNACCEPTABLE_MIME_TYPES";
	/** Intent extra name for the boolean indicating whether to overwrite an existing file. */
	private static final String OVERWRITE = "com.mivorio.dev794332.app945861.extra.OVERWRITE";

	/** Extra names for the broadcast Intents. */
	private static final String ERROR_MESSAGE = "com.mivorio.dev794332.app945861.extra.ERROR_MESSAGE";
	private static final String PROGRESS_BYTES = "com.mivorio.dev794332.app945861.extra.PROGRESS_BYTES";
	private static final String TOTAL_BYTES = "com.mivorio.dev794332.app945861.extra.TOTAL_BYTES";

	/**
	 * downloadUri and requestTimestamp are written on the worker thread in onHandleIntent and read
	 * on the main thread in onStartCommand. cancelled is set there and in onDestroy, and cleared on
	 * the worker when the next request starts.
	 */
	LocalBroadcastManager broadcastManager;
	private volatile String downloadUri;
	private volatile long requestTimestamp;
	private volatile boolean cancelled;
	volatile ProgressListener progressListener;

	/**
	 * Constructs a new FileDownloader instance.
	 */
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Destroying the service also stops a running download, because onProgress returns the
	 * listener's flag at its next check.
	 */
	@Override
	public void onDestroy()
	{
		cancelled = true;
		final ProgressListener pl = progressListener;
		if (null != pl)
			pl.cancelled = true;
		super.onDestroy();
	}

	/**
	 * Runs on the main thread while onHandleIntent may still be busy on the worker, so a cancel
	 * takes effect without waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handle cancel requests on the main thread.
		if (null != intent)
		{
			final String action = intent.getAction();
			if (null != action && action.equals(CANCEL))
			{
				final String intentUri = intent.getStringExtra(FROM_URI);
				final long intentTimestamp = intent.getLongExtra(TIMESTAMP, 0);
				// A zero timestamp on either side turns the check off. Otherwise a cancel older
				// than the running request is ignored: with a request at 1000, a cancel at 900 is
				// ignored, and one at 1000 or 1200 applies.
				final boolean timestampGuard = (0 == intentTimestamp || 0 == requestTimestamp || intentTimestamp >= requestTimestamp);
				// A missing URI cancels whatever is running, and an empty URI never matches.
				if (null == intentUri || (intentUri.length() > 0 && intentUri.equals(downloadUri) && timestampGuard))
				{
					// Set the cancelled flags.
					cancelled = true;
					// Read once into a local because the worker thread can replace the listener at
					// any time.
					final ProgressListener pl = progressListener;
					if (null != pl)
						pl.cancelled = true;
					// Uses the running URI, which is null if no request has started yet. When the
					// interrupted request returns, onHandleIntent sends CANCELLED a second time.
					sendCancelled(downloadUri, intent);
					// The service is not stopped, so the requests queued behind this one still
					// run.
				}
				// A cancel is no download, so it is not queued for the worker.
				return START_NOT_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel ends only the request it was meant for.
		cancelled = false;
		// These stay set after the request ends, so a later CANCEL for the same URI still passes
		// the match.
		downloadUri = intent.getStringExtra(FROM_URI);
		requestTimestamp = intent.getLongExtra(TIMESTAMP, 0);
		final String destinationPath = intent.getStringExtra(TO_PATH);
		final String acceptHeader = intent.getStringExtra(ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(OVERWRITE, true);

		// Both extras are required. The error carries the URI even when it is null.
		if (null == downloadUri || null == destinationPath)
		{
			sendError(downloadUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Get the file.
		final File result = downloadFile(downloadUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Respond to interrupt.
		if (cancelled)
		{
			// Checked before the result, so a cancelled request reports CANCELLED even when
			// downloadFile returned a file.
			sendCancelled(downloadUri, intent);
			return;
		}

		// A null result means downloadFile has already sent ERROR.
		if (null != result)
		{
			// Tell the application
			final Intent outgoingIntent = new Intent();
			outgoingIntent.setAction(DOWNLOADED);
			outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (null != intent)
				outgoingIntent.putExtras(intent.getExtras());
			// Put after the copied extras so these values replace any that were copied.
			outgoingIntent.putExtra(FROM_URI, downloadUri);
			outgoingIntent.putExtra(TO_PATH, result.getAbsolutePath());
			broadcastManager.sendBroadcast(outgoingIntent);
		}
	}

	/**
	 * Downloads a file from the specified URI and saves it to the specified destination.
	 *
	 * @param fromUri               The resource to download.
	 * @param toPath                The destination of the downloaded resource, must be a filesystem path to a file or directory.
	 * @param acceptHeader          Value to be sent for the HTTP Accept header; can be {@code null}.
	 * @param unacceptableMimeTypes MIME types which should be rejected; can be {@code null}.
	 * @param overwrite             {@code true} to overwrite any existing destination file, {@code false} to reuse the existing file.
	 * @param outgoingIntent        The start Intent whose extras are copied to the broadcasts.
	 * @return a File object referencing the downloaded file if successful; otherwise, {@code null} if an error occurred.
	 * @throws IllegalArgumentException If no file name can be determined for a destination directory.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite,
			Intent outgoingIntent)
	{
		// An IllegalArgumentException thrown here is not caught in onHandleIntent.
		if (null == fromUri || null == toPath)
			return null;

		File destFile = new File(toPath);
		if (destFile.isDirectory())
		{
			// No Content-Disposition or MIME type is passed, so the name is guessed from the URI
			// alone.
			final String name = URLUtil.guessFileName(fromUri, null, null);
			if (null == name)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			destFile = new File(destFile, name);
		}

		// With overwrite off, an existing file is returned as is: nothing is downloaded and no
		// DOWNLOADING is sent, yet onHandleIntent still reports DOWNLOADED.
		if (!overwrite && destFile.exists())
		{
			return destFile;
		}

		// Keep WiFi active while downloading.
		final WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
		{
			if (null != wl)
			{
				// Not reference-counted, so a single release undoes the acquire. The finally block
				// checks isHeld, so a failed acquire is never released.
				wl.setReferenceCounted(false);
				try
				{
					wl.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					// Continue without the lock.
					e.printStackTrace();
				}
			}

			// Announce the download.
			final String path = destFile.getAbsolutePath();
			// DOWNLOADING is sent only after the lock is taken and before any bytes are fetched.
			final Intent intent = new Intent();
			intent.setAction(DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (null != outgoingIntent)
				intent.putExtras(outgoingIntent.getExtras());
			intent.putExtra(FROM_URI, fromUri);
			intent.putExtra(TO_PATH, path);
			broadcastManager.sendBroadcast(intent);
			// Start the download of contents and return the File object representing the downloaded file.
			final ProgressListener pl = new ProgressListener(fromUri, new Intent(outgoingIntent));
			// Published so that onStartCommand and onDestroy can flag the download in progress.
			progressListener = pl;
			HttpDownloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, pl);
			// Returned whether or not the transfer was cancelled; onHandleIntent checks the
			// cancelled flag first.
			return destFile;
		}
		catch (IOException e)
		{
			// Only IOException becomes ERROR. Other exceptions propagate, and the WiFi lock is
			// still released in finally.
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), outgoingIntent);
			return null;
		}
		finally
		{
			// Release the WiFiLock.
			if (null != wl && wl.isHeld())
				wl.release();
		}
	}

	private void sendCancelled(String fromUri, Intent intent)
	{
		final Intent outgoingIntent = new Intent();
		outgoingIntent.setAction(CANCELLED);
		outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (null != intent)
			outgoingIntent.putExtras(intent);
		outgoingIntent.putExtra(FROM_URI, fromUri);
		broadcastManager.sendBroadcast(outgoingIntent);
	}

	private void sendError(String fromUri, String errorMessage, Intent intent)
	{
		final Intent outgoingIntent = new Intent();
		outgoingIntent.setAction(ERROR);
		outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (null != intent)
			outgoingIntent.putExtras(intent);
		outgoingIntent.putExtra(FROM_URI, fromUri);
		outgoingIntent.putExtra(ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(outgoingIntent);
	}

	private final class ProgressListener implements HttpDownloader.ProgressCallback
	{
		private long totalBytes;
		private String fromUri;
		private Intent sourceIntent;
		/**
		 * Set on the main thread by onStartCommand and onDestroy, and read here on the worker
		 * thread.
		 */
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent sourceIntent)
		{
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		/**
		 * With 100 MiB in total, 5% is 5 MiB. At 10 MiB the 5% would be 0.5 MiB, so the 2 MiB
		 * floor applies, as it does while totalBytes is still 0.
		 */
		@Override
		public final int getProgressInterval()
		{
			// 5% of the total size, at least 2 MiB
			return Math.max((int)(totalBytes * 0.05), 2 * 1048576);
		}

		@Override
		public final void setTotalBytes(long bytes)
		{
			this.totalBytes = bytes;
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			// Once cancelled, no further PROGRESS is sent, and the true return value reports the
			// cancel to the caller.
			if (!cancelled)
			{
				// Send progress
				final Intent outgoingIntent = new Intent();
				outgoingIntent.setAction(PROGRESS);
				outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (null != sourceIntent)
					outgoingIntent.putExtras(sourceIntent.getExtras());
				outgoingIntent.putExtra(FROM_URI, fromUri);
				outgoingIntent.putExtra(PROGRESS_BYTES, progressBytes);
				outgoingIntent.putExtra(TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(outgoingIntent);
			}
			// Check for cancellation
			return cancelled;
		}
	}

}
