/*
 * Plain holder that pairs a numeric result code with its message text.
 */
package com.solletia.nscreen.mobile.market.json;

/**
 * 定义统一错误信息
 */
public class ErrorResult
{
	public int ResultCode;

	public String ResultMsg;

}
