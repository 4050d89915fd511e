/*
 * Scans every installed package and reports true only if the package named by the constant is
 * present with a versionCode above the threshold. A null context gives false.
 */
package com.zenlalio.appdata.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * The class shares its simple name with the platform type, so that type is written fully qualified
 * below.
 */
public class PackageInfo {
	private static final String COOLMARTPACK = "com.zenlalio.android.coolmart";
	private static final int COOLMARTMINVERSION = 4640033;

	public static boolean isNewMainApp(Context context) {
		if (null == context) {
			return false;
		}

		PackageManager pm = context.getPackageManager();
		List<android.content.pm.PackageInfo> packages = pm
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			android.content.pm.PackageInfo packageInfo = packages.get(i);
			String pkgName = packageInfo.packageName;
			int versioncode = packageInfo.versionCode;
			// The name match ignores case and the version must be strictly greater, so exactly the
			// threshold value gives false.
			if ((pkgName != null) && (pkgName.equalsIgnoreCase(COOLMARTPACK))
					&& (versioncode > COOLMARTMINVERSION)) {
				return true;
			}
		}

		return false;
	}
}
