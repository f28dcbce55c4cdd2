// Stands in for umeng's obfuscated web page media (media.o): c() is the page URL.
package com.umeng.socialize.media;

public class o extends c {
    public o(String url, String title, String description, ShareImage image) {
        super(url, title, description, image);
    }
}
