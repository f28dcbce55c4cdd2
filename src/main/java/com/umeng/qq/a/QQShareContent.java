/*
 * Turns the share content held by the superclass into a Bundle of QQ share parameters.
 * buildShareParams picks one builder by the content kind from j(), then adds cflag (2 for Qzone, 1
 * otherwise) and appName when one is given. Each builder fills title, summary, image path, target
 * URL and req_type as its kind needs. When the attached image cannot be used, the builder adds an
 * "error" entry rather than throwing, and leaves the caller to act on it.
 */
package com.umeng.qq.a;

import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.ShareContent;

public class QQShareContent extends com.umeng.socialize.media.i {
    public QQShareContent(ShareContent content) {
        super(content);
    }

    /**
     * Fallback for any kind other than 2, 3, 4, 8 or 16: only the summary text, sent as req_type
     * 1.
     */
    private Bundle buildTextParams() {

        Bundle params = new Bundle();
        params.putString("summary", m());
        params.putInt("req_type", 1);

        return params;
    }

    private Bundle buildWebPageParams() {
        com.umeng.socialize.media.o webPageContent = p();

        String url = webPageContent.c();
        // The second argument to a is 45 for the title and 60 for the summary, the same values the
        // image and music builders use.
        String title = a(a(webPageContent), 45);
        String description = a(b(webPageContent), 60);
        // imageUrl is always sent empty; a picture travels only through imageLocalUrl.
        String imageUrl = "";

        String imgLocalUrl = null;
        String locError = null;
        // Three cases: no image object gives a null path and no error; an image whose k() is null
        // gets one error text and no path; a path whose e(...) result is zero or less is still
        // sent, but with the other error text.
        if (webPageContent.d() != null) {

            if (webPageContent.d().k() != null) {
                imgLocalUrl = webPageContent.d().k().toString();
                if(e(webPageContent.d()) <=0 ){
                    locError = "\u56fe\u7247\u53c2\u6570\u6709\u8bef\uff0c\u8bf7\u68c0\u67e5\u5927\u5c0f\u6216\u5185\u5bb9";
                }
            }else{
                locError = "\u8bf7\u68c0\u67e5\u662f\u5426\u6dfb\u52a0\u4e86\u8bfb\u5199\u6587\u4ef6\u7684\u6743\u9650\uff0c\u6216\u68c0\u67e5\u662f\u5426\u6709sd\u5361";
            }
        }

        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", description);
        params.putString("imageUrl", imageUrl);
        params.putString("imageLocalUrl", imgLocalUrl);
        params.putInt("req_type", 1);
        params.putString("targetUrl", url);
        // The error key is added only when a check above set a message, so its presence alone
        // marks a bad image.
        if(!TextUtils.isEmpty(locError))params.putString("error",locError);

        return params;
    }

    private Bundle buildImageParams() {
        com.umeng.socialize.media.p imgShare = k();

        String url = imgShare.c();
        String title = a(a(imgShare), 45);
        String description = a(b(imgShare), 60);

        String imageUrl = "";

        String imgLocalUrl = null;
        String locError = null;
        if (imgShare.d() != null) {

            if (imgShare.d().k() != null) {
                imgLocalUrl = imgShare.d().k().toString();
                if(e(imgShare.d()) <=0 ){
                    locError = "\u56fe\u7247\u53c2\u6570\u6709\u8bef\uff0c\u8bf7\u68c0\u67e5\u5927\u5c0f\u6216\u5185\u5bb9";
                }
            }else{
                locError = "\u8bf7\u68c0\u67e5\u662f\u5426\u6dfb\u52a0\u4e86\u8bfb\u5199\u6587\u4ef6\u7684\u6743\u9650\uff0c\u6216\u68c0\u67e5\u662f\u5426\u6709sd\u5361";
            }
        }

        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", description);
        params.putString("imageUrl", imageUrl);
        params.putString("imageLocalUrl", imgLocalUrl);
        params.putInt("req_type", 1);
        params.putString("targetUrl", url);
        if(!TextUtils.isEmpty(locError))params.putString("error",locError);

        return params;
    }


    private Bundle buildMusicParams() {
        com.umeng.socialize.media.q music = o();

        // Music takes its target URL from j() and its audio URL from c(), and is the only builder
        // sending req_type 2.
        String url = music.j();
        String audioUrl = music.c();
        String title = a(a(music), 45);
        String description = a(b(music), 60);

        String imageUrl = "";

        String imgLocalUrl = null;
        String locError = null;
        if (music.d() != null) {

            if (music.d().k() != null) {
                imgLocalUrl = music.d().k().toString();
                if(e(music.d()) <=0 ){
                    locError = "\u56fe\u7247\u53c2\u6570\u6709\u8bef\uff0c\u8bf7\u68c0\u67e5\u5927\u5c0f\u6216\u5185\u5bb9";
                }
            }else{
                locError = "\u8bf7\u68c0\u67e5\u662f\u5426\u6dfb\u52a0\u4e86\u8bfb\u5199\u6587\u4ef6\u7684\u6743\u9650\uff0c\u6216\u68c0\u67e5\u662f\u5426\u6709sd\u5361";
            }
        }

        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", description);
        params.putString("imageUrl", imageUrl);
        params.putString("imageLocalUrl", imgLocalUrl);
        params.putInt("req_type", 2);
        params.putString("targetUrl", url);
        params.putString("audio_url", audioUrl);

        if(!TextUtils.isEmpty(locError))params.putString("error",locError);
        return params;
    }

    private Bundle buildImageOnlyParams() {
        String description = m();
        String imgLocalUrl = null;
        String locError = null;
        // Here the image comes from n() and is required: without a local path the error is always
        // set.
        if (n().k() != null) {
            imgLocalUrl = n().k().toString();
            if(e(n()) <=0 ){
                locError = "\u56fe\u7247\u53c2\u6570\u6709\u8bef\uff0c\u8bf7\u68c0\u67e5\u5927\u5c0f\u6216\u5185\u5bb9";
            }
        }else{
            locError = "\u8bf7\u68c0\u67e5\u662f\u5426\u6dfb\u52a0\u4e86\u8bfb\u5199\u6587\u4ef6\u7684\u6743\u9650\uff0c\u6216\u68c0\u67e5\u662f\u5426\u6709sd\u5361";
        }

        Bundle params = new Bundle();
        params.putString("summary", description);
        params.putString("imageLocalUrl", imgLocalUrl);
        params.putInt("req_type", 5);

        if(!TextUtils.isEmpty(locError))params.putString("error",locError);
        return params;
    }

    public Bundle buildShareParams(boolean isQzone, String appName) {
        Bundle bundle = null;
        // Example: j() == 8 with isQzone true yields the web page bundle with req_type 1 and cflag
        // 2; j() == 2 or 3 both use the image-only builder with req_type 5.
        if ((j() == 2) || (j() == 3)) {
            bundle = buildImageOnlyParams();
        } else if (j() == 4) {
            bundle = buildMusicParams();
        } else if (j() == 16) {
            bundle = buildImageParams();
        } else if (j() == 8) {
            bundle = buildWebPageParams();
        } else {
            bundle = buildTextParams();
        }

        // cflag is added after the kind builder returns, so every bundle carries it whichever
        // branch ran.
        if (isQzone) {
            bundle.putInt("cflag", 2);
        } else {
            bundle.putInt("cflag", 1);
        }

        // A null or empty appName leaves the key out rather than storing an empty value.
        if (!TextUtils.isEmpty(appName)) {
            bundle.putString("appName", appName);
        }
        return bundle;
    }

}
