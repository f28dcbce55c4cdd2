// Stand-in for xUtils (obfuscated com.b.a.*): RequestCallBack, told of a request's start and of its result.
package com.b.a.e.a;

public abstract class d<T> {
    private String requestUrl;

    /** Called on the caller's thread when the request starts. */
    public void d() {
    }

    /** The request's URL, query included. */
    public String c() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /** Success, on the main looper. */
    public abstract void a(com.b.a.e.d<T> responseInfo);

    /** Failure, on the main looper. */
    public abstract void a(com.b.a.d.c error, String message);
}
