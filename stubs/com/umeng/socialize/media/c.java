// Stands in for umeng's obfuscated share media base (media.c): a target, a title, a description and an image.
package com.umeng.socialize.media;

public class c {
    final String url;
    final String title;
    final String description;
    final ShareImage image;

    public c(String url, String title, String description, ShareImage image) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.image = image;
    }

    public String c() {
        return url;
    }

    public ShareImage d() {
        return image;
    }
}
