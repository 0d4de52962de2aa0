/*
 * Static helpers for a media app: classify files by extension using the MEDIA table, build
 * "|"-separated extension lists from it, report file sizes, pick storage folders, and start or
 * stop a NanoHTTPD server that serves the filesystem root. getExternalPath chains several private
 * steps. It takes candidate mount paths and keeps only listable directories. It then puts the
 * primary SD path first if it is absent, and finally drops any path whose direct parent is also
 * listed. The class keeps no mutable fields of its own, but MEDIA is a shared public array whose
 * row order decides which extension matches first in getFileType.
 */
package com.solletia.nscreen.mobile.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.solletia.nscreen.core.net.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * 文件类型判断工具类
 * 
 */

public class FileUtils {
	public static final String TAG = "FileUtils";
	public static final String BACKSLASH = "/";

	public static final int IS_UNKNOW = 4369;
	public static final int HTTPSERVER_PORT = 4369;

	/**
	 * Starts the server only when NanoHTTPD reports no instance, so repeated calls do not start a
	 * second one; the root directory "/" is served on HTTPSERVER_PORT, and an IOException from
	 * startup is only printed.
	 */
	public  static void startHttpServer(Context context){
    	if(NanoHTTPD.getInstance()==null){
    		try {
    			//启动服务,映射根目录
				NanoHTTPD.startServer(HTTPSERVER_PORT,new File("/"));
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    public static void stopHttpServer(){
		NanoHTTPD.stopServer();
    }
    
	/**
	 * 去掉文件扩展名称
	 * 
	 * @param fileName
	 * @return
	 */
	public static String trimExtension(final String fileName) {
		// Cuts at the last dot, so "a.b.mp4" becomes "a.b" and ".hidden" becomes ""; null, empty
		// and dot-free names come back unchanged.
		String name = fileName;
		if (fileName != null && !"".equals(fileName)) {
			if (fileName.indexOf(".") != -1) {
				name = fileName.substring(0, fileName.lastIndexOf("."));
			}
		}
		return name;
	}
	
	public static final int TYPE_VIDEO = 1;// 视频
	public static final int TYPE_MUSIC = 2;// 音频
	public static final int TYPE_IMAGE = 3;// 图片
	private static final String PATH = "/sdcard";

	/**
	 * Each row is {extension with leading dot, type code}, where the code matches TYPE_VIDEO,
	 * TYPE_MUSIC or TYPE_IMAGE; every lookup below scans the rows in this order.
	 */
	public static final Object[][] MEDIA = { { ".rmvb", 1 }, { ".m2ts", 1 },
			{ ".3gp", 1 }, { ".avi", 1 }, { ".mp4", 1 }, { ".flv", 1 },
			{ ".mpeg", 1 }, { ".mpg", 1 }, { ".wmv", 1 }, { ".m4v", 1 },
			{ ".mkv", 1 }, { ".mov", 1 }, { ".vob", 1 }, { ".amv", 1 },
			{ ".bik", 1 }, { ".f4v", 1 }, { ".pmp", 1 }, { ".ram", 1 },
			{ ".smv", 1 }, { ".rm", 1 }, { ".tp", 1 }, { ".ts", 1 },

			{ ".qmv", 1 }, { ".flac", 2 }, { ".mp3", 2 }, { ".wav", 2 },
			{ ".ogg", 2 }, { ".wma", 2 }, { ".ac3", 2 }, { ".aac", 2 },
			{ ".ape", 2 }, { ".mp2", 2 }, { ".amr", 2 },// 音频

			{ ".ra", 2 },// 音频

			{ ".icon", 3 }, { ".jpg", 3 }, { ".png", 3 }, // 图片
			{ ".bmp", 3 } };// 图片

	/**
	 * Joins every extension without its dot, each followed by "|", so the result ends in a bar:
	 * "rmvb|m2ts|...|bmp|".
	 */
	public static String getAllFileType() {
		StringBuilder types = new StringBuilder();
		for (Object[] obj : MEDIA) {
			String type = (String) obj[0];
			types.append(type.substring(1)).append("|");
		}
		return types.toString();
	}

	/**
	 * Same format as getAllFileType but limited to rows whose code equals type; a type with no
	 * rows yields an empty string.
	 */
	public static synchronized String getSingleFileType(int type) {
		StringBuilder types = new StringBuilder();

		for (Object[] obj : MEDIA) {
			int t = (Integer) obj[1];
			if (t == type) {
				String s = (String) obj[0];
				types.append(s.substring(1)).append("|");
			}

		}

		return types.toString();
	}

	public static String getVideoFileType() {
		StringBuilder types = new StringBuilder();
		for (Object[] obj : MEDIA) {
			int type = (Integer) obj[1];
			if (type == 1) {
				String t = (String) obj[0];
				types.append(t.substring(1)).append("|");
			}
		}

		// Strips the final bar, so unlike the other lists this one ends with the last extension,
		// e.g. "...|qmv".
		return types.toString().replaceAll("\\|$", "");
	}

	public static String getAudioFileType() {
		StringBuilder types = new StringBuilder();
		for (Object[] obj : MEDIA) {
			int type = (Integer) obj[1];
			if (type == 2) {
				String t = (String) obj[0];
				// Unlike the video list, each audio entry keeps its leading dot and the trailing
				// bar stays: ".flac|.mp3|...|.ra|".
				types.append(t).append("|");
			}
		}

		return types.toString();
	}

	public static String getImageFileType() {
		StringBuilder types = new StringBuilder();
		for (Object[] obj : MEDIA) {
			int type = (Integer) obj[1];
			if (type == 3) {
				String t = (String) obj[0];
				// Same dotted, bar-terminated format as the audio list: ".icon|.jpg|.png|.bmp|".
				types.append(t).append("|");
			}
		}
		return types.toString();
	}

	/**
	 * 1:视频,2:音频,3:图片,其他为IS_UNKNOW
	 */
	public static int getFileType(final String path) {
		int id = FileUtils.IS_UNKNOW;
		for (Object[] obj : MEDIA) {
			String t = (String) obj[0];

			// Lower-casing makes the match case-insensitive: "Clip.MP4" matches ".mp4" and returns
			// 1; path must be non-null, and the first matching row in MEDIA order wins.
			if (path.toLowerCase().endsWith(t)) {

				id = (Integer) obj[1];
				break;
			}

		}
		return id;
	}

	/**
	 * 获得文件大小
	 * 
	 * @param path
	 * @return
	 */
	public static String getFileSizeStr(String path) {
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			String strfileSize = null;
			long fileSize = file.length();
			String syn[] = { "B", "KB", "M", "G" };
			Log.i("fileSize", "fileSize:" + fileSize);
			int i = 0;
			// Divides by 1000, not 1024, while the value is above 1000, counting steps into syn;
			// integer division truncates, so 1,500,000 bytes becomes 1500 then 1, giving "1M",
			// while exactly 1000 bytes stays "1000B".
			while (fileSize > 1000) {
				fileSize = fileSize / 1000;
				Log.i("fileSize", "fileSize:" + fileSize);
				i++;
			}
			strfileSize = fileSize + syn[i];
			Log.i("fileSize", "fileSize:" + strfileSize);
			return strfileSize;
		}
		// Missing paths and directories give null.
		return null;

	}

	public static long getFileSize(String fullpath) {
		File file = new File(fullpath);
		if (file.exists() && file.isFile()) {
			long fileSize = file.length();
			return fileSize;
		}
		// Returns 0 both for an empty file and for a missing path or a directory, so callers
		// cannot tell these apart.
		return 0L;
	}

	//获得替他媒体信息的文件父目录
	public static String getMediaFileParentPath(Context context) {
		String packagename = context.getPackageName();
		String MEDIA_PATH = null;
		// Tries three roots in order: mounted external storage, then /sdcard if it is a writable
		// directory, then the data directory; each result is root + "/" + package name + "/", and
		// no directory is created.
		File p = new File(PATH);
		if (Environment.getExternalStorageState().equals("mounted")) {
			MEDIA_PATH = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/"
					+ packagename
					+ "/";
		} else if (p.exists() && p.isDirectory() && p.canWrite()) {
			MEDIA_PATH = PATH + "/" + packagename + "/";
		} else {
			MEDIA_PATH = Environment.getDataDirectory().getAbsolutePath() + "/"
					+ packagename + "/";
		}

		return MEDIA_PATH;
	}


	/**
	 * Deletes the files under path and recurses into subdirectories, but the directories
	 * themselves, including path, are left in place; returns true only when at least one
	 * subdirectory was found, and false for a missing path or a non-directory.
	 */
	public static boolean delAllFile(String path) {
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		if (file.exists()) {
			String[] tempList = file.list();
			File temp = null;
			for (int i = 0; i < tempList.length; i++) {
				// Avoids a doubled separator when path already ends with one; the recursive call
				// below always inserts a separator.
				if (path.endsWith(File.separator)) {
					temp = new File(path + tempList[i]);
				} else {
					temp = new File(path + File.separator + tempList[i]);
				}
				if (temp.isFile()) {
					temp.delete();
				}
				if (temp.isDirectory()) {
					delAllFile(path + File.separator + tempList[i]);
					flag = true;
				}
			}
		}
		return flag;
	}

	/**
	 * 获取存储卡的路径
	 * 
	 * @return
	 */
	public static String getSDPath() {
		boolean sdCardExist = checkSDPath();
		if (sdCardExist) {
			String sdPath = Environment.getExternalStorageDirectory()
					.toString();
			return sdPath;
		}
		return null;
	}

	public static String[] getExternalPath() {
		// SystemUtility.findExternalPath supplies the candidates; each later step here can return
		// null when handed null or an empty array.
		String strPath[] = SystemUtility.findExternalPath();
		strPath = filterEmptyPadh(strPath);
		String initialStorage = getSDPath();
		// Puts the primary SD path first unless it is already listed, so it also takes part in the
		// nested-path filter below.
		strPath = add2Array(strPath, initialStorage);
		String savePathString[] = filterBetterExternalPath(strPath);
		return savePathString;
	}






	/**
	 * Keeps only paths whose File.list() is non-null, meaning existing directories that can be
	 * listed, and preserves their order; rejected slots in the caller's array are overwritten with
	 * null, and null or empty input returns null.
	 */
	private static String[] filterEmptyPadh(String[] path) {

		String[] newPath = null;

		String fp;
		if (path != null && path.length > 0) {

			int n = 0;

			for (int i = 0; i < path.length; i++) {

				File file = new File(path[i]);
				if (file.list() != null) {
					n++;

				} else {
					path[i] = null;
				}

			}

			newPath = new String[n];

			int index = 0;

			for (int i = 0; i < path.length; i++) {
				fp = path[i];
				if (fp != null) {
					newPath[index++] = fp;
				}

			}

			return newPath;
		}

		return newPath;

	}



	/**
	 * 检测存储卡是否存在
	 * 
	 * @return
	 */
	public static boolean checkSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		return sdCardExist;
	}

	/**
	 * 往数组中添加元素
	 */
	private static String[] add2Array(String[] array, String add) {

		// Returns the same array when add is already present (compared with equals), otherwise a
		// new array with add at index 0 and the old entries shifted up by one; for null or empty
		// input it returns {add}, or null when add is null.
		String[] arrayOUT = null;
		if (array != null && array.length > 0) {

			boolean flag = false;

			for (String s : array) {
				if (s.equals(add)) {
					flag = true;
					break;
				}

			}

			if (flag) {// 已经有了就不再添加
				arrayOUT = array;
				return arrayOUT;

			}

			arrayOUT = new String[array.length + 1];
			arrayOUT[0] = add;// 把add放到第一个

			for (int i = 1; i <= array.length; i++) {

				arrayOUT[i] = array[i - 1];
			}

			return arrayOUT;
		}

		return add == null ? arrayOUT : new String[] { add };

	}

	/**
	 * Drops any path whose direct parent is also in the list and keeps the parent: given
	 * "/mnt/sdcard" and "/mnt/sdcard/ext", the child slot is set to null. Only one directory level
	 * is compared. The remaining entries are then compacted into a new array in their original
	 * order, and if any exception occurs the input array is returned instead.
	 */
	private static String[] filterBetterExternalPath(String[] findPath) {

		String newPath[] = null;

		String fp0 = null;
		String fp1 = null;

		File file0 = null;
		File file1 = null;

		try {
			if (findPath != null && findPath.length > 0) {
				Log.i(TAG, "filterBetterExternalPath-> findPath="
						+ Arrays.toString(findPath).toString() + ",length="
						+ findPath.length);

				for (int i = 0; i < findPath.length; i++) {

					for (int j = i; j < findPath.length; j++) {

						if (findPath[i] != null && findPath[j] != null) {

							if (findPath[i] != null) {
								fp0 = findPath[i];

								file0 = new File(fp0);
							}

							if (findPath[j] != null) {
								fp1 = findPath[j];
								file1 = new File(fp1);

							}

							if (file0.getParent().equals(findPath[j])) {

								findPath[i] = null;
							} else if (file1.getParent().equals(findPath[i])) {
								findPath[j] = null;
							}

						}

					}
				}

				/**
				 * 将findPath中的非null元素放入新的数组中
				 */

				int len = 0;
				for (int i = 0; i < findPath.length; i++) {
					if (findPath[i] != null)
						len++;
				}

				newPath = new String[len];
				int n = 0;

				for (int i = 0; i < findPath.length; i++) {
					if (findPath[i] != null) {
						newPath[n++] = findPath[i];
					}
				}

				Log.i(TAG, "BetterExternalPath->" + Arrays.toString(newPath));

			}
		} catch (Exception e) {
			e.printStackTrace();
			newPath = findPath;
		}
		return newPath;

	}


	/**
	 * Checks only for a non-null, non-empty array; the elements themselves are not inspected.
	 */
	public static boolean isNotBlank(String[] path) {

		if (path != null && path.length > 0) {

			return true;
		}

		return false;

	}

	public static boolean isBlank(String[] path) {

		return !isNotBlank(path);

	}
	/**
	 * 缩略图保存的路径
	 * 
	 * @return
	 */
	public static String getSaveThumbnailFolder() {
		String savePath = null;
		// Returns null when external storage is not mounted; otherwise it returns the hidden
		// thumbnail folder under the storage root, created with mkdir if missing, which makes only
		// that one directory level.
		if (Environment.getExternalStorageState().equals("mounted")) {
			savePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/.qvod.dapingmu.thumb";
			try {
				File saveFile = new File(savePath);

				if (!saveFile.exists()) {
					saveFile.mkdir();
				}
			} catch (Exception e) {
				e.printStackTrace();
				savePath = null;
			}
		}

		return savePath;
	}



}
