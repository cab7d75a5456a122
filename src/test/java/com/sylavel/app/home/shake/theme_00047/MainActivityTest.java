/*
 * Drives MainActivity through Robolectric from each launch state: launcher missing, launcher too
 * old, storage unmounted, and ready to install. Each test sets the package manager, storage state,
 * network and device id before setup(), because the activity reads them while it starts. Ready
 * installs then pump the queued AsyncTask bodies with runBackground(). The checks read the started
 * intent, dialogs, toasts, files under external storage and whether MainActivity is enabled.
 */
package com.sylavel.app.home.shake.theme_00047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity as Android does. AsyncTask work is queued and run by runBackground(), so a
 * test decides when the unzip, install and cleanup tasks run.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Its length plus 3 is 18, the number of bytes compared at the head of clip.shake.
	 */
	private static final String DEVICE_ID = "356938035643809";
	/**
	 * Filled by the overridden AsyncTask executor. Each entry is one task's background work, and
	 * it runs, in order, only when a test calls runBackground().
	 */
	private final List<Runnable> background = new ArrayList<Runnable>();
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// With this executor, execute() only queues the work, so each test decides when the tasks
		// run and can check the state before they do.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	private void installLauncher(int versionCode) {
		PackageInfo launcher = new PackageInfo();
		launcher.packageName = C.LAUNCHER_PACKAGE;
		launcher.versionCode = versionCode;
		launcher.applicationInfo = new ApplicationInfo();
		launcher.applicationInfo.packageName = C.LAUNCHER_PACKAGE;
		// Only packageName and versionCode are set. The tests show MainActivity branching on
		// whether the launcher is present and on its versionCode: 13 brings the update dialog and
		// 14 goes on.
		shadowOf(context.getPackageManager()).installPackage(launcher);
	}

	/** Launcher at versionCode 14 and storage mounted; the device id only when given. */
	private ActivityController<MainActivity> startReady(String deviceId) {
		installLauncher(14);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if(deviceId != null) {
			shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		}
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Idling the main looper after each task lets its result reach the main thread, which may
	 * queue the next task, so the loop goes on until no work is left. The final one-second idle
	 * also runs main-thread posts delayed by up to a second.
	 */
	private void runBackground() {
		while(!background.isEmpty()) {
			background.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idling after the click runs whatever the button's listener posted before the test looks for
	 * started activities or toasts.
	 */
	private void click(int button) {
		latestAlert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Resolved against Robolectric's external storage directory, where the tests expect the
	 * activity's files to appear.
	 */
	private File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	@Test
	public void notInstalledOkOpensPlayStoreWhenOnline() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(context.getString(R.string.not_installed_message), shadowOf(latestAlert()).getMessage());

		// No network is configured in this test, so Robolectric's default connectivity is what
		// counts as online.
		click(AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.sylavel.app.home", market.getDataString());
	}

	@Test
	public void notInstalledOkWarnsWhenOffline() {
		ShadowConnectivityManager networks = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Clearing both the mobile and the Wi-Fi entries is what makes the activity see no
		// network.
		networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		click(AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(context.getString(R.string.network_unstable_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notInstalledCancelFinishes() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lowVersionAsksForUpdate() {
		installLauncher(13);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(context.getString(R.string.low_version_message), shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void unmountedStorageShowsDialogAndOkFinishes() {
		installLauncher(14);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The layout is still set on the unmounted path.
		assertTrue(activity.findViewById(R.id.img) instanceof ImageView);
		assertEquals(context.getString(R.string.unmounted_message), shadowOf(latestAlert()).getMessage());

		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/** Also the README's start: prints the intent sent to the launcher and the installed files. */
	@Test
	public void installsThemeAndOpensLauncher() throws Exception {
		MainActivity activity = startReady(DEVICE_ID).get();
		assertEquals(context.getString(R.string.install_contents_message), shadowOf(latestAlert()).getMessage());
		runBackground();

		Intent launcher = shadowOf(activity).getNextStartedActivity();
		File download = storage(".shake/download/theme_00047");
		System.out.println("Intent to the launcher: " + launcher + " extras " + launcher.getExtras());
		Files.walk(download.toPath()).forEach(p -> System.out.println("Installed: " + p));

		assertEquals(C.VIKINI_ACTION, launcher.getAction());
		assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("openBg", launcher.getStringExtra("open"));
		// The mids extra ends with a tab after the single mid.
		assertEquals("00047_en\t", launcher.getStringExtra("mids"));
		assertTrue(new String(Files.readAllBytes(new File(download, "config.xml").toPath()), StandardCharsets.UTF_8).contains("<mid>00047_en</mid>"));
		assertFalse(new File(download, "config_en.xml").exists());
		assertTrue(new File(download, "img/bg.png").isFile());
		byte[] clip = Files.readAllBytes(new File(download, "clip.shake").toPath());
		// The movie's header must be the device id followed by FLV, which with this 15-character
		// id is the first 18 bytes.
		assertEquals(DEVICE_ID + "FLV", new String(clip, 0, DEVICE_ID.length() + 3, StandardCharsets.US_ASCII));
		// MainActivity is disabled once the install succeeds; UpdateReceiverTest covers turning it
		// back on.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, MainActivity.class)));
		assertEquals(context.getString(R.string.install_success_message), ShadowToast.getTextOfLatestToast());
	}

	/** No device id: the movie is unpacked with no header; a blocked download folder then fails. */
	@Test
	public void copyFailureWithoutDeviceIdLogsAndFinishes() throws Exception {
		storage(".shake/download").mkdirs();
		// A plain file at the theme folder's path makes copyDir's isDirectory and mkdirs checks
		// both fail, which is how this test makes the copy step fail.
		storage(".shake/download/theme_00047").createNewFile();
		MainActivity activity = startReady(null).get();
		runBackground();

		// Without a device id, the temp copy begins directly with FLV, unlike the header checked
		// in the installed copy.
		assertEquals("FLV", new String(Files.readAllBytes(storage(".shake/temp/theme_00047/clip.shake").toPath()), 0, 3, StandardCharsets.US_ASCII));
		assertEquals(context.getString(R.string.install_fail_message), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		String log = new String(Files.readAllBytes(storage(".shake/log/shakeTheme.log").toPath()), StandardCharsets.UTF_8);
		// The log line starts with a bracketed timestamp and carries copyDir's exception message
		// unchanged.
		assertTrue(log, log.matches("(?s).*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] COPY Exception : cannot make .*"));
	}

	@Test
	public void cancellingTheSpinnerFails() {
		MainActivity activity = startReady(DEVICE_ID).get();
		Dialog spinner = ShadowDialog.getLatestDialog();
		// The cancel comes before runBackground(), so the queued tasks run afterwards. The result
		// is the failure toast, a finishing activity and no launcher started.
		spinner.cancel();
		runBackground();

		assertEquals(context.getString(R.string.install_fail_message), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pauseAfterInstallRemovesTemp() {
		ActivityController<MainActivity> controller = startReady(DEVICE_ID);
		runBackground();
		assertTrue(storage(".shake/temp/theme_00047/config.xml").isFile());

		// Pausing queues the cleanup task, which runs only on the second runBackground(). The
		// whole temp folder is removed, not just this theme's.
		controller.pause();
		runBackground();
		assertFalse(storage(".shake/temp").exists());
	}
}
