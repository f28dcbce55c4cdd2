// Stands in for umeng's obfuscated music media (media.q): c() is the audio URL, j() the target URL.
package com.umeng.socialize.media;

public class q extends c {
    final String targetUrl;

    public q(String audioUrl, String targetUrl, String title, String description, ShareImage image) {
        super(audioUrl, title, description, image);
        this.targetUrl = targetUrl;
    }

    public String j() {
        return targetUrl;
    }
}
