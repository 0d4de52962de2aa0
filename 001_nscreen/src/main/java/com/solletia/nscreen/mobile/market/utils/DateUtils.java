package com.solletia.nscreen.mobile.market.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * 毫秒时间格式化为日期，如 2012-02-23
	 */
	public static String formatDate(long millis) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(millis));
	}

	/**
	 * 四舍五入保留scale位小数
	 */
	public static double roundDouble(double value, int scale) {
		return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
}
