package com.pelnenix.bearing.client.global.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils.Null;

/** AsyncDatabaseLoading
 *  This task is responsible for orchestrating the downloading of
 *  a database file, unzipping it, and then copying it to the
 *  data directory of the app.
 */
public class AsyncDatabaseLoading extends NamedAsyncTask<String, Integer, Null> implements ILongRunningProcessDelegate {

	/**
	 * Progress codes sent to the handler as msg.what: 2 download started, 3 unzip, 4 copy and
	 * migrate, 5 download error.
	 */
	private static final String TAG = AsyncDatabaseLoading.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_DATABASE_LOADING;

	private String _url;
	private String _locale;
	private File databaseZipLocation;
	private final String eventOid;
	private boolean success;

    /**
     * @return true if download is successes; false otherwise
     */
    public boolean isSuccess() {
        return success;
    }

    private SyncHandler handler;

	public AsyncDatabaseLoading(SyncHandler handler, String selectedEventOid) {
		this.handler = handler;
		eventOid = selectedEventOid;
	}

	/**
	 * Starts the task for the given URL.
	 *
	 * @return the started task, or null if the URL is null
	 */
	public AsyncTask<String, Integer, Null> execute(String urlString) {
		if (urlString == null) {
			return null;
		}
		
		if (DEBUG) { CCLogger.log(TAG, "execute " , urlString); }

		if (_locale != null) {
			// Hyphens become underscores, so "en-US" is stored as "en_US".
			_locale = _locale.replaceAll("-", "_");
		}

		// _url has to be set before onPreExecute runs
		_url = urlString;

		return AsyncTaskInstrumentation.execute(this, new String[] { urlString });
	}



    /** publishProgress()
     *  Modified version of publishProgress()
     *  allows for us to pass in a simple Integer instead
     *  of an array of objects.
     *
     *  @param progress
     */
    public void publishProgress( int progress ) {
        // Wraps the single value because the varargs publishProgress expects an Integer array.
        Integer[] intProgress = new Integer[1];
        intProgress[0] = progress;
        this.publishProgress(intProgress);
    }

	/** downloadDatabase
	 *  File is downloaded from the URL and placed
	 *  in the cache directory as db-<event oid>.zip.
	 *
	 *  @return the downloader's result or null if there is no URL
	 */
	protected String downloadDatabase() {
		// A null result here makes doNamedInBackground skip unzip, copy and migration.
		if (_url == null) return null;

		// Announce the job is beginning...
		this.publishProgress(2);

		// Setup the UI and download a database file...
		String filename = "db-" + eventOid + ".zip";
		// For eventOid "42" this is <cacheDir>/db-42.zip. cleanupTempFolder finds it later because
		// the path contains the oid.
		databaseZipLocation = new File(ApplicationDelegate.getContext().getCacheDir(), filename);
		
		LargeFileDownloader downloader = new LargeFileDownloader(_url, databaseZipLocation.getAbsolutePath());
		downloader.setDelegate(this);
		return downloader.downloadFile();

	}

	/** unzipDatabase
	 *  Unzip the zip file downloaded from the server.
	 *  Note: this download should only contain one file.
	 *
	 *  @return the unzipped file or null
	 */
	protected String unzipDatabase() {

		// Announce the job is beginning...
		this.publishProgress(3);

		// Get the unzipped db filename
		String path = databaseZipLocation.getAbsolutePath();
		String toPath = ApplicationDelegate.getContext().getCacheDir().getAbsolutePath();
		// The unzipped file is written under the event database name, which copyDatabase then
		// moves.
		String unzipFilename = StorageManager.getEventDBName(eventOid);

		unzipFilename = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(path, toPath, unzipFilename);

		return unzipFilename;
	}

	/** copyDatabase
	 *  Move the new event database from the temporary
	 *  directory to the event database location and migrate it.
	 *
	 *  @param databaseFilename: The name of the database
	 *         file in the temporary folder to copy.
	 */
	protected boolean copyDatabase( String databaseFilename ) {

		boolean success = false;
        // A null name returns false before progress 4 is published.
        if (databaseFilename == null) {
            return success;
        }
		this.publishProgress(4);

		// Holding the event database mutex keeps other event database work out while the file is
		// replaced, reloaded and migrated.
		synchronized (StorageManager.getMutexObject(DBContext.DBContextType.EVENT)) {
			// keep the user data safe during migration
			DataMigrationManager.getInstance().saveUserData(DBContext.DBContextType.EVENT);

			// Determine directories
			String tmpDir = ApplicationDelegate.getContext().getCacheDir().getAbsolutePath();
			String databaseDir = DatabaseHelper.getEventDBFullPathForOid(eventOid);

			// Copy database
			String sourceFilename = StringUtility.stringByAddingPathComponent(tmpDir, databaseFilename);

			success = FileManager.getInstance().moveFileSafely(sourceFilename, databaseDir);
			// Reload after the move so the migration below runs against the new file.
			StorageManager.getInstance().forceReloadDatabase(new com.pelnenix.bearing.client.util.db.DBContext.EventDb(eventOid));

			// Migrate the event database, if necessary
			EventDatabaseMigrationUtility.MigrationStatus migrationStatus = EventDatabaseMigrationUtility.MigrationStatus.GENERAL_ERROR;

			try {
				// Waits up to 8 seconds for onServiceConnected. The latch is only counted down
				// once a connection arrives after bindService in onPreExecute. On timeout, or if
				// the binder was of another type, no migration runs and the status stays
				// GENERAL_ERROR, which counts as failure; the user data is still restored below.
				boolean awaitReturn = countDownLatch.await(8000, TimeUnit.MILLISECONDS);
				if (awaitReturn && eventMigrationServiceBound) {
					migrationStatus = mEventDownloadService.migrateEvent(eventOid, null);
				}
			} catch (InterruptedException ex) {
				CCLogger.warn(TAG, "background thread interrupted while migrate event database: " + ex.getMessage());

			}
			// The result is true only when the move succeeded and migration returned SUCCESS. An
			// interrupt leaves GENERAL_ERROR and so gives false.
			if (!(migrationStatus == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS && success)) { //if this is not migration success, let's fail gracefully.
				success = false;
			}
			switch (migrationStatus) {
				case SUCCESS:
					if (success) {
						success = true;
					} else {
						success = false;
					}
					break;
				case OUT_OF_SPACE_ERROR:
				case GENERAL_ERROR:
					success = false;
					break;
			}
			// restore the user data
			DataMigrationManager.getInstance().restoreUserData();

			Intent intent = new Intent("com.pelnenix.didMigrateDb");
			// The oid comes from StorageManager, not from this task's eventOid.
			intent.putExtra("oid", StorageManager.getEventDatabaseOid());
			LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
		}
		// Return whether the database was properly copied
        return success;
    }

	/** cleanupTempFolder
	 *  Remove the downloaded db zip file and
	 *  unzipped db file from the temp folder.
	 */
	protected void cleanupTempFolder() {
		File directory = ApplicationDelegate.getContext().getCacheDir();
		if (directory != null && directory.exists()) {
			// Every cache file whose path contains this task's eventOid is deleted, both the zip
			// and the unzipped database.
			if( eventOid != null ) {
				// Iterate through all files in the directory...
				for (File file : directory.listFiles()) {
					if (file.getAbsolutePath().contains(eventOid)) {
						file.delete();
					}
				}
			}
		}
	}

    // ASYNCTASK OVERRIDES
    //
	/** onPreExecute()
	 *  Called before doInBackground is executed.
	 */
	@Override
	protected void onPreExecute() {
		// Binding only happens when a URL was set. Without it the latch is never counted down.
		if (this._url != null) {
			Intent intent = new Intent(ApplicationDelegate.getContext(), EventDownloadService.class);
			ApplicationDelegate.getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

    boolean eventMigrationServiceBound;
    EventDownloadService mEventDownloadService;

    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(service instanceof EventDownloadService.EventDownloadServiceBinder) {
                EventDownloadService.EventDownloadServiceBinder binder = (EventDownloadService.EventDownloadServiceBinder) service;
                mEventDownloadService = binder.getService();
                eventMigrationServiceBound = true;
            }
			// Counted down even for an unexpected binder, so copyDatabase does not wait the full
			// timeout.
			countDownLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mEventDownloadService = null;
            eventMigrationServiceBound = false;
        }
    };
	CountDownLatch countDownLatch = new CountDownLatch(1);

	/** onPostExecute()
	 *  Called after doInBackground is executed.
	 */
    @Override
	protected void onPostExecute(Null result) {
		if (DEBUG) { CCLogger.log(this.toString() + ":onPostExecute"); }

		super.onPostExecute(result);

        // unbind the service bound in onPreExecute, whether or not it is still connected
        if (this._url != null) {
            ApplicationDelegate.getContext().unbindService(mServiceConnection);
			eventMigrationServiceBound = false;
			// A CountDownLatch cannot be reset, so a fresh one is needed before this task can wait
			// again.
			countDownLatch = new CountDownLatch(1);
        }

		// On success the handler gets what 0 with a list of changed tables. On failure it gets obj
		// 5 with what left at 0.
		if (this.success) {
			Message msg = Message.obtain();
            ArrayList<String> tablesChanged = new ArrayList<String>();
            tablesChanged.add("activities");
            msg.obj = tablesChanged;
            msg.what = 0;
			handler.handleMessage(msg);
			// The locale is saved only after a successful load and only when it is non-empty.
			if (!StringUtility.isNullOrEmpty(this._locale)) {
				AppSetting currentLocaleSetting = AppSetting.settingForName("currentLocale");
				if (currentLocaleSetting != null) {
					currentLocaleSetting.setAttributeValue(this._locale);

					try {
						currentLocaleSetting.save();
					} catch (Exception e) {
						CCLogger.error("DatabaseLoadingController: finish(). Oh nos! Couldn't save the current locale app setting!");
					}
				}
			}
		}
		else {
			Message doneMessage = Message.obtain();
			doneMessage.obj = SyncHandler.SYNC_FAILURE;
			handler.handleMessage(doneMessage);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (progress == null || progress.length == 0) return;
		// The progress value becomes msg.what.
		int handlerMessage = progress[0];
		Message msg = Message.obtain();
		msg.what = handlerMessage;
		handler.handleMessage(msg);
	}

	// UTILITY METHODS
	// =========================================================================
	//

    /** processDidUpdateToPercentComplete
     *  Download progress is not reported.
     *
     *  @param runningObject
     *  @param percentComplete
     */
    public void processDidUpdateToPercentComplete(Object runningObject,
                                                     int percentComplete) {
    }

	public void processDidBeginTask(Object runningObject, String name) {
		this.publishProgress(2);
	}

	public void processDidComplete(Object runningObject, String name) {
	}

	public void processDidError(Object runningObject, String name, Exception exception) {
		// Progress 5 reports the error; the download result then decides whether the later steps
		// run.
		this.publishProgress(5);
		CCLogger.error(this.toString() + "failed to download database:" + name);
	}

	/**
	 * doNamedInBackground
	 * do background database download and migration
	 *
	 * @param params Strings
	 * @return Null
	 */
	@Override
	protected Null doNamedInBackground(String... params) {
		// Each step runs only if the previous one produced a non-null result. A Throwable is
		// logged, cleanup is skipped and success keeps its earlier value.
		if (DEBUG) { CCLogger.log(this.getClass().getName() + ":doInBackground"); }
		String unzipDbFilename = null;
		boolean copySuccessful = false;
		try {
			// Download database
			//==================================================
			if (this.downloadDatabase() != null) {
				unzipDbFilename = this.unzipDatabase();
			}

			// Copy database
			//==================================================
			if (unzipDbFilename != null) {
				copySuccessful = copyDatabase(unzipDbFilename);
			}

			// success set
			//==================================================
			this.success = copySuccessful;
			// Clean up
			//==================================================
			this.cleanupTempFolder();
		} catch (Throwable throwable) {
			// Show error message in Log
			CCLogger.error(TAG, "doInBackground caught throwable " + throwable.getMessage());
		}
		return null;
	}

}
