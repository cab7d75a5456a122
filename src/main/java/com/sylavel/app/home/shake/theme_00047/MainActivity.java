/*
 * Installs theme bundles, packed as .zip assets, into a separate app identified by a fixed package
 * name, then hands off to that app. On each resume it checks that the target app is installed at a
 * high enough version. It then unpacks every .zip asset into a temporary folder on external
 * storage, reads each unpacked config.xml into xmlList, and copies the unpacked folders into a
 * download folder. Finally it starts the target app with a chosen tab and the collected ids, and
 * disables this activity. The unzip and install tasks run one after the other, and the progress
 * dialog opened by the first stays up until the second finishes; pausing cancels whichever task is
 * running and deletes the temporary folder in the background.
 */
package com.sylavel.app.home.shake.theme_00047;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity{
	
	/**
	 * Results of checkLauncher and ids passed to showDialog share one int space: 2, 3 and 4 double
	 * as dialog ids, while CHECK_COMPLETE is only a result. The MESSAGE_ values are a separate
	 * ranking used by categoryToInt, so CHECK_COMPLETE and MESSAGE_TEMP sharing the value 1 does
	 * not collide.
	 */
	private static final int CHECK_COMPLETE = 1;
	private static final int MESSAGE_TEMP = 1;
	private static final int MESSAGE_DOCK = 2;
	private static final int MESSAGE_ICON = 3;
	private static final int MESSAGE_BG = 4;
	private static final int LOW_VERSION = 3;
	private static final int NOT_INSTALLED = 2;
	private static final int UNMOUNTED = 4;
	private static final int PROGRESS_DIALOG = 5;
	/**
	 * Values sent under the "open" extra in openShakeHome, one for each MESSAGE_ rank.
	 */
	private static final String EXTRA_TEMP = "openTemplate";
	private static final String EXTRA_DOCK = "openDock";
	private static final String EXTRA_ICON = "openIcon";
	private static final String EXTRA_BG = "openBg";
	/**
	 * Holds one entry per unpacked bundle that had a config.xml; endUnzip rebuilds it and
	 * openShakeHome reads it.
	 */
	private ArrayList<ConfigXml> xmlList = new ArrayList<ConfigXml>();
	/**
	 * Set each time onCreateDialog builds the progress dialog; the task callbacks check it before
	 * removing the dialog.
	 */
	private ProgressDialog pDialog;
	
	/**
	 * Each of these is non-null only while its task runs, because the end and cancel helpers reset
	 * them; onPause and the progress dialog's cancel listener use that to tell which task to stop.
	 */
	private InstallAsyncTask installTask;
	private DeleteTempFolderAsyncTask deleteTask;
	private UnzipAsyncTask unzipTask;
	
	private final Handler mHandler = new Handler();
	/**
	 * Posted with a 500 ms delay from endInstall.
	 */
	private final Runnable mSuccessNoti = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(MainActivity.this, getString(R.string.install_success_message), Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Posted with a 500 ms delay on every failure path; besides showing the toast it closes the
	 * activity.
	 */
	private final Runnable mFailNoti = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(MainActivity.this, getString(R.string.install_fail_message), Toast.LENGTH_LONG).show();
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		C.iLog("MainActivity", "onCreate");
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);        
	}
	
	@Override
	protected void onResume() {
		C.iLog("MainActivity", "onResume");
		super.onResume();
		
		// Runs the whole check, unzip and install flow again on every resume, since onPause
		// cancels the tasks and deletes the temporary folder.
		init();
	}
	
	@Override
	protected void onPause() {
		C.iLog("MainActivity", "onPause");
		super.onPause();
		
		if(unzipTask != null) {
			unzipTask.cancel(true);
		}
		
		if(installTask != null) {
			installTask.cancel(true);
		}
		
		// A new delete task starts on every pause, whether or not any work ran, so the temporary
		// folder is removed after a successful install too.
		deleteTask = new DeleteTempFolderAsyncTask();
		deleteTask.execute();
	}
	
	private void init() {
		// checkLauncher never returns UNMOUNTED, so only these three cases occur; the storage
		// check happens later, in startUnzip.
		switch(checkLauncher()) {
		case CHECK_COMPLETE:
			startUnzip();
			break;
			
		case NOT_INSTALLED:
			showDialog(NOT_INSTALLED);
			break;
			
		case LOW_VERSION:
			showDialog(LOW_VERSION);
			break;
		}
	}
	
	private int checkLauncher() {
		// Scans the installed packages in order and stops at the first whose name equals the
		// target package. Example: if it is found with versionCode 10 and the threshold is 12, the
		// result is LOW_VERSION; if it is not found at all, the result is NOT_INSTALLED.
		List<PackageInfo> appInfoList = getApplicationContext().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		final int count = appInfoList.size();
		PackageInfo pi;
		
		for(int j=0;j<count;j++) {
			pi = appInfoList.get(j);
			if(pi.packageName.compareTo(C.LAUNCHER_PACKAGE) == 0) {
				return ((pi.versionCode >= C.AVAILABLE_LAUNCHER_VERSION_CODE) ? CHECK_COMPLETE : LOW_VERSION);
			}
		}
		return NOT_INSTALLED;
	}
	
	private String[] getAssetFiles() {
		String[] files = null;
		AssetManager am = getAssets();
		
		try {
			// Lists the top level of the assets folder. On IOException, files stays null, and
			// printStackTrace also appends the message to the log file.
			files = am.list("");
		} catch (IOException e) {
			C.eLog("MainActivity", "getAssetFiles", e);
			new ShakeThemeException("getAssetFiles - IOException : " + e.getMessage()).printStackTrace();
		}
		
		return files;
	}
	
	private void startUnzip() {
		// Both tasks read and write external storage, so nothing starts unless it is mounted;
		// otherwise the OK button of the dialog closes the activity.
		if(!isWriteEnable()) {
			showDialog(UNMOUNTED);
		} else {
			String[] files = getAssetFiles();
			unzipTask = new UnzipAsyncTask();
			unzipTask.execute(files);
		}
	}
	
	/**
	 * Runs on the UI thread after every archive has been unpacked. Each folder path is rebuilt the
	 * same way the unzip task built it, so the two must stay in step: "shake1.zip" gives
	 * lastIndexOf 6, name "shake1", and folder tempLocation + "shake1/".
	 */
	private void endUnzip() {
		unzipTask = null;
		String tempLocation = new StringBuilder()
		.append(Environment.getExternalStorageDirectory().getAbsolutePath())
		.append(File.separator)
		.append(C.TEMP_PATH).toString(); 
		String[] files = getAssetFiles();
		
		String mTarget;
		xmlList.clear();
		for(String file : files) {
			if(file.endsWith(".zip")) {
				int nPoint = file.lastIndexOf(".");
				String fileName = file.substring(0, nPoint);
				mTarget = tempLocation + fileName + File.separator;
				ConfigXml conf = buildConfigXml(mTarget);
				if(conf != null) {
					xmlList.add(conf);
				}
			}
		}
		
		// With no usable config the install is skipped and the failure toast closes the activity;
		// otherwise the same asset list goes to the install task, which keeps the progress dialog
		// open.
		if(xmlList.size() == 0) {
			mHandler.postDelayed(mFailNoti, 500);
		} else {
			startInstall(files);
		}
	}
	
	private void cancelUnzip() {
		unzipTask = null;
	}
	
	/**
	 * Returns null only when no config.xml exists after adjustConfigXml; readConfigXml itself
	 * returns an object even when parsing fails.
	 */
	private ConfigXml buildConfigXml(String location) {
		ConfigXml conf = null;
		File f;
		ParseXml parse;
		
		adjustConfigXml(location);
		f = new File(location + "config.xml"); 
		if(f.exists()) {
			parse = new ParseXml();
			conf = parse.readConfigXml(location + "config.xml");
		}
		return conf;
	}
	
	/**
	 * Makes config.xml hold the country-specific file when one applies, by deleting the old
	 * config.xml and renaming the localized file over it. It then deletes every remaining file
	 * whose name starts with "config_". Example: nation code "ja" with config_ja.xml and
	 * config_en.xml present leaves only config.xml, holding the former config_ja.xml content.
	 */
	private void adjustConfigXml(String location) {
		String conf = getNationCodeConfigXml(location);
		C.dLog("MainActivity", "adjustConfigXml - conf = " + conf);
		if(conf.startsWith("config_")) {
			File to = new File(location + "config.xml");
			File from = new File(location + conf);
			
			if(to.exists()) {
				to.delete();
				C.dLog("MainActivity", "adjustConfigXml- file delete: " + to.getName());
			}
			
			from.renameTo(to);
			C.dLog("MainActivity", "adjustConfigXml- Rename: " + from.getName() + " -> " + to.getName());
		} 
		
		File garbage = new File(location);
		File[] f = garbage.listFiles();
		for(File f_garbage : f) {
			if(f_garbage.getName().startsWith("config_")) {
				C.dLog("MainActivity", "adjustConfigXml- file delete: " + f_garbage.getName());
				f_garbage.delete();
			}
		}
	}
	
	private String getNationCodeConfigXml(String location) {
		String ncd = getResources().getString(R.string.nation_code);
		// For the "ko" code, or when the localized file is absent, the default name is returned,
		// and adjustConfigXml then leaves config.xml as it is.
		if(!ncd.equals("ko")) {
			String s = "config_" + ncd + ".xml";
			File configXml = new File(location + s);
			if(configXml.isFile()) {
				return s;
			}
		}
		return "config.xml";
	}
	
	private void startInstall(String[] files) {
		installTask = new InstallAsyncTask();
		installTask.execute(files);
	}
	
	private void endInstall() {
		installTask = null;
		mHandler.postDelayed(mSuccessNoti, 500);
		openShakeHome();
	}
	
	private void cancelInstall() {
		installTask = null;
	}
	
	/**
	 * Ranks the category text so openShakeHome can pick the highest: "bg" and "theme" rank
	 * highest, and unknown text gives -1.
	 */
	private int categoryToInt(String category) {
		C.vLog("MainActivity", "category="+category);
		
		if(category.equals("bg") || category.equals("theme")) {
			return MESSAGE_BG;
		} else if(category.equals("ico")) {
			return MESSAGE_ICON;
		} else if(category.equals("dock")) {
			return MESSAGE_DOCK;
		} else if(category.equals("template")) {
			return MESSAGE_TEMP;
		} else {
			return -1;
		}
	}
	
	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
	 */
	public boolean isWriteEnable() {
		boolean flag = false;
		String str = Environment.getExternalStorageState();
		
		C.vLog("MainActivity", "SD Card State: " + str);
		if(str.equals(Environment.MEDIA_MOUNTED)) {
			flag = true;
		}
		return flag;
	}

	private void disableApplication() {
		// Disables this activity's component so it no longer launches; DONT_KILL_APP keeps the
		// process running, and UpdateReceiver enables the component again after an update.
		getPackageManager().setComponentEnabledSetting(getComponentName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	private void openShakeHome() {
		// The ids are sent tab-separated as "m1\tm2\t", with a trailing tab.
		String separator = "\t";
		String mIDs = "";
		int mCategory = 0;
		int i;
		String category;
		
		// Keeps the highest rank seen and collects every mid. Example: categories "template" (1)
		// and "ico" (3) give rank 3 and the openIcon value; if every category is unknown, the rank
		// stays 0 and the default branch sends openBg.
		for(ConfigXml con : xmlList) {
			category = con.getCategory();
			if((i = categoryToInt(category)) >= mCategory) {
				mCategory = i;
			}
			mIDs += (con.getMid() + separator);
		}
		
		Intent intent = new Intent(C.VIKINI_ACTION);
		
		// NEW_TASK starts the target app in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		switch(mCategory) {
		case MESSAGE_TEMP:
			intent.putExtra("open", EXTRA_TEMP);
			break;
		case MESSAGE_DOCK:
			intent.putExtra("open", EXTRA_DOCK);
			break; 
		case MESSAGE_ICON:
			intent.putExtra("open", EXTRA_ICON);
			break;
		case MESSAGE_BG:
			intent.putExtra("open", EXTRA_BG);
			break;
		default:
			intent.putExtra("open", EXTRA_BG);
			break;
		}
		C.vLog("MainActivity", "openShakeHome: mIDs=" + mIDs);
		intent.putExtra("mids", mIDs);
		
		startActivity(intent);
		// Disabled right after starting the target app, so the bundle install runs only once until
		// UpdateReceiver re-enables the activity.
		disableApplication();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case LOW_VERSION:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.low_version_message));
			builder.setPositiveButton(android.R.string.ok,
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	// OK opens the store page only when a network is connected; the dialog
		                	// closes either way, but the activity stays open.
		                	marketCheck();
		                    dialog.dismiss();
		                }
		            })
		        .setNegativeButton(android.R.string.cancel,
		        	new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                    finish();
		                }
		        	});
			dialog = builder.create();
			break;
		case NOT_INSTALLED:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setMessage(getString(R.string.not_installed_message));
			builder2.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	marketCheck();
		                    dialog.dismiss();
		                }
		            })
		        .setNegativeButton(android.R.string.cancel,
		        	new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                    finish();
		                }
		        	});
			dialog = builder2.create();
			break;
		case UNMOUNTED:
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			builder3.setMessage(getString(R.string.unmounted_message));
			builder3.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
			dialog = builder3.create();
			break;
		case PROGRESS_DIALOG:
			pDialog = new ProgressDialog(this);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(getString(R.string.install_contents_message));
			pDialog.setCancelable(true);
			// Cancelling the spinner cancels the running task, whose onCancelled posts the failure
			// toast that closes the activity.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if(unzipTask != null) {
						unzipTask.cancel(true);
					}
					
					if(installTask != null) {
						installTask.cancel(true);
					}
				}
			});
			dialog = pDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private void openPlayStore(){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse("market://details?id=" + C.LAUNCHER_PACKAGE));
		startActivity(i);
	}
	
	private void marketCheck() {
		if(isCurrNetwork()) {
			openPlayStore();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.network_unstable_message), Toast.LENGTH_LONG).show();
		}
	}
	
	private boolean isCurrNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 
		// A missing radio gives null and counts as not connected; either mobile or Wi-Fi being
		// available and connected is enough.
		if ((mobile != null && mobile.isAvailable() && mobile.isConnected()) || (wifi != null && wifi.isAvailable() && wifi.isConnected())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Unpacks each .zip asset name passed to execute into its own folder under the temporary path,
	 * and stops at the first failure.
	 */
	public class UnzipAsyncTask extends AsyncTask<String, Void, Boolean> {
		private Decompress mDecompressor = null;
		private String tempLocation = null;
		private boolean mRunning = true;
		
		public UnzipAsyncTask() {
			tempLocation = new StringBuilder()
			.append(Environment.getExternalStorageDirectory().getAbsolutePath())
			.append(File.separator)
			.append(C.TEMP_PATH).toString();
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... zipFile) {
			int nPoint;
			String fileName;
			String mTargetPath;
			
			for(String zip : zipFile) {
				// abort clears mRunning, which is checked only between archives; for the archive
				// in progress, abort also calls cancel on the current decompressor.
				if(!mRunning) {
					return false;
				}
				
				// Names without the .zip suffix are skipped, and the suffix guarantees that
				// lastIndexOf finds a dot.
				if(zip.endsWith(".zip")) {
					nPoint = zip.lastIndexOf(".");
					fileName = zip.substring(0, nPoint);
					mTargetPath = tempLocation + fileName + File.separator;
					
					try {
						mDecompressor = new Decompress(getApplicationContext(), zip, mTargetPath);
						mDecompressor.unzip();
					} catch (ShakeThemeException e) {
						C.eLog("UnzipAsyncTask", "Decompress", e);
						e.printStackTrace();
						return false;
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			C.iLog("UnzipAsyncTask", "onPostExecute");
			// On success the progress dialog is left open for the install task.
			if(result) {
				endUnzip();
			} else {
				if(pDialog.isShowing()) {
					removeDialog(PROGRESS_DIALOG);
				}
				abort();
				cancelUnzip();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			C.iLog("UnzipAsyncTask", "onCancelled");
			abort();
			cancelUnzip();
			super.onCancelled();
		}
		
		/**
		 * Shared failure path for a false result and for cancellation; it posts the failure toast
		 * that closes the activity.
		 */
		private void abort() {
			mRunning = false;
			if(mDecompressor != null) {
				mDecompressor.cancel();
			}
			tempLocation = null;
			mHandler.postDelayed(mFailNoti, 500);
		}
	}

	/**
	 * Copies each unpacked folder from the temporary path to the matching folder under the
	 * download path, deriving names the same way as the unzip task.
	 */
	public class InstallAsyncTask extends AsyncTask<String, Void, Boolean> {
		private String mSourcePath = null;
		private String mTargetPath = null;
		private boolean mRunning = true;
		private MFileUtils mFileUtil = new MFileUtils();
		
		@Override
		protected Boolean doInBackground(String... zipFile) {
			String tempPath = new StringBuilder()
			.append(Environment.getExternalStorageDirectory().getAbsolutePath())
			.append(File.separator)
			.append(C.TEMP_PATH).toString();
			String downloadPath = new StringBuilder()
			.append(Environment.getExternalStorageDirectory().getAbsolutePath())
			.append(File.separator)
			.append(C.DOWNLOAD_PATH).toString();
			try {
				for(String zip : zipFile) {
					// onCancelled clears mRunning, and it is checked between folders.
					if(mRunning) {
						if(zip.endsWith(".zip")) {
							int nPoint = zip.lastIndexOf(".");
							String fileName = zip.substring(0, nPoint);
							mSourcePath = tempPath + fileName + File.separator;
							mTargetPath = downloadPath + fileName + File.separator;
							mFileUtil.copyDir(new File(mSourcePath), new File(mTargetPath));
						}
					} else {
						return false;
					}
				}
			} catch (ShakeThemeException e) {
				C.eLog("InstallAsyncTask", "ShakeThemeException", e);
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			C.iLog("InstallAsyncTask", "onPostExecute");
			// Both outcomes close the progress dialog here, ending the span begun by the unzip
			// task.
			if(pDialog.isShowing()) {
				removeDialog(PROGRESS_DIALOG);
			}
			
			if(result) {
				endInstall();
			} else {
				abort();
				cancelInstall();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			C.iLog("InstallAsyncTask", "onCancelled");
			mRunning = false;
			abort();
			cancelInstall();
			super.onCancelled();
		}
		
		/**
		 * Stops any copy in progress, drops the helper and both paths, and posts the failure toast
		 * that closes the activity.
		 */
		private void abort() {
			mFileUtil.cancelCopy();
			mTargetPath = null;
			mSourcePath = null;
			mFileUtil = null;
			mHandler.postDelayed(mFailNoti, 500);
		}
	}
	
	/**
	 * Removes the whole temporary folder in the background; onPause starts it.
	 */
	public class DeleteTempFolderAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String tempPath = new StringBuilder()
			.append(Environment.getExternalStorageDirectory().getAbsolutePath())
			.append(File.separator)
			.append(C.TEMP_PATH).toString();
			
			MFileUtils mFileUtil = new MFileUtils();
			mFileUtil.deleteDir(tempPath);
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the bundle list once the activity is destroyed.
		xmlList = null;
		super.onDestroy();
	}
}
