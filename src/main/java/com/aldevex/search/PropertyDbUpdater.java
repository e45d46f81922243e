package com.aldevex.search;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.PropertyDatabaseValidationException;
import com.aldevex.http.PropertyDbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import timber.log.Timber;

public class PropertyDbUpdater implements PropertyDbUpdateListener {
	/**
	 * Minimum age of the last recorded update before another is due, and the window after an app
	 * install or upgrade in which the upgrade alone forces one. Example: 15 minutes is
	 * 900000 ms.
	 */
	private static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(15);
	private GeocodeCache database;
	private PropertyDbUpdateWebService webService;
	private PropertyDbUpdateListener listener;
	private boolean restarted = false;
	
	
	public PropertyDbUpdater() {
		database = BaseApplication.getListingDatabase();
	}
	
	/**
	 * @return true if the cached listing database is considered out of date and needs to be updated.
	 */
	public static boolean isUpdateDue() {
		boolean updateDue = false;

		PackageInfo packageInfo = BaseApplication.getPackageInfo();
		// A null package info, or an install older than the interval, falls through to the
		// timestamp check. An install newer than the interval is the else branch.
		if (packageInfo == null || packageInfo.lastUpdateTime < System.currentTimeMillis() - UPDATE_INTERVAL) {

			SharedPreferences preferences = BaseApplication.getPreferences();

			// The default is the interval itself, a tiny epoch time, so a device with no recorded
			// update always counts as due.
			updateDue = preferences.getLong("lastListingDbUpdate", UPDATE_INTERVAL) < System.currentTimeMillis() - UPDATE_INTERVAL;
		} else {
			// app has been updated to newer version -- db may be different
			updateDue = true;
		}

		return updateDue;
	}
	
	/**
	 * Determine whether available disk space on internal storage is below 100KB.  This implies 
	 * an IOException encountered was due to low disk space and not a write/access error with 
	 * the database. 
	 * @return true if disk space < 100000 bytes
	 */
	private static boolean isDiskSpaceLow() {
		StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
		// getAvailableBytes exists only from API 18. Older releases multiply block size by free
		// blocks, with the cast to long keeping the product from overflowing int.
		if (Build.VERSION.SDK_INT >= 18) {
			return stats.getAvailableBytes() < 100000;
		}
		else {
			return (long) stats.getBlockSize() * stats.getAvailableBlocks() < 100000;
		}
	}
	
	/**
	 * Records the current system/device time in shared preferences for reference.
	 */
	private void recordUpdateTime() {
		SharedPreferences preferences = BaseApplication.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("lastListingDbUpdate", System.currentTimeMillis());
		editor.apply();
	}
	
	/**
	 * Set a listener to be notified when the property database update is complete.
	 * @param listener The <code>PropertyDbUpdateListener</code> to be notified.
	 */
	public void setListener(PropertyDbUpdateListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Attempts to download updates to the property database and optionally notifies 
	 * an existing listener of the update progress or completion.
	 */
	public void startUpdate() {
		BrandConfig config = BrandConfig.getInstance();
		// With the bypass flag on, nothing is downloaded and the listener hears SUCCESS at once.
		// recordUpdateTime is not called on this path.
		if (config.getBoolean("mraEnableMobileDbBypass")) {
			if (listener != null) {
				listener.onUpdateStatus(PropertyDbUpdateWebService.UpdateStatus.SUCCESS);
			}
		}
		else {
			webService = new PropertyDbUpdateWebService(BaseApplication.getApp(), database);
			webService.setListener(this);
			// The thread pool executor lets this task run alongside other AsyncTasks rather than
			// queueing behind them on the serial executor.
			webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onUpdateProgress(String status, double percentComplete) {
		if (listener != null) {
			listener.onUpdateProgress(status, percentComplete);
		}
	}

	@Override
	public void onUpdateCancelled() {
		Timber.d("onPropertyUpdateCancelled");
		if (listener != null) {
			listener.onUpdateCancelled();
		}
	}

	@Override
	public void onUpdateStatus(PropertyDbUpdateWebService.UpdateStatus status) {
		Timber.d("onPropertyUpdateComplete");
		// The time is recorded whatever status arrives, so a non-success status still defers the
		// next isUpdateDue by the interval.
		recordUpdateTime();
		if (listener != null) {
			listener.onUpdateStatus(status);
		}
	}

	@Override
	public void onUpdateError(Exception exception) {
		Resources resources = BaseApplication.getAppResources(); 
	
		// A validation failure triggers a rebuild the first time. After that, it does so again
		// only while the primary database reports loaded. Any other error, or a repeat failure
		// without it, is passed to the listener.
		if (exception instanceof PropertyDatabaseValidationException && (!restarted || database.isPrimaryLoaded())) {
			Timber.d("Restarting database update because of failure!");
			try {
				// failure restart
				database.close();
				database.deleteDatabase();
				// A reset is requested only on a second or later restart with the primary database
				// loaded.
				database.setResetRequested(restarted && database.isPrimaryLoaded());
				onUpdateProgress(resources.getString(StringResources.db_restart_progress_message), 0);
				startUpdate();
				// Set after startUpdate returns, so restarted is false while the first restart is
				// being launched. An IOException from close or delete leaves it false and sends
				// the listener an error.
				restarted = true;
			} catch (IOException e) {
				Timber.e(e, "Error restarting property database update");
				if (listener != null) {
					listener.onUpdateError(new Exception(resources.getString(StringResources.db_update_error_message)));
				}
			}
		}
		else if (listener != null) {
			String errorMessage;
			// Low disk space is checked only for IOExceptions. All other failures get the generic
			// message, and the listener never sees the original exception.
			if (exception instanceof IOException && isDiskSpaceLow()) {
				errorMessage = resources.getString(StringResources.low_disk_space_error_message);
			}
			else {
				errorMessage = resources.getString(StringResources.db_update_error_message);
			}
			listener.onUpdateError(new Exception(errorMessage));
		}
	}
}
