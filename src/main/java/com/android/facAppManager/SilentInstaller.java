/*
 * Installs an APK through a PackageInstaller session and deletes packages through the package
 * manager, reporting each outcome to one static listener. install validates the file, reads its
 * package name from the archive, streams it into a new session and commits. A session callback
 * registered before the commit picks out that session's finish event and calls onFinishInstall.
 * uninstall deletes a package for all users and passes the raw return code to onFinishUninstall.
 * Because the slot holds a single listener, the latest registration receives every result.
 */
package com.android.facAppManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class SilentInstaller {

	public static class InvalidPackageException extends Exception {
		public InvalidPackageException() {
			super();
		}

		public InvalidPackageException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public InvalidPackageException(String detailMessage) {
			super(detailMessage);
		}

		public InvalidPackageException(Throwable throwable) {
			super(throwable);
		}

		private static final long serialVersionUID = -7969371611161713830L;
	}

	/* Indicate the install status when finished install the new application */
	public static final int INSTALL_SUCCEEDED = 1;

	public static final int INSTALL_FAILED = 0;

	/**
	 * Shares the value 1 with INSTALL_SUCCEEDED; ResetActivity compares the delete return code
	 * against it.
	 */
	public static final int UNINSTALL_SUCCEEDED = 1;

	/**
	 * Read by both observers when an operation ends; while it is null, results are only logged.
	 */
	private static OnFinishInstallListener mOnFinishInstallListener = null;

	public static interface OnFinishInstallListener {

		/**
		 * Indicate the result after installed the new application
		 */
		public void onFinishInstall(int result);

		/**
		 * Indicate the result after uninstalled the application
		 */
		public void onFinishUninstall(int result);

	}

	public static final synchronized void registerOnFinishInstallListener(
			OnFinishInstallListener listener) {
		mOnFinishInstallListener = listener;
	}

	/**
	 * Start a job to install the new application
	 */
	public static final void install(Context context, String pkgFilePath)
			throws InvalidPackageException {
		File pkgFile = new File(pkgFilePath);
		// A directory or missing path fails here before the package manager is involved.
		if (!pkgFile.exists() || !pkgFile.isFile()) {
			throw new InvalidPackageException("Cannot find the package file");
		}

		int installFlags = 0;

		final PackageManager pm = context.getPackageManager();
		final PackageInfo info = pm
				.getPackageArchiveInfo(
						pkgFilePath,
						PackageManager.GET_ACTIVITIES);
		if (info == null) {
			throw new InvalidPackageException(
					"Cannot get the package information");
		}
		final String packageName = info.applicationInfo.packageName;

		PackageInfo pi = null;
		try {
			// Sets the replace flag when any version, even an uninstalled-but-retained one, is
			// already known. For a new package, the caught NameNotFoundException leaves the flags
			// at 0.
			pi = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			if (pi != null) {
				installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		PackageInstaller installer = pm.getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
				PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		params.setAppPackageName(packageName);
		params.installFlags |= installFlags;
		try {
			// The callback is registered before writing and committing so the finish event for
			// this session cannot be missed.
			int sessionId = installer.createSession(params);
			installer.registerSessionCallback(new PackageInstallObserver(
					installer, sessionId, packageName));
			try (PackageInstaller.Session session = installer.openSession(sessionId)) {
				// Writes one entry named after the package, starting at offset 0, with the file's
				// full length declared up front.
				try (OutputStream out = session.openWrite(packageName, 0, pkgFile.length())) {
					Files.copy(pkgFile.toPath(), out);
					// Flushes the written bytes to disk before commit seals the session.
					session.fsync(out);
				}
				Intent status = new Intent(InstallingActivity.class.getName() + ".STATUS")
						.setPackage(context.getPackageName());
				// The session id doubles as the request code, so each session gets its own pending
				// intent rather than reusing an earlier one.
				session.commit(PendingIntent.getBroadcast(context, sessionId, status,
						PendingIntent.FLAG_MUTABLE).getIntentSender());
			}
		} catch (IOException e) {
			// Failures in session creation or writing reach callers as InvalidPackageException,
			// the same type as a bad file.
			throw new InvalidPackageException(e);
		}

	}

	public static final void uninstall(Context context, String pkg) {
		PackageManager pm = context.getPackageManager();
		PackageDeleteObserver observer = new PackageDeleteObserver();
		// Returns immediately; the result arrives later through packageDeleted.
		pm.deletePackage(pkg, observer, PackageManager.DELETE_ALL_USERS);
	}

	private static class PackageDeleteObserver extends
			IPackageDeleteObserver.Stub {

		@Override
		public void packageDeleted(String pkgName, int returnCode)
				throws RemoteException {
			Logcat.d(pkgName + " is deleted completed!" + " ReturnCode = "
					+ returnCode);
			if (mOnFinishInstallListener != null) {
				mOnFinishInstallListener.onFinishUninstall(returnCode);
			}
		}
	}

	private static class PackageInstallObserver extends
			PackageInstaller.SessionCallback {

		private final PackageInstaller mInstaller;

		private final int mSessionId;

		private final String mPkgName;

		PackageInstallObserver(PackageInstaller installer, int sessionId, String pkgName) {
			mInstaller = installer;
			mSessionId = sessionId;
			mPkgName = pkgName;
		}

		@Override
		public void onFinished(int sessionId, boolean success) {
			// The callback sees events for every session on this installer, so other sessions are
			// ignored. Unregistering here makes it report only once.
			if (sessionId == mSessionId) {
				mInstaller.unregisterSessionCallback(this);
				// The boolean outcome becomes 1 or 0 for the listener.
				packageInstalled(mPkgName, success ? INSTALL_SUCCEEDED : INSTALL_FAILED);
			}
		}

		@Override
		public void onCreated(int sessionId) {
		}

		@Override
		public void onBadgingChanged(int sessionId) {
		}

		@Override
		public void onActiveChanged(int sessionId, boolean active) {
		}

		@Override
		public void onProgressChanged(int sessionId, float progress) {
		}

		public void packageInstalled(String pkgName, int returnCode) {
			Logcat.d(pkgName + " is installed completed!" + " ReturnCode = "
					+ returnCode);
			if (mOnFinishInstallListener != null) {
				mOnFinishInstallListener.onFinishInstall(returnCode);
			}
		}
	}

}
