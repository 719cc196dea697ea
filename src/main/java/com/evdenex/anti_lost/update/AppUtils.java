/*
 * Turns a past millisecond timestamp into a localized "time ago" string, and copies a bundled
 * asset byte by byte to a path on disk after creating its parent folders. Both are stateless
 * static helpers.
 */
package com.evdenex.anti_lost.update;

import android.content.Context;

import com.evdenex.anti_lost.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;

public class AppUtils {

	private static SimpleDateFormat dateFormat = null;
	
	/**
	 * 毫秒时间转化成XX前
	 * 
	 * @param msec
	 * @return 字符串
	 */
	public static String getTimeAgo(long msec, Context context) {
		// Default text, returned when no range below matches: min of 0 or less (a timestamp under
		// a minute old or in the future) or 360 days and over.
		String time_str = context.getString(R.string.str_time_now);

		long curTime = System.currentTimeMillis();
		long sec = (curTime - msec)/1000;
		long min = sec/60;
		
		// Each branch divides whole minutes by its unit and truncates; e.g. 150 minutes falls in
		// the hour range and gives 2. Months count as 30 days, so twelve of them make 360 days.
		if (min < 60 && min > 0) {
			time_str = min + context.getString(R.string.str_time_mins_ago);
			if(min == 1)
				time_str = min + context.getString(R.string.str_time_min_ago);
		} else if (min >= 60 && min < 24 * 60) {
			int hour = (int) (min / 60);
			time_str = hour + context.getString(R.string.str_time_hour_ago);
		} else if (min >= 24 * 60 && min < 24 * 60 * 7) {
			int day = (int) (min / (24 * 60));
			time_str = day + context.getString(R.string.str_time_day_ago);
		} else if (min >= 24 * 60 * 7 && min < 24 * 60 * 30) {
			int week = (int) (min / (24 * 60 * 7));
			time_str = week + context.getString(R.string.str_time_week_ago);
		}else if (min >= 24 * 60 * 30 && min < 24 * 60 * 30 * 12) {
			int month = (int) (min / (24 * 60 * 30));
			time_str = month + context.getString(R.string.str_time_month_ago);
		}
		
		return time_str;
	}
	
	public static boolean copyAsset(Context context, String fileName, String dstPath) {
		File targetFile = new File(dstPath);
		try {
			File parent = targetFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			// A dstPath with no parent makes parent null; that exception, like any I/O failure,
			// ends in the catch and yields false.
			targetFile.createNewFile();
			try (InputStream is = context.getAssets().open(fileName);
					FileOutputStream fos = new FileOutputStream(targetFile)) {
				int byteCount = 0;
				byte[] buffer = new byte[5 * 1024];// 缓冲区
				while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取 buffer字节
					fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
				}
				fos.flush();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
