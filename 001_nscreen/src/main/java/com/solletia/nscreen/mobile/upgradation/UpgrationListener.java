package com.solletia.nscreen.mobile.upgradation;

import com.solletia.nscreen.mobile.upgradation.Constants.AppState;
import com.solletia.nscreen.mobile.upgradation.Constants.DownLoadDataType;
import com.solletia.nscreen.mobile.upgradation.Constants.ExceptionType;

/**
 * 应用升级设置的监听接口
 * 
 */
public interface UpgrationListener {

    /**
     * 应用更新进度回调函数。
     * 
     * <br>
     * <br>
     * 
     * <b>说明：</b>
     * 
     * @param fileName
     *                  文件名
     * @param fileURL
     *                  文件下载路径（携带文件名）
     * @param packageName
     *                  包名
     * @param readTotal
     *                  当前的读取数据总大小
     * @param fileSize     
     *                  当前文件的总大小
     * @param percent
     *                  百分比数
     * @param dataType
     *            下载的内容类型
     */
    void progress(String fileName, String fileURL, String packageName, long readTotal, long fileSize, int percent, DownLoadDataType dataType);
    
    /**
     * 下载数据结果回调函数。
     * 
     * <br>
     * <br>
     * 
     * <b>说明：</b>
     * 
     * @param fileURL
     *            文件下载路径
     * @param filePath
     *            文本方式路径
     * @param packageName
     *            要升级的软件包名
     * @param result
     *            下载结果
     * @param dataType
     *            下载的内容类型
     */
    void downloadResult(String fileURL, String filePath, String packageName, boolean result, DownLoadDataType dataType);
    
    
    /**
     * 更新应用的行为操作回调函数。
     * 
     * <br>
     * <br>
     * 
     * <b>说明：</b>
     * 
     * @param fileURL
     *            文件下载路径
     * @param filePath
     *            apk本地路径
     * @param appInfo
     *            应用信息
     * @param appState
     *            应用状态
     */
    void updateAction(String fileURL, String filePath, AppInfo appInfo, AppState appState);
    
    /**
     * 异常抛出回调函数。
     * 
     * <br>
     * <br>
     * 
     * <b>说明：</b>
     * 
     * @param fileURL
     *            文件下载路径
     * @param filePath
     *            文本方式路径
     * @param packageName
     *            要升级的软件包名
     * @param exceptionType
     *            异常类型
     * @param dataType
     *            下载的内容类型
     */
    void throwDownloadException(String fileURL, String filePath, String packageName, ExceptionType exceptionType, DownLoadDataType dataType);
}
