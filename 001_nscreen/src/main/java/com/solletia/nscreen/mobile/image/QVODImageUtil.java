/*
 * Static helpers for image files. decodeFileImage decodes large files with an even sample size to
 * limit memory. imageZoom and zoomImage shrink an in-memory Bitmap toward about 200 KB of
 * compressed output. delAllFile, deleteTree, getFolderSize and delDir empty a folder once it holds
 * more than 30 MB, while createFileFolder and getCompressFileName prepare a folder and a flat file
 * name for stored copies. The start field is only read in log timing lines.
 */
package com.solletia.nscreen.mobile.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class QVODImageUtil {

	private static final String TAG = "QVODImageUtil";

	private static final double COMPRESS_SIZE = 200; // 压缩后的大小KB
	private static final int MIN_COMPRESS_SIZE = 200; // 最小压缩标准KB
	/**
	 * Same value as the 30 MB threshold written directly into delAllFile.
	 */
	public static final int RESERVE_SIZE = 30 * 1024 * 1024; // 保留30MB空间，不包含30MB

	public static final int NSCREEN_WIDTH = 1220;
	public static final int NSCREEN_HEIGHT = 690;

	private static long start = 0;

	public static boolean createFileFolder(String folderPath) {
		// Returns true when the path already exists or mkdirs creates it along with any missing
		// parents; returns false for null or empty input.
		boolean result = false;
		if (folderPath == null || "".equals(folderPath)) {
			result = false;
		} else {
			File dirFile = new File(folderPath);
			if (dirFile == null || !dirFile.exists()) {
				result = dirFile.mkdirs();
			} else if (dirFile != null && dirFile.exists()) {
				result = true;
			}
		}
		return result;
	}

	public static String getCompressFileName(String localPath) {
		String result = localPath;

		if (localPath != null) {
			// Replaces the directory and base name with the path's String hash and keeps the
			// extension, so "/sdcard/a.jpg" becomes "<hash>.jpg". The hash can be negative, giving
			// a leading "-". The same path always yields the same name.
			int startIndex = localPath.lastIndexOf(".");
			result = new StringBuilder(String.valueOf(localPath.hashCode())).append(localPath.substring(startIndex))
					.toString();
		}

		return result;
	}

	// 安卓图片按比例进行压缩处理工具类
	// Bitmap.CompressFormat.PNG
	// Bitmap.CompressFormat.JPEG
	public static Bitmap imageZoom(Bitmap bitMap, Bitmap.CompressFormat compressFormat) {
		// 图片允许最大空间 单位：KB
		long maxSize = MIN_COMPRESS_SIZE;
		// 将bitmap放至数组中，意在获得bitmap的大小（与实际读取的原文件要大）
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The size measured is the quality-100 encoding in the given format, which can be larger
		// than the source file.
		bitMap.compress(compressFormat, 100, baos);
		Log.v(TAG, "==after compress::=" + (System.currentTimeMillis() - start));
		byte[] b = baos.toByteArray();
		// 将字节换成KB
		double mid = b.length / 1024;
		Log.v(TAG, "orginal size ::=" + mid + " KB");
		Log.v(TAG, "压缩前高 X 宽:" + bitMap.getHeight() + " X " + bitMap.getWidth());
		Log.v(TAG, "压缩前大小:" + mid + " KB");
		// mid is whole KB because b.length / 1024 is integer division. Scaling each side by
		// 1/sqrt(i) scales the area by 1/i: mid = 800 gives i = 4, so a 2000x1000 bitmap becomes
		// 1000x500. At 200 KB or less the input bitmap is returned unchanged.
		if (mid > maxSize) {
			// 获取bitmap大小 是允许最大大小的多少倍
			double i = (mid / COMPRESS_SIZE);
			// 开始压缩此时用到平方根 使宽度和高度压缩为原来的1/(i的平方根)倍
			bitMap = zoomImage(bitMap, bitMap.getWidth() / Math.sqrt(i), bitMap.getHeight() / Math.sqrt(i));
		}
		Log.v(TAG, "压缩后高 X 宽:" + bitMap.getHeight() + " X " + bitMap.getWidth());

		return bitMap;
	}

	// 图片按比例大小压缩方法
	// 对外的外部接口
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的 matrix 对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
		Log.v(TAG, "==after createBitmap::=" + (System.currentTimeMillis() - start));
		return bitmap;
	}

	public static Bitmap decodeFileImage(String pathName, int dstWidth, int dstHeight) {
		Bitmap bitmap = null;
		if (pathName != null) {
			// Decode image size
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inSampleSize = 1;
			BitmapFactory.decodeFile(pathName, opts);
			// The first decode only fills outWidth and outHeight. Resampling happens only when the
			// source has more pixels than dstWidth*dstHeight.
			long targetPixSize = opts.outHeight * opts.outWidth;
			long dstPixSize = dstWidth * dstHeight;
			if (targetPixSize > dstPixSize) {
				int scale_w = opts.outWidth / dstWidth;
				int scale_h = opts.outHeight / dstHeight;
				// Takes the smaller whole-number ratio and raises an odd result to the next even
				// value. For example, 4000x3000 into 1220x690 gives ratios 3 and 4, min 3, raised
				// to 4; a ratio of 1 becomes 2. PNG files are decoded at full size regardless.
				int scale = Math.min(scale_w, scale_h);
				if (pathName.toLowerCase().endsWith(".png")) {
					scale = 1;
				} else if ((scale & 0x01) == 1) {
					scale += 1;
				}

				Log.v(TAG, "decode the file:=={" + pathName + "} scale::=" + scale);
				// Decode with inSampleSize
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scale;

				// 内存不足时回收后重试一次
				try {
					bitmap = BitmapFactory.decodeFile(pathName, opts);
				} catch (OutOfMemoryError oom) {
					Log.e(TAG, "decdoe the file::={" + pathName + "} has one error", oom);
					System.gc();
					try {
						bitmap = BitmapFactory.decodeFile(pathName, opts);
					} catch (OutOfMemoryError e) {
						System.gc();
					}
				}
			} else {
				try {
					// Sources no larger than the target are decoded at full size with no retry;
					// the result is null on OutOfMemoryError.
					bitmap = BitmapFactory.decodeFile(pathName);
				} catch (OutOfMemoryError oom) {
					System.gc();
					Log.e(TAG, "decdoe the file::={" + pathName + "} has one error", oom);
				}
			}
		}

		return bitmap;
	}

	// 删除指定文件夹下所有文件
	// param path 文件夹完整绝对路径
	public static boolean delAllFile(String path) {
		// Returns false when the path is missing or is not a directory. If getFolderSize throws,
		// the size stays 0 and nothing is deleted.
		boolean isClean = false;
		File file = new File(path);
		if (!file.exists()) {
			return isClean;
		}
		if (!file.isDirectory()) {
			return isClean;
		}
		long deleteFileSize = 0;
		try {
			deleteFileSize = getFolderSize(file);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Nothing is deleted until the folder exceeds 30 MB; then every direct file and subfolder
		// is removed. isClean becomes true only if at least one subfolder was removed; deleting
		// plain files alone leaves it false.
		if (file.exists() && deleteFileSize > 30 * 1024 * 1024) { // 不能占有30M
			String[] tempList = file.list();
			File temp = null;
			for (int i = 0; i < tempList.length; i++) {
				if (path.endsWith(File.separator)) {
					temp = new File(path + tempList[i]);
				} else {
					temp = new File(path + File.separator + tempList[i]);
				}
				if (temp.isFile()) {
					temp.delete();
				}
				if (temp.isDirectory()) {
					deleteTree(temp);// 先删除文件夹里面的文件
					// delDir re-enters delAllFile on the now-empty folder, which finds size 0 and
					// deletes nothing, then removes the folder itself.
					delDir(path + File.separator + tempList[i], true);// 再删除空文件夹
					isClean = true;
				}
			}
		}

		return isClean;
	}

	private static void deleteTree(File dir) {
		// Works depth-first: each child folder is emptied before its own delete call, because
		// File.delete fails on a non-empty directory.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteTree(child);
				}
				child.delete();
			}
		}
	}

	/**
	 * 取得文件夹大小
	 */
	public static long getFolderSize(File f) throws Exception {
		long size = 0;
		// listFiles returns null for a non-directory or on an I/O error, which throws here and
		// reaches the caller as an exception. Plain file lengths are summed recursively.
		File flist[] = f.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFolderSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	/**
	 * 删除指定文件夹下所有文件
	 * 
	 * @param path
	 *            String 文件夹路径
	 * @param isChild
	 *            boolean 是否删除自身
	 */
	public static void delDir(String path, boolean isChild) {
		try {
			// With isChild true the folder itself is deleted after its contents. Any exception is
			// swallowed.
			delAllFile(path); // 删除完里面所有内容
			if (isChild == true) {
				String filePath = path;
				filePath = filePath.toString();
				java.io.File myFilePath = new java.io.File(filePath);
				myFilePath.delete(); // 删除空文件夹
			}

		} catch (Exception e) {

		}

	}
}
