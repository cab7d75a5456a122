/*
 * Re-enables MainActivity after this app itself is updated, undoing the disable done once an
 * install finishes. It acts only on ACTION_PACKAGE_REPLACED broadcasts, and only when the package
 * in the intent data, read as its scheme-specific part, equals this app's package name.
 */
package com.sylavel.app.home.shake.theme_00047;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class UpdateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		C.vLog("UpdateReceiver", "action="+action);
		if(Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			String thisPackage = context.getPackageName();
			String pack = intent.getData().getSchemeSpecificPart();
			C.vLog("UpdateReceiver", "getSchemeSpecificPart="+pack);

			if(pack.compareTo(thisPackage) == 0) {
				PackageManager mgr = context.getPackageManager();
				ComponentName cn = new ComponentName(context, MainActivity.class);
				// DONT_KILL_APP keeps the running process alive while the component state changes.
				mgr.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		}
	}
}
