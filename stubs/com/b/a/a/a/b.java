// Stand-in for xUtils (obfuscated com.b.a.*): BitmapLoadFrom, where a bitmap came from (here always the URL).
package com.b.a.a.a;

public enum b {
    URL
}
