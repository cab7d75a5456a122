/*
 * Extracts a zip archive from the app's assets into a destination prefix. The constructor stores
 * the context, asset name and destination, and creates the destination folder. unzip() then walks
 * the entries, creating folders for directory entries and parent paths, and copies each file.
 * Entries ending in .flv are written renamed to .shake, with the device id bytes in front.
 * cancel() clears a flag that the loop checks before each entry.
 */
package com.sylavel.app.home.shake.theme_00047;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	private Context mContext;
	private String _zipFile; 
	private String _location;
	/**
	 * Checked before each entry in unzip's loop, so cancelling stops between entries, not
	 * mid-file. Nothing sets it back to true, so a cancelled instance cannot resume.
	 */
	private boolean _running = true;
	 
	public Decompress(Context context, String zipFile, String location) { 
		mContext = context;
		_zipFile = zipFile; 
		// _location is joined to entry paths by plain string concatenation. Without a trailing
		// slash, files land beside the folder instead of inside it.
		_location = location;
		
		_dirChecker(""); 
	}
	
	public void cancel() {
		_running = false;
	}

	public void unzip() throws ShakeThemeException { 
	    ZipInputStream zSrc = null;
	    
		try {
			zSrc = new ZipInputStream(mContext.getAssets().open(_zipFile));
			C.vLog("Decompress", "Unzip -> " + _zipFile);
	    	ZipEntry zipEntry;
	    	while (_running && (zipEntry = zSrc.getNextEntry()) != null) {
	    		C.vLog("Decompress", "Unzipping " + zipEntry.getName());
	    		if(isDirectory(zipEntry)){
	    			// Backslashes become slashes, so archives built with Windows separators still
	    			// map onto folders.
	    			_dirChecker(zipEntry.getName().replace('\\', '/'));
	    			continue;
	    		}
	    		else{
	    			String path = zipEntry.getName().replace('\\', '/');
	    			// For "img/a/b.png" this yields "img/a", which is created before the file is
	    			// written. A top-level name yields null and needs no folder.
	    			String dpath = getDirectoryPath(path);
	    			if(dpath != null) {
	    				File sd = new File(_location + dpath);
	    				sd.mkdirs();
	    			}
	    			if(path.endsWith(".flv")) {
						FileOutputStream fout = new FileOutputStream(_location + getChangeEntryName(path));
						try {
							makeSecurityMovie(zSrc, fout);
						} finally {
							fout.close();
						}
	    			} else {
						FileOutputStream fout = new FileOutputStream(_location + path);
						try {
							copyStream(zSrc, fout);
						} finally {
							fout.close();
						}
	    			}
	    		}
	    		zSrc.closeEntry();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure inside the loop becomes a ShakeThemeException that carries only the
			// message text.
			throw new ShakeThemeException("UNZIP Exception : " + e.getMessage());
		} finally {
			try {
				if(zSrc != null) {
					zSrc.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new ShakeThemeException("UNZIP IOException : " + e.getMessage());
			}
		}
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);
		
		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
	
	public boolean isDirectory(ZipEntry zipEntry){
		String path = zipEntry.getName().replace('\\', '/');
		int nlen = path.length();
		// An empty name counts as a file, not a directory.
		return (nlen>0&&path.charAt(nlen-1)=='/');
	}
	
	private String getDirectoryPath(String entryName) {
		int pos = entryName.lastIndexOf('/');
		if(pos == -1) {
			return null;
		}
		return entryName.substring(0, pos);
	}
	
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[1024];
		while (true) {
			// ZipInputStream returns -1 at the end of the current entry, not of the whole archive,
			// so each copy stops at its own file.
			final int len = in.read(buffer);
			if (len == -1)
				break;
			out.write(buffer, 0, len);
		}
	}
	
	private String getChangeEntryName(String entryName) {
		// Replaces every ".flv" occurrence in the path, so "m/a.flv" becomes "m/a.shake".
		return entryName == null ? null : entryName.replace(".flv", ".shake");
	}
	
	// Writes the device id as a header in front of the movie data; with no device id, no header.
	private void makeSecurityMovie(InputStream in, OutputStream out) throws Exception {
		TelephonyManager mTelephonyMgr;
		
		mTelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE); 
		String imei = mTelephonyMgr.getDeviceId();
		
		// getBytes() uses the platform default charset. Nothing marks the header's length or end
		// before the movie bytes.
		byte[] enCode = (imei == null ? "" : imei).getBytes();
		out.write(enCode);
		
		copyStream(in, out);
	}
}
