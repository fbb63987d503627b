/*
 * Static helpers used by the screens. The static initializer runs once, on first use of the class,
 * and sets up the "com.renbezo" logger so that each record passes through a single handler writing
 * to logcat and to renbezo.log in the app directory. The other methods stand alone: readLong and
 * writeLong keep one long in an app-private file, and the rest map names to MIME types, report
 * connectivity, show errors and locate storage directories.
 */
package com.renbezo.audp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Shared helpers: a "com.renbezo" logger that writes to logcat and to renbezo.log, a stored long
 * value, MIME lookup and storage directories.
 */
public class RenbezoUtils {

	public static Logger logger;

	public static File logFile;

    static {
    	Charset.forName("utf-8");

    	logger = Logger.getLogger("com.renbezo");
		logFile = new File(getAppDir(), "renbezo.log");

		// Parent handlers are turned off and existing ones removed, so the handler added below
		// writes each record once and the root logger does not echo it.
		logger.setUseParentHandlers(false);
		Handler [] handlers = logger.getHandlers();
		for (Handler h: handlers) {
		    logger.removeHandler(h);
		}
		
		logger.addHandler(new Handler() {
			@Override
			public void close() {
			}

			@Override
			public void flush() {
			}

			@Override
			public void publish(LogRecord record) {
				Level level = record.getLevel();
				// Frame 0 is this publish call, so the scan starts at 1. The tag becomes the first
				// frame in a "com.renbezo" class, as "Class.method:line", and stays "com.renbezo" if
				// none matches.
				StackTraceElement[] stack = new Throwable().fillInStackTrace().getStackTrace();

				String tag = "com.renbezo";
				for (int i = 1; i < stack.length; i++) {
					if (stack[i].getClassName().startsWith(tag)) {
						tag = stack[i].getClassName() + "." + stack[i].getMethodName() + 
								":" + stack[i].getLineNumber();
						break;
					}
				}
				// INFO, WARNING and SEVERE go to Log.i, Log.w and Log.e with only the message. Any
				// other level, including the FINER records from throwing(), goes to Log.d with the
				// source class, the method and the thrown exception.
				if (level.equals(Level.INFO)) {
					Log.i(tag, record.getMessage());
				}
				else if (level.equals(Level.WARNING)) {
					Log.w(tag, record.getMessage());
				}
				else if (level.equals(Level.SEVERE)) {
					Log.e(tag, record.getMessage());
				}
				else {
					Log.d(tag, String.format("%s:%s:%s", record.getSourceClassName(),
							record.getSourceMethodName(), record.getMessage()), record.getThrown());
				}
				try {
					// The file is opened in append mode and closed for each record; an IOException
					// is dropped, so a logging failure does not reach the caller.
					FileWriter fos = new FileWriter(logFile, true);
					fos.append(String.format("%s %s:%s:%s\n", 
			        		new Date(), 
			        		record.getSourceClassName(), 
			        		record.getSourceMethodName(),
			        		record.getMessage()));
					if (record.getThrown() != null)
						fos.append(record.getThrown().toString() + "\n");
					fos.close();
				}
				catch (IOException e) {
					// ignore
				}
			}
			
		});
		// Level ALL lets the FINER records from throwing() pass the logger's level check and reach
		// the handler.
		logger.setLevel(Level.ALL);
    }

	/**
	 * Reads the first eight bytes of the app-private file as a big-endian long. A missing file, a
	 * file that is too short, or any other error gives 0, which looks the same as a stored 0.
	 */
	public static long readLong(Context ctx, String filePath) {
    	RandomAccessFile f = null;
		long l;
    	try {
    		f = new RandomAccessFile(ctx.getFileStreamPath(filePath), "r");
			l = f.readLong();

    	}
    	catch (Throwable t) {
    		return 0;
    	}
    	finally {
    		try {
        		if (f != null) f.close();
    		}
    		catch (Throwable t) {
    		}
    	}
		return l;
	}

	public static File getAppDir() {
		// The "renbezo" folder on external storage; it is not created here.
		return new File(Environment.getExternalStorageDirectory(), "renbezo");
	}

	public static String getMimeType(File file) {
		return getMimeType(file.getName()); 
	}

	public static String getMimeType(String name) {
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		if (mimeTypeMap == null) 
			return "text/plain";

		// The extension is the text after the last dot, in lower case: "clip.MKV" gives "mkv",
		// which maps to "video/mkv". With no dot, lastIndexOf returns -1 and the whole name is
		// used, so "README" looks up "readme".
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.getDefault());

		String mimeType = "mkv".equals(extension)? "video/mkv":
			"mts".equals(extension)? "video/mts":
			"json".equals(extension)? "text/plain":
			mimeTypeMap.getMimeTypeFromExtension(extension);
		
		// Extensions the map does not know fall back to text/plain.
		return mimeType == null? "text/plain" : mimeType;
	}

	public static void writeLong(Context ctx, String filePath, long l) {
    	RandomAccessFile f = null;
    	try {
    		// Mode "rwd" writes content synchronously, and setLength(0) truncates, so the file
    		// ends up holding exactly the eight bytes of l. Errors are ignored.
    		f = new RandomAccessFile(ctx.getFileStreamPath(filePath), "rwd");
    		f.setLength(0);
			f.writeLong(l);
    	}
    	catch (Throwable t) {
    	}
    	finally {
    		try {
        		if (f != null) f.close();
    		}
    		catch (Throwable t) {
    		}
    	}
	}
	
	public static void showError(Context ctx, Throwable t) {
		// throwing() logs at FINER, so this goes to debug output and renbezo.log.
		logger.throwing("", "", t);
		Toast.makeText(ctx, "Oops: " + t, Toast.LENGTH_LONG).show();
	}

	public static boolean isNetworkConnected(Context ctx) {
	    ConnectivityManager cm =(ConnectivityManager)
	    	ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    // With no active network, the method reports false.
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if (ni == null) {
	       return false;
	    }
	    else
	    	return ni.isConnected();
	}

	public static File getDownloadDir() {
		File dir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);
		// mkdir creates only the last directory level, and its result is not checked.
		if (!dir.exists()) dir.mkdir();
		return dir;
	}
}
