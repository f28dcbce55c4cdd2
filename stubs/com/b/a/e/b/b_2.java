// Stand-in for xUtils (obfuscated com.b.a.*): the request type, holding HttpMethod (a_2).
package com.b.a.e.b;

public class b_2 {
    /** HttpMethod. */
    public enum a_2 {
        GET, POST
    }
}
