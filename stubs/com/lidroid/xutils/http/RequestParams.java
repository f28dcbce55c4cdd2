// Stand-in for xUtils' RequestParams, the query fields and the form body fields of a request.
package com.lidroid.xutils.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RequestParams {
    private final StringBuilder query = new StringBuilder();
    private final StringBuilder body = new StringBuilder();

    /** Adds a field to the URL's query. */
    public void addQueryStringParameter(String name, String value) {
        append(query, name, value);
    }

    /** Adds a field to the form body. */
    public void addBodyParameter(String name, String value) {
        append(body, name, value);
    }

    /** The query fields, each as "&name=value" (UTF-8, URL-encoded). */
    public String query() {
        return query.toString();
    }

    /** The body fields as "name=value&name=value" (UTF-8, URL-encoded). */
    public String body() {
        return body.length() == 0 ? "" : body.substring(1);
    }

    private static void append(StringBuilder fields, String name, String value) {
        fields.append('&').append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=');
        if (value != null) {
            fields.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
    }
}
