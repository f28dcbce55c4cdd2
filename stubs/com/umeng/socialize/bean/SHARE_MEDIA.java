// Stands in for umeng's SHARE_MEDIA: the platforms that Login and the share dialog name.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Five platforms only; umeng's SHARE_MEDIA also has WEIXIN, SMS and others.
     */
    SINA, QQ, RENREN, DOUBAN, QZONE
}
