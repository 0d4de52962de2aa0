package com.solletia.nscreen.mobile.upgradation;

import android.content.Context;

import com.solletia.nscreen.mobile.upgradation.Constants.AppState;
import com.solletia.nscreen.mobile.upgradation.Constants.DownLoadDataType;

/**
 * 网络同步工具类
 * 
 * 
 */
public class UpgrationUtils {

    /**
     * 异步任务对象
     */
    private static DownLoadAnsycTask mTask;

    /**
     * 通过异步下载服务器上面的文件。
     * 
     * @param context
     *            上下文
     * @param dataType
     *            下载的内容类型
     * @param downloadurl
     *            文件下载路径
     * @param packageName
     *            包名
     * @param uploadListener
     *            下载的监听接口实现类
     */
    public static void downloadData(final Context context, final DownLoadDataType dataType, final String downloadurl,
            final String packageName, final UpgrationListener uploadListener) {

        mTask = new DownLoadAnsycTask(context, uploadListener);
        final String[] params = { downloadurl, packageName, dataType.toString() };

        mTask.execute(params);
    }

    /**
     * 停止下载
     */
    public static void stopApkDownload() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }
    
    /**
     * 获取应用的升级状态信息。
     * <p>
     * <b>注意:</b>
     * 请保证<b>downloadData(Context, DownLoadDataType, String, String, UpgrationListener)</b>
     * 方法能够正常下载应用信息。
     * 
     * @param context 上下文
     * @param packageName 包名
     * @param versionNumber 应用的版本信息
     * 
     * @return 应用的状态
     */
    public static AppState getAppState(final Context context, final String packageName, final String versionNumber) {

        return AppStateManager.getAppState(context, packageName, versionNumber);
    }
}
