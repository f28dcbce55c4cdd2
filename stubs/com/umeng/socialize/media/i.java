// Stands in for umeng's obfuscated share-content reader (media.i) that QQShareContent extends.
package com.umeng.socialize.media;

import android.text.TextUtils;

import com.umeng.socialize.ShareContent;

/**
 * Reads a ShareContent as a web page (type 8) when it has a target URL, else as text (type 1).
 * ShareContent carries no image, music or image-share object, so k(), o() and n() are null, and
 * the web page has no image: the stand-in keeps no local copy of an image URL.
 */
public class i {
    private final ShareContent content;

    public i(ShareContent content) {
        this.content = content;
    }

    public int j() {
        return TextUtils.isEmpty(content.targetUrl) ? 1 : 8;
    }

    public String m() {
        return content.text;
    }

    public o p() {
        return new o(content.targetUrl, content.title, content.text, null);
    }

    public p k() {
        return null;
    }

    public q o() {
        return null;
    }

    public ShareImage n() {
        return null;
    }

    public String a(c media) {
        return media.title;
    }

    public String b(c media) {
        return media.description;
    }

    /** s cut to at most max characters. */
    public String a(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /** The image's size in bytes. */
    public int e(ShareImage image) {
        return (int) image.file.length();
    }
}
