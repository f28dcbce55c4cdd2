package com.belmerex.common.util;

import com.belmerex.BelmeRexApplication;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * Thin client for the server's api.aspx endpoint; each method fills named form fields and posts
 * them under one api name through request.
 */
public class BelmerexPostApi {

    /**
     * Sends requestParams as a POST with the api name in the query string and hands the raw
     * response text to callback. On a network error the callback gets an empty text, which callers
     * fail to parse as they do any reply that is no JSON.
     */
    public void request(String api, RequestParams requestParams, final Callback callback) {
        // A new HttpUtils is made for every call, so no client state carries over between
        // requests.
        HttpUtils http = new HttpUtils();
        // Timeout of 10 * 1000 = 10000 milliseconds, that is 10 seconds.
        http.b(10 * 1000L);
        // The api name is appended as written, without URL encoding. Every field travels in the
        // POST body.
        http.send(HttpRequest.HttpMethod.POST, "https://app.store.example/api.aspx?api=" + api, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The result is passed to the callback unparsed; callers decode it themselves.
                Logger.log("result=", responseInfo.result);
                callback.onResult(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException httpException, String msg) {
                // The exception and msg are dropped. To the caller, a failure looks the same as an
                // empty reply, and onResult runs once on either path.
                callback.onResult("");
            }

            @Override
            public void onStart() {
                // The override calls super first and then logs the request's URL.
                super.onStart();
                Logger.log("xUtilsPost=", getRequestUrl());
            }
        });
    }

    /**
     * 获取手机验证码
     *
     * @param mobile   手机号
     * @param type     验证码类型
     * @param callback 回调
     */
    public void getAuthCode(String mobile, String type, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("mobile", mobile);
        requestParams.addBodyParameter("type", type);
        // The api name is the only thing telling the server which action is meant; field names
        // must match what that action expects.
        this.request("belmerex.authcode.getrecodes", requestParams, callback);
    }

    /**
     * 手机登录
     *
     * @param mobile   手机号码
     * @param code     验证码
     * @param callback 回调
     */
    public void loginByMobile(String mobile, String code, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("mobile", mobile);
        requestParams.addBodyParameter("code", code);
        // The code field is named "code" here. forgetPassword sends its code as "codes" and
        // bindMobile as "recode", each matching its own api.
        this.request("belmerex.user.paclogin", requestParams, callback);
    }

    /**
     * 取消订单
     *
     * @param username 用户名
     * @param orderId  订单ID
     * @param callback 回调
     */
    public void cancelOrder(String username, String orderId, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("orderId", orderId);
        // orderId is a String and goes out unchanged, so no number formatting happens on this
        // side.
        this.request("belmerex.user.cancelorder", requestParams, callback);
    }

    /**
     * 添加评论
     *
     * @param username 用户名
     * @param teamId   团购ID
     * @param content  评论内容
     * @param scoretxt 完美评分的文本内容
     * @param type     评论类型
     * @param orderId  订单Id
     * @param callback 回调
     */
    public void addComment(String username, String teamId, String content, String scoretxt, String type, String orderId, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("orderId", orderId);
        requestParams.addBodyParameter("teamId", teamId);
        requestParams.addBodyParameter("content", content);
        // scoretxt is passed as given, so a null is not turned into the text "null" the way type
        // is below.
        requestParams.addBodyParameter("scoretxt", scoretxt);
        // Concatenating with "" turns a null type into the text "null" rather than passing null
        // on.
        requestParams.addBodyParameter("type", "" + type);
        this.request("belmerex.user.addcomment", requestParams, callback);
    }

    /**
     * 微信支付预统一下单
     *
     * @param username 用户名
     * @param orderId  订单Id
     * @param isCredit 是否用积分
     * @param callback 回调
     */
    public void weixinPrepay(String username, String orderId, int isCredit, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        // Lower-case "orderid" here, unlike "orderId" in cancelOrder and addComment; each call
        // keeps the exact field name its api reads.
        requestParams.addBodyParameter("orderid", orderId);
        // The int is sent as its decimal text, e.g. 1 becomes "1".
        requestParams.addBodyParameter("iscredit", "" + isCredit);
        this.request("belmerex.weixin.prepay", requestParams, callback);
    }

    /**
     * 将原用户名修改成新用户名
     *
     * @param newUsername 新用户名
     * @param callback    回调
     */
    public void changeUsername(String newUsername, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("newusername", newUsername);
        // The current name comes from the static BelmeRexApplication.username, not from a parameter,
        // so it must be set before this call.
        requestParams.addBodyParameter("username", BelmeRexApplication.username);
        this.request("belmerex.user.changeusername", requestParams, callback);
    }

    /**
     * 获取支付宝支付信息
     *
     * @param username 用户名
     * @param orderid  订单ID
     * @param iscredit 是否使用积分
     * @param callback 回调
     */
    public void getAlipayPayInfo(String username, String orderid, String iscredit, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("orderid", orderid);
        // iscredit arrives as a String and is sent unchanged. weixinPrepay takes an int for the
        // same field and converts it.
        requestParams.addBodyParameter("iscredit", iscredit);
        this.request("belmerex.alipay.getpayinfo", requestParams, callback);
    }

    /**
     * 购买产品
     *
     * @param username      用户名
     * @param teamId        团购ID
     * @param num           购买数量
     * @param currentCityId 当前城市Id
     * @param mobile        手机
     * @param callback      回调
     */
    public void buyTeam(String username, int teamId, String num, String currentCityId, String mobile, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        // teamId is an int here and is sent as decimal text, e.g. 42 becomes "42".
        requestParams.addBodyParameter("teamid", "" + teamId);
        requestParams.addBodyParameter("num", num);
        requestParams.addBodyParameter("mobile", mobile);
        // Field names mix cases, with teamid in lower case and currentCityId in camel case,
        // exactly as this api reads them.
        requestParams.addBodyParameter("currentCityId", currentCityId);
        // buyTeam and expressBuy both send the same fixed fromdomain value with each order.
        requestParams.addBodyParameter("fromdomain", "xiezhen_android");
        this.request("belmerex.user.buy", requestParams, callback);
    }

    /**
     * 快递订购
     */
    public void expressBuy(String username, String teamId, String num, String addressid, String bulletin, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        // Unlike buyTeam, teamId arrives as a String and is sent unchanged. This order carries
        // addressid and bulletin instead of mobile and currentCityId.
        requestParams.addBodyParameter("teamid", teamId);
        requestParams.addBodyParameter("num", num);
        requestParams.addBodyParameter("addressid", addressid);
        requestParams.addBodyParameter("bulletin", bulletin);
        requestParams.addBodyParameter("fromdomain", "xiezhen_android");
        this.request("belmerex.user.expressbuy", requestParams, callback);
    }

    /**
     * Sends both the old and the new number together with the code from getAuthCode, under the
     * field name "recode".
     */
    public void bindMobile(String username, String oldMobile, String newMobile, String recode, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("oldmobile", oldMobile);
        requestParams.addBodyParameter("newmobile", newMobile);
        requestParams.addBodyParameter("recode", recode);
        this.request("belmerex.user.bindmobile", requestParams, callback);
    }

    /**
     * 取消收藏
     *
     * @param username 用户名
     * @param teamId   团购ID
     * @param callback 回调
     */
    public void cancelCollect(String username, int teamId, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        // The int is turned into text by string concatenation, as in addCollect.
        requestParams.addBodyParameter("teamid", teamId + "");
        this.request("belmerex.user.cancelcollect", requestParams, callback);
    }

    /**
     * 添加收藏
     *
     * @param username 用户名
     * @param teamId   团购ID
     * @param callback 回调
     */
    public void addCollect(String username, int teamId, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("teamid", teamId + "");
        // Same two fields as cancelCollect; only the api name differs.
        this.request("belmerex.user.addcollect", requestParams, callback);
    }

    /**
     * 第三方登录
     *
     * @param openid   第三方ID
     * @param type     第三方类型
     * @param nickName 用户名
     * @param callback 回调
     */
    public void oauthLogin(String openid, String type, String nickName, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("openid", openid);
        requestParams.addBodyParameter("type", type);
        requestParams.addBodyParameter("nickname", nickName);
        // The parameter nickName is sent under the lower-case field name nickname.
        this.request("belmerex.user.oauthlogin", requestParams, callback);
    }

    /**
     * 登录账号
     *
     * @param username 用户名
     * @param password 密码
     * @param callback 回调
     */
    public void login(String username, String password, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("password", password);
        this.request("belmerex.user.login", requestParams, callback);
    }

    /**
     * 修改密码
     *
     * @param username    用户名
     * @param oldpwd      登录密码
     * @param password    新密码
     * @param repassword  确认密码
     * @param callback    回调
     */
    public void changePassword(String username, String oldpwd, String password, String repassword, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("oldpwd", oldpwd);
        requestParams.addBodyParameter("password", password);
        // password and repassword are both sent as given. Nothing here compares them before the
        // request.
        requestParams.addBodyParameter("repassword", repassword);
        this.request("belmerex.user.changepassword", requestParams, callback);
    }

    /**
     * 忘记密码
     *
     * @param mobile     手机号
     * @param codes      验证码
     * @param password   新密码
     * @param repassword 确认密码
     * @param callback   回调
     */
    public void forgetPassword(String mobile, String codes, String password, String repassword, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("mobile", mobile);
        // "codes", plural, is the field name this api expects for the verification code.
        requestParams.addBodyParameter("codes", codes);
        requestParams.addBodyParameter("password", password);
        requestParams.addBodyParameter("repassword", repassword);
        this.request("belmerex.user.forgetpassword", requestParams, callback);
    }

    /**
     * 会员卡消费
     *
     * @param callback 回调
     */
    public void consumeCard(String username, String cardId, String orderId, final Callback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("cardid", cardId);
        requestParams.addBodyParameter("orderid", orderId);
        // cardid and orderid are lower-case field names, unlike the camel-case parameters.
        this.request("belmerex.card.consume", requestParams, callback);
    }

}
