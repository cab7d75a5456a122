/*
 * Walks a source folder depth first, making each target folder before copying its files through a
 * byte buffer, and turns any listing, folder-making or I/O failure into a ShakeThemeException. The
 * _running flag, cleared by cancelCopy(), is checked before each entry at every level of the
 * recursion. deleteTree removes children before their parent and logs, rather than throws,
 * whatever it cannot delete.
 */
package com.sylavel.app.home.shake.theme_00047;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an unpacked theme folder into the launcher's download folder, and deletes folder trees.
 */
public class MFileUtils {
	/**
	 * Nothing sets this back to true, so after cancelCopy() every later copyDir on this instance
	 * still lists the source and makes the target, but copies no entries.
	 */
	private boolean _running = true;

	public void cancelCopy() {
		_running = false;
	}

	/**
	 * Copies source into target recursively, making folders and overwriting files. cancelCopy()
	 * takes effect only between files.
	 */
	public void copyDir(File source, File target) throws ShakeThemeException {
		File[] files = source.listFiles();
		if(files == null) {
			throw new ShakeThemeException("COPY Exception : cannot list " + source.getAbsolutePath());
		}
		// A target that exists as a plain file fails both checks, so a file sitting where the
		// folder should be ends in the "cannot make" exception.
		if(!target.isDirectory() && !target.mkdirs()) {
			throw new ShakeThemeException("COPY Exception : cannot make " + target.getAbsolutePath());
		}
		C.vLog("MFileUtils", "Copy " + source.getAbsolutePath() + " -> " + target.getAbsolutePath());
		for(File file : files) {
			// When a nested call returns here, its caller's loop sees the same cleared flag on its
			// next entry and returns too, so one cancel stops the whole walk.
			if(!_running) {
				return;
			}
			File to = new File(target, file.getName());
			if(file.isDirectory()) {
				copyDir(file, to);
			} else {
				copyFile(file, to);
			}
		}
	}

	private void copyFile(File from, File to) throws ShakeThemeException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			// A 2500-byte file is read as 1024, 1024 and 452 bytes. FileOutputStream truncates an
			// existing file first, so a shorter copy leaves no old tail.
			final byte[] buffer = new byte[1024];
			int len;
			while((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			C.eLog("MFileUtils", "copyFile", e);
			throw new ShakeThemeException("COPY IOException : " + e.getMessage());
		} finally {
			try {
				if(in != null) {
					in.close();
				}
				if(out != null) {
					out.close();
				}
			} catch (IOException e) {
				C.eLog("MFileUtils", "copyFile close", e);
				throw new ShakeThemeException("COPY IOException : " + e.getMessage());
			}
		}
	}

	/**
	 * Deletes path and everything under it. A missing path is left as it is.
	 */
	public void deleteDir(String path) {
		deleteTree(new File(path));
	}

	private void deleteTree(File f) {
		File[] files = f.listFiles();
		if(files != null) {
			for(File child : files) {
				deleteTree(child);
			}
		}
		// If a child could not be deleted, its parent stays non-empty, so the parent's delete also
		// fails and is logged; nothing is thrown.
		if(f.exists() && !f.delete()) {
			C.wLog("MFileUtils", "deleteDir - cannot delete " + f.getAbsolutePath());
		}
	}
}
