/*
 * Runs one background job per execution, chosen by the third parameter: it either fetches a
 * version-info JSON text and reports the package's upgrade state, or streams a file (APK or image)
 * to external storage with progress callbacks. doInBackground dispatches to startDownVersion or
 * startDownFile, and every outcome reaches the caller only through the UpgrationListener. The
 * cancel flag is shared between onCancelled and the read loop. The connection and both streams are
 * kept in fields so the finally block can release them. For APK downloads the package is marked
 * DOWNLOADING while bytes are streamed, and that mark is cleared afterwards.
 */
package com.solletia.nscreen.mobile.upgradation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.solletia.nscreen.mobile.upgradation.Constants.AppState;
import com.solletia.nscreen.mobile.upgradation.Constants.DownLoadDataType;
import com.solletia.nscreen.mobile.upgradation.Constants.ExceptionType;
import com.solletia.nscreen.mobile.image.component.Util;
import com.solletia.nscreen.mobile.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载apk文件的异步任务类
 * 
 * 
 */
public class DownLoadAnsycTask extends AsyncTask<String, Integer, Boolean> {

    private final static String TAG = "DownLoadAnsyTask";

    private UpgrationListener mUpgrationListener;

    /**
     * Kept as a field, like conn and fos, so the finally block of startDownFile can close it
     * whichever way the method exits.
     */
    private BufferedInputStream input;

    /**
     * Set by onCancelled or by the read loop on cancellation; when true, the loop stops and both
     * the rename and the success callback are skipped.
     */
    private boolean bTerminateDonwload = false;

    private String mPackageName;

    private String mFilePath;

    private String mFileName;

    private HttpURLConnection conn = null;

    /**
     * Opened lazily on the first non-empty read and reset to null in finally, so each download
     * starts with a fresh stream.
     */
    private FileOutputStream fos = null;
    
    private Context mContext;

    public DownLoadAnsycTask(Context context, UpgrationListener uploadListener) {
        mContext = context;
        mUpgrationListener = uploadListener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params holds the URL, the package name and the enum constant name, in that order; an
        // unknown name makes Enum.valueOf throw IllegalArgumentException.
        DownLoadDataType downLoadDataType = Enum.valueOf(DownLoadDataType.class, params[2]);
        
        if (DownLoadDataType.APK.equals(downLoadDataType)) {
            startDownFile(params[0], params[1], downLoadDataType);
        } else if (DownLoadDataType.APKINFO.equals(downLoadDataType)) {
            startDownVersion(params[0], params[1]);
        } else if (DownLoadDataType.APKLIST.equals(downLoadDataType)) {
        
        } else if (DownLoadDataType.BITMAP.equals(downLoadDataType)) {
            // APK and BITMAP share the same streaming path; only APK also changes the app state.
            startDownFile(params[0], params[1], downLoadDataType);
        }
        
        // Always true whatever happened; success and failure are reported only through the
        // listener, which is called on this background thread.
        return true;
    }
    

    @Override
    protected void onCancelled() {
        super.onCancelled();
        bTerminateDonwload = true;
    }

    private void startDownVersion(String fileUrl, String packageName) {
        
        URL url = null;
        HttpURLConnection urlConn = null;
        try {
            url = new URL(fileUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            // Five-second connect and read timeouts; a timeout surfaces as an IOException and is
            // reported as a NETWORK error for APKINFO.
            urlConn.setConnectTimeout(5 * 1000);
            urlConn.setReadTimeout(5 * 1000);
            urlConn.connect();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String s = null;
            // Lines are joined without separators, so the JSON text reaches the parser as a single
            // line.
            while ((s = buffer.readLine()) != null) {
                sb.append(s);
            }
            // Parsing runs before the reader is closed; the listener's updateAction is called from
            // inside this call.
            ParseJsonStringAndCompareVersion(sb.toString(),fileUrl,packageName, DownUtils.getApkPath(packageName));
            buffer.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throwException(fileUrl, ExceptionType.NETWORK, DownLoadDataType.APKINFO);
        } catch (IOException e) {
            e.printStackTrace();
            throwException(fileUrl, ExceptionType.NETWORK, DownLoadDataType.APKINFO);
        } finally {
            if (urlConn != null) {
            	urlConn.disconnect();
            }
        }
    }

    public void startDownFile(String fileUrl, String packageName, DownLoadDataType dataType) {
        
        // A null URL or a missing SD card is reported through the listener, and the method returns
        // before any connection is made or any state changes.
        if (fileUrl == null) {
            throwException(fileUrl, ExceptionType.NETWORK, dataType);
            return;
        }

        if(!FileUtils.hasSdcard()) {
            throwException(fileUrl, ExceptionType.STORAGE, dataType);
            return;
        }
        
        mPackageName = packageName;
        long readtotalcount = 0;
        long percent = 0;
        // Clears an earlier cancel mark so a reused object can download again.
        bTerminateDonwload = false;

        mFileName = DownUtils.getFileNameFromUrl(fileUrl);

        try {
            conn = (HttpURLConnection) new URL(fileUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.connect();
            // Any status other than 200 is treated as a NETWORK failure, and nothing is written.
            if (conn.getResponseCode() != 200){
                Log.d("ljq"," HTTP_NOTOK  ") ;
                throwException(fileUrl, ExceptionType.NETWORK, dataType);
                return;
            }

            // getContentLength returns -1 when the server sends no length; such responses are
            // refused because the progress figures and the completeness check need the total.
            int filelen = conn.getContentLength();
            if (filelen <= 0){
                Log.d("ljq","filelen <= 0 ") ;
                throwException(fileUrl, ExceptionType.NETWORK, dataType);
                return;
            }

            mFilePath = DownUtils.getFilePath(fileUrl, packageName);
            // Data goes to a .tmp file first and is renamed to the final path only after a
            // complete, uncancelled download, so a partial file never sits under the final name.
            String tmpPath = mFilePath + ".tmp";
            File file = new File(tmpPath);

            if (DownLoadDataType.APK.equals(dataType)) {
                // Only APK downloads mark the package as DOWNLOADING; the finally block clears the
                // state for the same type.
                AppStateManager.setAppState(mPackageName, AppState.DOWNLOADING);
            }

            int readcount = 0;
            byte[] buffer = new byte[1024];

            input = new BufferedInputStream(conn.getInputStream());

            while (true) {
                // read returns -1 at the end of the stream, which ends the loop.
                readcount = input.read(buffer);
                // onCancelled runs only after this method returns, so a cancel is seen here.
                if (isCancelled()) {
                    bTerminateDonwload = true;
                }
                if (readcount <= 0 || bTerminateDonwload) {
                    break;
                }

                if (fos == null) {
                    Log.d(TAG," hxh begin");
                    fos = new FileOutputStream(tmpPath);
                }
                fos.write(buffer, 0, readcount);
                readtotalcount += readcount;
                // Progress fires only when the integer percentage rises. For a 2048-byte file, the
                // first 1024 bytes give 100*1024/2048 = 50 > 0, so one callback with 50; reads
                // that leave the percentage unchanged are silent.
                if (filelen > 0 && (100 * readtotalcount / filelen) > percent) {
                    Log.d(TAG," hxh readcount = " +  readcount + " mFileSize = " +  filelen + " mCurrentSize = " + readtotalcount);
                    percent = 100 * readtotalcount / filelen;
                    // Caps the value when the server sends more bytes than its declared length.
                    if (percent > 100) {
                        percent = 100;
                    }
                    Log.d(TAG," hxh readcount = " + readcount + " mFileSize = " + filelen + " mCurrentSize = " + readtotalcount + " end ");
                    if (mUpgrationListener != null) {
                        mUpgrationListener.progress(mFileName, fileUrl, mPackageName, readtotalcount, filelen, (int) percent, dataType);
                    }
                }
            }
            // A stream that ends early without cancellation becomes an IOException, which is
            // caught below and reported as NETWORK; the .tmp file is left unrenamed.
            if (readtotalcount < filelen && !bTerminateDonwload) {
                throw new IOException("connection closed after " + readtotalcount + " of " + filelen + " bytes");
            }
            
            // The rename is skipped when no package name was given, when no data was written so
            // the .tmp file does not exist, or when the download was cancelled.
            if (packageName != null
                    && file.exists() && !bTerminateDonwload) {
                File renameNewFile = new File(mFilePath);
                file.renameTo(renameNewFile);
            }
            
            // A cancelled download gets neither a success callback nor an error callback.
            if (mUpgrationListener != null && !bTerminateDonwload) {
                mUpgrationListener.downloadResult(fileUrl, mFilePath, mPackageName,true, dataType);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throwException(fileUrl, ExceptionType.NETWORK, dataType);
        } catch (IOException e) {
            e.printStackTrace();
            throwException(fileUrl, ExceptionType.NETWORK, dataType);

        } finally {
            // Runs on every exit, including the early returns after connecting; fos is set to null
            // so the lazy open in the loop works on the next call.
            Util.closeSilently(fos);
            fos = null;
            Util.closeSilently(input);
            if (conn != null) {
            	conn.disconnect();
            }
            
            // Setting the state to null undoes the DOWNLOADING mark, even when the method exited
            // before setting it.
            if (DownLoadDataType.APK.equals(dataType)) {
                AppStateManager.setAppState(mPackageName, null);
            }
        }
    }


    private void ParseJsonStringAndCompareVersion(String result,String fileUrl,
			String packageName, String mApkPath) {
    	// A null result ends the check with no listener call.
    	if (result == null) {return;}
    	
    	AppInfo mmAppInfo = new AppInfo(result);
    	
    	String serviceVersion = mmAppInfo.getAppEdition();
    	PackageInfo packageInfo = null;
    	String versionName = null;
    	
    	// A null package name, or one without a dot, falls back to this app's own package, so the
    	// same call checks the host app's own upgrade.
    	String jasonpackagename = packageName;
        if(jasonpackagename == null || !jasonpackagename.contains(".")){
            jasonpackagename = mContext.getPackageName();
        }
                
    	try {
    		packageInfo = mContext.getPackageManager()
                                    .getPackageInfo(jasonpackagename, 0);
    	} catch (PackageManager.NameNotFoundException e) {
    		// A package that is not installed leaves packageInfo null; the state lookup below
    		// still runs.
    		Log.d(TAG," NameNotFoundException serviceVersion = " +  serviceVersion + " versionName = " + versionName);
    	}
    	
    	if (packageInfo != null) {
    		versionName = packageInfo.versionName;
    	}
    	
    	
    	// Built from the resolved package name rather than the raw parameter, for example this
    	// app's own package when the parameter had no dot.
    	String fileName = DownUtils.getApkPath(jasonpackagename);
    	// The state comes from AppStateManager, using the version string sent by the server.
    	AppState appState = AppStateManager.getAppState(mContext, jasonpackagename, serviceVersion);
    	
    	Log.d("ljq","ParseJsonStringAndCompareVersion appState   ==== " + appState );

    	//回数据和判断是否安装的filename是保持一致的
        if (mUpgrationListener != null) {
            mUpgrationListener.updateAction(fileUrl, fileName, mmAppInfo,appState);
        }	
	}
    
        
	private void throwException(String fileurl, ExceptionType exceptionType, DownLoadDataType dataType) {
        if (mUpgrationListener != null) {
            // The file path is always passed as null, and the package name is whatever
            // mPackageName currently holds; startDownVersion never sets it.
            mUpgrationListener.throwDownloadException(fileurl, null, mPackageName, exceptionType, dataType);
        }
    } 

}
