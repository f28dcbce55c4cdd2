// Stand-in for xUtils (obfuscated com.b.a.*): ResponseInfo, the result of a request.
package com.b.a.e;

public class d<T> {
    /** The response body. */
    public T a;

    public d(T body) {
        this.a = body;
    }
}
