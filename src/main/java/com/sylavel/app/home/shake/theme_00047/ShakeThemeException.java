/*
 * Exception that also appends its message to a log file on external storage whenever its
 * no-argument printStackTrace is called. Each call writes one line of the form "[yyyy-MM-dd
 * HH:mm:ss] message" to shakeTheme.log in /.shake/log/, creating the folder if needed and
 * appending rather than overwriting; the other printStackTrace overloads do not log.
 */
package com.sylavel.app.home.shake.theme_00047;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ShakeThemeException extends Exception {
	private static final long serialVersionUID = -5838172235653906428L;
	/**
	 * Computed for each instance when the exception is built, so it uses the storage path of that
	 * moment.
	 */
	private final String LOG_PATH = new StringBuilder()
	.append(Environment.getExternalStorageDirectory().getAbsolutePath())
	.append("/.shake/log/").toString();
	private final String FILE_NAME;
	
	public ShakeThemeException(String error) {
		super(error);
		FILE_NAME = "shakeTheme.log";
	}
	
	@Override
	public void printStackTrace() {
		super.printStackTrace();
		writeLine(getMessage());
	}
	
	private void writeLine(String log) {
		Calendar cal = Calendar.getInstance();  
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String line = ("[" + formatter.format(cal.getTime()) + "] " + log);
		BufferedWriter bw;
		
		try {
			File logDirectory = new File(LOG_PATH);
			if(!logDirectory.isDirectory()) {
				logDirectory.mkdirs();
			}
			// true opens the file in append mode; an IOException here is only printed, so a failed
			// log write does not reach the caller.
			bw = new BufferedWriter(new FileWriter(LOG_PATH + FILE_NAME, true));
		
			try {
				bw.write(line);
				bw.newLine();
			} finally {
				// close runs in finally, so the file is released even when the write fails.
				bw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
