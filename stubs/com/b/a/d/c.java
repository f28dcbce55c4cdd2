// Stand-in for xUtils (obfuscated com.b.a.*): HttpException, why a request failed.
package com.b.a.d;

public class c extends Exception {
    public c(Throwable cause) {
        super(cause);
    }
}
