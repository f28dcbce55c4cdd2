// Stand-in for xUtils' HttpRequest, holding its HttpMethod.
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        /**
         * Only GET and POST; xUtils' HttpMethod also has PUT, DELETE and more.
         */
        GET, POST
    }
}
