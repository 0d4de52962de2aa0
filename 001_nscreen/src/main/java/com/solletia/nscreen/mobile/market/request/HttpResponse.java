package com.solletia.nscreen.mobile.market.request;

/**
 * 监听网络请求返回，限定网络请求返回的状态
 * 
 */

public interface HttpResponse {
     /**
      * Only these two values are passed to onStateChanged. BaseRequest ignores any other state.
      */
     final static int HTTP_COMPLETE = 12;// 网络请求成功状态
     final static int HTTP_FAILED = 13; // 网络请求失败状态

    /**
     * 请求状态更新时调用
     * 
     * @param state
     *            HTTP_COMPLETE 或 HTTP_FAILED
     */
    void onStateChanged(HttpRequest request, int state);

}
