/*
 * Logging front end over android.util.Log that drops every call unless the static debug flag is
 * on. The flag is set once when the class loads and stays public, so other code can change it
 * later. One-argument methods log under a fixed tag. The others use the caller's tag, and the
 * three-argument ones also pass a Throwable so its stack trace is logged.
 */
package net.bradavo.show.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 写系统log的类，包含不同级别的调用
 * 
 */
public class L {
	
	/**
	 * This initial true only matters if the static check throws; in that case logging stays on.
	 */
	public static boolean debug = true;

	// 仅当外部存储上存在 Mogo/log.mogo 时打开日志
	static{
		try{
			File sd = Environment.getExternalStorageDirectory();
			File f = new File(sd.getAbsolutePath() + File.separator + "Mogo" + File.separator +  "log" + ".mogo");
			
			if (null != f && f.exists()) {
				debug= true;
			} else {
				debug = false;
			}
			
        }catch(Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * A null message is skipped rather than logged as text.
	 */
	public static void v(Object msg) {
		if (debug) {
			if (msg == null)
				return;
			Log.v("MainLoadCavas", msg.toString());
		}
	}

	public static void d(Object msg) {
		if (debug) {
			if (msg == null)
				return;
			Log.d("MainLoadCavas", msg.toString());
		}
	}

	public static void i(Object msg) {
		if (debug) {
			if (msg == null)
				return;
			Log.i("MainLoadCavas", msg.toString());
		}
	}

	public static void w(Object msg) {
		if (debug) {
			if (msg == null)
				return;
			Log.w("MainLoadCavas", msg.toString());
		}
	}

	public static void e(Object msg) {
		if (debug) {
			if (msg == null)
				return;
			Log.e("MainLoadCavas", msg.toString());
		}
	}

	/**
	 * Returns without logging if either the tag or the message is null.
	 */
	public static void v(Object spectialTag, Object msg) {
		if (debug) {
			if (spectialTag == null || msg == null)
				return;
			Log.v(spectialTag.toString(), msg.toString());
		}
	}

	public static void d(Object spectialTag, Object msg) {
		if (debug) {
			if (spectialTag == null || msg == null)
				return;
			Log.d(spectialTag.toString(), msg.toString());
		}
	}

	public static void i(Object spectialTag, Object msg) {
		if (debug) {
			if (spectialTag == null || msg == null)
				return;
			Log.i(spectialTag.toString(), msg.toString());
		}
	}

	public static void w(Object spectialTag, Object msg) {
		if (debug) {
			if (spectialTag == null || msg == null)
				return;
			Log.w(spectialTag.toString(), msg.toString());
		}
	}

	public static void e(Object spectialTag, Object msg) {
		if (debug) {
			if (spectialTag == null || msg == null)
				return;
			Log.e(spectialTag.toString(), msg.toString());
		}
	}

	/**
	 * 该方法可以在错误出现时，追踪错误的栈
	 */
	public static void i(Object spectialTag, Object msg, Throwable tr) {
		if (debug) {
			if (spectialTag == null || msg == null)
				return;
			Log.i(spectialTag.toString(), msg.toString(), tr);
		}
	}

	/**
	 * 该方法可以在错误出现时，追踪错误的栈
	 */
	public static void e(Object spectialTag, Object msg, Throwable tr) {
		if (debug) {
			if (spectialTag == null || msg == null)
				return;
			Log.e(spectialTag.toString(), msg.toString(), tr);
		}
	}

}
