/*
 * Implements a lock shared between processes by writing the holder's id into a file on external
 * storage. tryAcquire succeeds when it creates the file itself, when the file already holds the
 * same id, or when the file is more than ten minutes old. release deletes the file only for the
 * recorded holder. The file path is resolved once into the static lockFile, so release has an
 * effect only after tryAcquire has run in this process.
 */
package com.wiyun.offer;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileLock {

	private static File lockFile;
	
	public static boolean tryAcquire(String lockerId) {
		
		FileOutputStream os = null;
		
		try {
			if(lockFile == null) {
				lockFile = new File(Environment.getExternalStorageDirectory(), 
						                ".wiyun/winotice/lock");
			}
			if(!lockFile.getParentFile().exists()) {
				lockFile.getParentFile().mkdirs();
			}
			try {
				// Because of the exists check and createNewFile, only a caller that actually
				// creates the file writes its id here; if another process created it first,
				// control falls through to read the recorded owner.
				if(!lockFile.exists() && lockFile.createNewFile()) {
					os = new FileOutputStream(lockFile);
					os.write(ImageUtil.toUtf8Bytes(String.valueOf(lockerId)));
					os.flush();
					return true;
				}
			}
			catch(IOException e) {
				return false;
			}
			
			byte[] data = ImageUtil.readFileBytes(lockFile);
			String pid = ImageUtil.fromUtf8(data);
			if(lockerId.equals(pid)) {
				// Touching the timestamp renews the holder's ten-minute lease, so a holder that
				// keeps reacquiring is never taken over as stale.
				lockFile.setLastModified(System.currentTimeMillis());
				return true;
			}
			
			long pidTime = lockFile.lastModified();
			long now = System.currentTimeMillis();
			if(now - pidTime > 10*60*1000) { // > 10 minutes
				os = new FileOutputStream(lockFile);
				os.write(ImageUtil.toUtf8Bytes(String.valueOf(lockerId)));
				os.flush();
				return true;
			}
			else
				return false;
		} catch (IOException e) {
			return false;
		}
		finally {
			if(os != null) {
				try {
					os.close();
					os = null;
				}
				catch(IOException f) {}
			}
		}
	}

	public static void release(String lockerId) {
		// lockFile is set only by tryAcquire, so calling release before any acquire in this
		// process does nothing.
		if(lockFile != null) {
			byte[] data = ImageUtil.readFileBytes(lockFile);
			String pid = ImageUtil.fromUtf8(data);
			if(lockerId.equals(pid)) {
				lockFile.delete();
			}
		}
	}
}
