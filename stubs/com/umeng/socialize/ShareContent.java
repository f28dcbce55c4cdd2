// Stands in for umeng's ShareContent: what ShareAction was given to share.
package com.umeng.socialize;

public class ShareContent {
    public String title;
    public String text;
    public String targetUrl;
}
