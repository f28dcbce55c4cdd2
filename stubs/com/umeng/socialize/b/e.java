// Stands in for umeng's obfuscated error constants (com.umeng.socialize.b.e); a() is the message text.
package com.umeng.socialize.b;

public enum e {
    AuthorizeFailed("授权失败："),
    RequestForUserProfileFailed("获取用户资料失败："),
    NotInstall("没有安装应用"),
    ShareFailed("分享失败：");

    private final String message;

    e(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
