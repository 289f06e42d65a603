/*
 * Wraps android.util.Log with five level methods, each in a fixed-tag form and a caller-tag form,
 * and drops every message unless the public static isDebug flag is true, so SDK logging stays
 * silent until a caller sets that flag.
 */
package com.pelvador.vhallrtc.common;

import android.util.Log;

public class LogManager {
	
	//是否显示sdk的debug对应的log
	public static boolean isDebug = false;
	
	private static final String TAG = "vhallrtc sdk";
	/**
	 * Prepended to the caller's tag in the two-argument forms, so alternateTag "Room" is logged
	 * under this prefix followed by Room; the one-argument forms use TAG unchanged.
	 */
	private static final String TAG_SDK = "vhallrtc_sdk_";
	
	// 信息
	public static void i(String msg) {
		if (isDebug) {
			Log.i(TAG, msg);
		}
	}
	
	// 调试信息
	public static void d(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}
	
	// 错误
	public static void e(String msg) {
		if (isDebug) {
			Log.e(TAG, msg);
		}
	}
	
	// 最详细的信息
	public static void v(String msg) {
		if (isDebug) {
			Log.v(TAG, msg);
		}
	}
	
	// 警告
	public static void w(String msg) {
		if (isDebug) {
			Log.w(TAG, msg);
		}
	}
	
	
		// 信息
		public static void i(String alternateTag,String msg) {
			if (isDebug) {
				Log.i(TAG_SDK+alternateTag, msg);
			}
		}
		
		// 调试信息
		public static void d(String alternateTag,String msg) {
			if (isDebug) {
				Log.d(TAG_SDK+alternateTag, msg);
			}
		}
		
		// 错误
		public static void e(String alternateTag,String msg) {
			if (isDebug) {
				Log.e(TAG_SDK+alternateTag, msg);
			}
		}
		
		// 最详细的信息
		public static void v(String alternateTag,String msg) {
			if (isDebug) {
				Log.v(TAG_SDK+alternateTag, msg);
			}
		}
		
		// 警告
		public static void w(String alternateTag,String msg) {
			if (isDebug) {
				Log.w(TAG_SDK+alternateTag, msg);
			}
		}
	

}
