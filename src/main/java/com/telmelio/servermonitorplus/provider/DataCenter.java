package com.telmelio.servermonitorplus.provider;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Static helpers that locate the app's database and preferences file, either in internal storage
 * or under a given directory, and copy one file over another.
 */
public class DataCenter {

	/* SQLite data being returned by the directory */
	public static File getDBInData() {
		File from = Environment.getDataDirectory();

		return new File(
				from.toString()
						+ "/data/com.telmelio.servermonitorplus/databases/ServerMonitor.db");
	}

	/* SQLite data stored in the sd card to return the directory */
	public static File getDBfileInSd(String pathname) {
		// Missing parent folders are created too. The result is ignored, so the returned file's
		// directory may still not exist.
		File sd = new File(pathname);

		/* Create the directory if it does not exist yet */
		try {
			if (!sd.isDirectory()) {
				sd.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new File(pathname + "/ServerMonitor.db");
	}

	/*Data backup and recovery management*/
	public static boolean dataBackAndRestore(File fromFile, File toFile) {
		try{
			boolean isSuccess = false;
			FileChannel src = null;
			FileChannel dst = null;
			try {
				String currentDBPath = fromFile.toString();
				String backupDBPath = toFile.toString();
				src = new FileInputStream(currentDBPath).getChannel();
				// FileOutputStream creates or truncates the destination before the whole source is
				// copied into it.
				dst = new FileOutputStream(backupDBPath).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
				isSuccess = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				isSuccess = false;
			} catch (IOException e) {
				e.printStackTrace();
				isSuccess = false;
			} finally {
				// A failed copy closes what it opened too; closing a closed channel does nothing.
				try {
					if (src != null) src.close();
					if (dst != null) dst.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return isSuccess;
		}catch(Throwable t){
			throw t;
		}
	}
	
	/* Preferences data being returned by the directory */
	public static File getSettingConfigDataInData() {
		File from = Environment.getDataDirectory();

		return new File(
				from.toString()
						+ "/data/com.telmelio.servermonitorplus/shared_prefs/com.telmelio.servermonitorplus.xml");
	}
    /* Preferences data stored in the sd card to return the directory */
	public static File getSettingConfigDataInSd(String pathname) {
		File sd = new File(pathname);

		/* Create the directory if it does not exist yet */
		try {
			if (!sd.isDirectory()) {
				sd.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new File(pathname + "/com.telmelio.servermonitorplus.xml");
	}
}
