/*
 * Checks that the manifest's package-replaced receiver re-enables MainActivity, which a successful
 * install leaves disabled, and does so only when the replaced package is this app. The helper
 * resolves and calls the receiver by hand. The test disables MainActivity first, so each
 * delivery's effect shows in the enabled setting.
 */
package com.sylavel.app.home.shake.theme_00047;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

	/**
	 * Finds the manifest's receiver for the broadcast and delivers it, which is Android's part:
	 * Robolectric's sendBroadcast does not match the filter's package scheme.
	 */
	private void deliverReplaced(Context context, String pack) throws Exception {
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pack));
		// Takes the first match. If the manifest declared no receiver for this intent, get(0)
		// throws and the test fails there.
		ResolveInfo info = context.getPackageManager().queryBroadcastReceivers(replaced, 0).get(0);
		// Built by reflection with the no-argument constructor, then given the intent through
		// onReceive.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
		receiver.onReceive(context, replaced);
	}

	@Test
	public void reenablesMainActivityOnlyForThisPackage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		ComponentName main = new ComponentName(context, MainActivity.class);
		pm.setComponentEnabledSetting(main, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		// A replacement of another package must leave the setting untouched.
		deliverReplaced(context, "com.example.other");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(main));

		deliverReplaced(context, context.getPackageName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main));
	}
}
