// Stand-in for xUtils' RequestCallBack, told of a request's start and of its result.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {
    private String requestUrl;

    /** Called on the caller's thread when the request starts. */
    public void onStart() {
    }

    /** The request's URL, query included. */
    public final String getRequestUrl() {
        return requestUrl;
    }

    public final void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /** Success, on the main looper. */
    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    /** Failure, on the main looper. */
    public abstract void onFailure(HttpException error, String msg);
}
