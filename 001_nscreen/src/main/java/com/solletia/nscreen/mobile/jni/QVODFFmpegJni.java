package com.solletia.nscreen.mobile.jni;

/**
 * FFmpeg JNI 实现
 */
public class QVODFFmpegJni {
	
	static {
		System.loadLibrary("ffmpeg");
    	System.loadLibrary("qvodjpeg");
    	System.loadLibrary("ffmpeg_jni");
	}
	/**
	 * @param fileName 文件名称
	 * @param qscale JPG图片质量
	 * @param frameRate 帧率
	 * @param frameCount 图片帧数量
	 * @param picFormat 输出图片格式
	 */
    public static native int nativeCaptureFrame(String fileName, int qscale, int frameRate, int frameCount, String picFormat);
   
    /**
     * @param filePath 视频文件路径
     */
    public static native int nativeVideoDuration(String filePath);
}
