package com.solletia.nscreen.mobile.jni;

import android.util.Log;

/** 
 * JPG文件压缩JNI类
 */
public class QVODJpegJni {
	/**
	 * 图片压缩结果
	 */
	public static final int COMPRESS_RESULT_FAIL = -1;
	/**
	 * 图片压缩结果
	 */
	public static final int COMPRESS_RESULT_NOCOMPRESS = 0;
	/**
	 * 图片压缩结果
	 */
	public static final int COMPRESS_RESULT_SUCCESS = 1;
	
	private static QVODJpegJni mQvodJpegJni;
	private static final String TAG = "QVODJpegJni";

	public static QVODJpegJni getInstance() {
		if (mQvodJpegJni == null) {
			mQvodJpegJni = new QVODJpegJni();
		}
		return mQvodJpegJni;
	}

	/**
	 * 构造函数
	 */
	public QVODJpegJni() {
		System.loadLibrary("qvodjpeg");
	    System.loadLibrary("qvodjpegjni");
	}
	
	/**
	 * @param fileName 文件名称
	 * @param outFileName 输出文件路径
	 * @param quality 压缩质量
	 */
	public native int nativeFileCompressJPEG(String fileName, String outFileName,int quality);
	
	/**
	 * @param fileName 文件名称
	 * @param compressFileName 输出文件路径
	 * @param quality 压缩质量
	 * @param fileExtend 文件拓展名
	 */
	private native int nativeCompressJPEG(String fileName, String compressFileName,int quality,String fileExtend);
	
	/**
	 * @param fileName 文件名称
	 * @param outFileName 输出文件路径
	 * @param quality 压缩质量
	 */
	public int doCompressJPEG(String fileName, String outFileName,int quality) {
		String fileExtend=fileName.substring(fileName.lastIndexOf(".")+1);
		int result = nativeCompressJPEG(fileName,outFileName, quality,fileExtend.toLowerCase());
		Log.v(TAG,"==========result::="+result);
		return result;
	}
	
}
