// Stands in for umeng's obfuscated image-share media (media.p): c() is the target URL.
package com.umeng.socialize.media;

public class p extends c {
    public p(String url, String title, String description, ShareImage image) {
        super(url, title, description, image);
    }
}
