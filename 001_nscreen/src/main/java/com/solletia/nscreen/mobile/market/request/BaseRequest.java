/*
 * Runs an HTTP request on the shared two-thread executor and races its result against a delayed
 * timeout, so at most one outcome reaches the subclass. makeRequest resets the delivery flag and
 * queues a task. That task calls beforeExcute, posts mTimeoutRunnable to sHandler and fills a POST
 * body: multipart when getMIMEType and getUploadData are both non-null, otherwise UTF-8 form
 * fields from getData. It then calls excute and reports HTTP_COMPLETE or HTTP_FAILED to
 * onStateChanged. The timeout path and onStateChanged share mDeliveryLock, mDelivered and the
 * canceled flag, and headers must be set before makeRequest.
 */
package com.solletia.nscreen.mobile.market.request;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;

/**
 * 基本网络请求处理封装，请求在线程池中执行，POST请求可提交表单参数或上传文件，
 * 子类在onHttpComplete()中处理响应，在onFail()中处理失败信息
 */
public abstract class BaseRequest extends HttpRequest implements HttpResponse {

    // ======================Const variable ========================
    /**
     * 默认的请求超时时间100秒
     */
    private final static int DEFAULT_REQUEST_TIMEOUT = 100 * 1000;

    /**
     * 网络失败原因
     */
    public final static String FAIL_MSG_HTTP_IO = "HTTP request IO error";
    /**
     * 错误的json解析过程
     */
    public final static String FAIL_MSG_PARSE_JSON = "Parse JSON object error";
    /**
     * 错误的ServerError解析过程
     */
    public final static String FAIL_MSG_PARSE_SERVER_ERROR = "Parse ServerError object error";

    /**
     * 请求超时
     */
    public final static String FAIL_MSG_TIMEOUT = "HTTP timeout error";

    // ======================Variable ========================

    /**
     * @see #markCanceled()
     * @see #isCanceled()
     */
    private volatile boolean canceled = false;

    /**
     * 用于超时回调的Handler
     */
    protected final Handler sHandler = new Handler();
    /**
     * 保证超时回调与结果回调只投递其一
     */
    private final Object mDeliveryLock = new Object();
    /**
     * Set by onStateChanged under mDeliveryLock before any callback runs, and reset by each
     * makeRequest; the timeout runnable reads it under the same lock and gives up when it is true.
     */
    private boolean mDelivered = false;
    /**
     * 超时Runnable
     */
    protected Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Checking mDelivered and setting canceled under one lock keeps the two paths apart:
            // either onStateChanged already marked delivery and this returns, or canceled is set
            // first and onStateChanged drops the result.
            synchronized (mDeliveryLock) {
                if (mDelivered) {
                    return;
                }
                markCanceled();
            }
            // Runs outside the lock, on the looper thread sHandler was created on, which is the
            // thread that constructed this request.
            onTimeout();
        }
    };

    /**
     * 标识是否已调用makeRequest()
     */
    private boolean mIsRequestMade = false;

    // ======================Public Methods ========================

    /**
     * 设置Cancel标志， 结果会忽略没有完成的请求
     */
    protected void markCanceled() {
        // Volatile so the pool thread sees a cancel made elsewhere, such as by the timeout on the
        // handler thread; nothing in this class sets it back to false.
        this.canceled = true;
    }

    /**
     * 获得Cancel标志
     */
    protected boolean isCanceled() {
        return this.canceled;
    }

    /**
     * 子类重载,每个request是否需要OAuth，能改成false
     */
    protected boolean needOAuth() {
        // 默认需要 oauth
        return true;
    }

    protected boolean parseJsonRequired() {
        return true;
    }

    /**
     * 设置Request的Header Key/Value字段
     */
    public final void setRequestHeader(String key, String value) {
        // After makeRequest the pool thread may already be sending the request, so header changes
        // are refused with IllegalStateException.
        if (mIsRequestMade) {
            throw new IllegalStateException("Must called before makeRequest()");
        }
        getRequest().setHeader(key, value);
    }

    /**
     * 添加Request的Header Key/Value字段
     */
    public final void addRequestHeader(String key, String value) {
        if (mIsRequestMade) {
            throw new IllegalStateException("Must called before makeRequest()");
        }
        getRequest().addHeader(key, value);
    }

    /**
     * 请求网络
     */
    public final void makeRequest() {
        // Uses getDefaultTimeout, 100 * 1000 = 100000 ms unless a subclass overrides it.
        makeRequest(getDefaultTimeout());
    }

    /**
     * 如果需要做一些预处理，返回true时不再执行请求
     */
    protected boolean beforeExcute() {
        // Called on the pool thread before the timeout is posted; returning true ends the task
        // with no timeout and no callback of any kind.
        return false;
    }

    /**
     * timeOutTime is in milliseconds, as passed to Handler.postDelayed.
     */
    public final void makeRequest(final int timeOutTime) {
        mIsRequestMade = true;
        synchronized (mDeliveryLock) {
            mDelivered = false;
        }

        // 使用线程池执行请求
        final ThreadPoolExecutor tpe = ThreadPoolForInternet.getInstance().getPoolExecutor();
        // With a null executor the call returns without running anything or notifying the
        // subclass.
        if (tpe != null) {
            tpe.execute(new Runnable() {
                @Override
                public void run() {
                    if (beforeExcute()) {
                        return;
                    }

                    // 发布超时监听
                    sHandler.postDelayed(mTimeoutRunnable, timeOutTime);

                    if ("POST".equalsIgnoreCase(getMethod())) {
                        HttpPost post = (HttpPost) getRequest();
                        String type = getMIMEType();
                        byte[] uploadData = getUploadData();
                        // Multipart is used only when both the MIME type and the bytes are
                        // non-null; MultiProducer writes the body from the upload bytes, the type
                        // and getData() under a fixed boundary string.
                        if (type != null && uploadData != null) {
                            post.setHeader("Connection", "Keep-Alive");
                            post.setHeader("Content-Type",
                                    "multipart/form-data; boundary=" + "----123456789");
                            HttpEntity entity = new EntityTemplate(new MultiProducer(uploadData,
                                    type, getData()));
                            post.setEntity(entity);
                        } else {
                            // With no parameters no entity is set; if UTF-8 encoding throws, the
                            // exception is swallowed and the POST goes out without a body.
                            List<NameValuePair> params = toList(getData());
                            if (params.size() > 0) {
                                UrlEncodedFormEntity entity;
                                try {
                                    entity = new UrlEncodedFormEntity(params,
                                            org.apache.http.protocol.HTTP.UTF_8);
                                    post.setEntity(entity);
                                } catch (UnsupportedEncodingException e) {
                                }

                            }
                        }
                    }

                    // 真正执行网络请求
                    try {
                        // Any exception from excute is reported as HTTP_FAILED; both notifications
                        // go through onStateChanged on this pool thread.
                        excute();
                        onStateChanged(BaseRequest.this, HttpResponse.HTTP_COMPLETE);
                    } catch (Exception e) {
                        onStateChanged(BaseRequest.this, HttpResponse.HTTP_FAILED);
                    }
                }
            });

        }
    }

    /**
     * 请求状态更新
     */
    @Override
    public void onStateChanged(HttpRequest request, int state) {
        // Runs on the pool thread, so onHttpComplete and onHttpFail run there too, while onTimeout
        // runs on sHandler's thread.
        final Handler handler = this.sHandler;
        synchronized (mDeliveryLock) {
            if (isCanceled()) {
                // 如果被取消了, 不做处理
                return;
            }
            mDelivered = true;
        }

        // releaseResources follows each callback, so subclasses must finish reading the response
        // inside onHttpComplete; any other state value calls nothing but still removes the
        // timeout.
        if (HTTP_COMPLETE == state) {
            onHttpComplete(request);
            request.releaseResources();
        } else if (HTTP_FAILED == state) {
            onHttpFail(request);
            request.releaseResources();
        }

        // callback should be called before removing timeout to make sure
        // timeout will not be called first if too many file
        handler.removeCallbacks(mTimeoutRunnable);
    }

    /**
     * POST请求返回文件类型，如果需要POST参数就返回不为NULL
     */
    public String getMIMEType() {
        // Null here sends POST requests down the form-encoded path.
        return null;
    }

    /**
     * POST请求上传文件内容，如果需要POST参数就返回不为NULL
     */
    public byte[] getUploadData() {
        return null;
    }

    /**
     * 默认的超时时间
     * 
     * @return
     */
    protected int getDefaultTimeout() {
        return DEFAULT_REQUEST_TIMEOUT;
    }

    /**
     * 超时后处理
     */
    protected void onTimeout() {
        // Reported through onFail, the same channel as IO failures, with the path from getPath in
        // the message.
        onFail("Timeout to connect to " + getPath());
    }

    /**
     * 请求失败后处理，不一定是网络请求失败
     * 
     * @param failMessage
     */
    public abstract void onFail(String failMessage);

    /**
     * Called on the pool thread with this request as argument; its resources are released right
     * after it returns.
     */
    protected abstract void onHttpComplete(HttpRequest request);

    protected void onHttpFail(HttpRequest request) {
        // Every failed excute is reduced to FAIL_MSG_HTTP_IO; the exception itself is not passed
        // on.
        onFail(FAIL_MSG_HTTP_IO);
    }

}
