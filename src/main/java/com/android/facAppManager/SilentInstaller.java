package com.android.facAppManager;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import java.io.File;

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

	public static final int UNINSTALL_SUCCEEDED = 1;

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
		if (!pkgFile.exists() || !pkgFile.isFile()) {
			throw new InvalidPackageException("Cannot find the package file");
		}

		final Uri packageURI = Uri.fromFile(pkgFile);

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
			pi = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			if (pi != null) {
				installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		PackageInstallObserver observer = new PackageInstallObserver();

		pm.installPackage(packageURI, observer, installFlags, packageName);

	}

	public static final void uninstall(Context context, String pkg) {
		int flags = 0x00000002;
		PackageManager pm = context.getPackageManager();
		PackageDeleteObserver observer = new PackageDeleteObserver();
		pm.deletePackage(pkg, observer, flags);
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
			IPackageInstallObserver.Stub {

		@Override
		public void packageInstalled(String pkgName, int returnCode) {
			Logcat.d(pkgName + " is installed completed!" + " ReturnCode = "
					+ returnCode);
			if (mOnFinishInstallListener != null) {
				mOnFinishInstallListener.onFinishInstall(returnCode);
			}
		}
	}

}
