/*
 * Client for one HTTP API: each endpoint method fills a RequestParams with query keys and hands
 * it, with an endpoint name, to get or getWithTimeout, which append the name to a single base URL.
 * get sends at once; getWithTimeout multiplies its timeout by 1000, sets one retry and sends
 * nothing when ApiConfig.isNetworkAvailable is false. Both report through Callback.onResult with
 * the response body, or with an empty string on failure or when offline, so callers cannot tell an
 * error from an empty reply. Each call builds its own HttpUtils. register alone goes through
 * BelmerexPostApi with body parameters.
 */
package com.belmerex.common.util;

import android.os.Handler;
import android.os.Looper;

import com.belmerex.config.ApiConfig;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class BelmerexApi {
    /**
     * Unlike getWithTimeout, this sends whatever the network state flag says.
     */
    public void get(String api, RequestParams params, final Callback callback) {
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.b(10000L);
        httpUtils.configRequestThreadPoolSize(10);
        // api is appended unencoded, so it must already be URL-safe; the endpoint names used here
        // are plain dotted words.
        httpUtils.send(HttpRequest.HttpMethod.GET,"https://app.example/api.aspx?api=" + api,params
                ,new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The logged URL includes every query parameter, usernames among them.
                        Logger.log("xUtilsGet=", getRequestUrl());
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // The error and message are dropped; only the empty string reaches the
                        // caller.
                        callback.onResult("");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Logger.log("result=", responseInfo.result);
                        callback.onResult(responseInfo.result);
                    }
                });
    }

    /**
     * timeout is multiplied by 1000 before it is passed on: 10 becomes 10000.
     */
    public void getWithTimeout(String api, RequestParams params, int timeout, final Callback callback) {
        // The flag is read at call time; a stale value either skips the request or lets it fail
        // into onFailure.
        if(ApiConfig.isNetworkAvailable){
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.b((long) (timeout * 1000));
            httpUtils.configRequestThreadPoolSize(10);
            httpUtils.configRequestRetryCount(1);
            httpUtils.send(HttpRequest.HttpMethod.GET,"https://app.example/api.aspx?api=" + api,
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            Logger.log("xUtilsGet", getRequestUrl());
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            Logger.log("getJson", msg + "\n" + error.getMessage());
                            // Failures are logged here, then reported as an empty string, like the
                            // offline branch.
                            callback.onResult("");
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            Logger.log("result=", responseInfo.result);
                            callback.onResult(responseInfo.result);
                        }
                    });
        } else {
            // 没有网络：不发请求，回调照样得到空的回复
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onResult("");
                }
            });
        }
    }

    /**
     * This endpoint takes the key orderId while refundOrder uses orderid; keys are case-sensitive
     * per endpoint, so keep them exactly.
     */
    public void getOrderDetail(String username, int orderId, Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("username", username);
        params.addQueryStringParameter("orderId", "" + orderId);

        get("belmerex.user.orderdetail",params,callback);
    }

    /**
     * Integers become strings through "" + value, e.g. num 3 sends "3".
     */
    public void refundOrder(String username, int orderId,int num,String reason,int type, Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("username", username);
        params.addQueryStringParameter("orderid", "" + orderId);
        params.addQueryStringParameter("num", "" + num);
        params.addQueryStringParameter("reason", reason);
        params.addQueryStringParameter("type", "" + type);

        get("belmerex.order.refund",params,callback);
    }

    /**
     * The argument uesrname is sent under the key username.
     */
    public void getOtherTeamDetail(int currentCityId, int teamId, String uesrname ,int width,int height, Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("currentCityId", "" + currentCityId);
        params.addQueryStringParameter("teamid", "" + teamId);
        params.addQueryStringParameter("width", "" + width);
        params.addQueryStringParameter("height", "" + height);
        params.addQueryStringParameter("username", uesrname);

        get("belmerex.team.otherdetail",params,callback);
    }

    public void getOtherTeamList(int currentCityId, int teamId, Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("currentCityId", "" + currentCityId);
        params.addQueryStringParameter("teamid", "" + teamId);

        get("belmerex.partner.otherteamlist",params,callback);
    }

    public void getOrderList(String username, int orderState, Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("username", username);
        params.addQueryStringParameter("orderstate", "" + orderState);

        get("belmerex.user.orderlist",params,callback);
    }

    /**
     * 60, the longest value used here, for the full catalog list.
     */
    public void getCatalogs(int currentCityId, Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("currentCityId", "" + currentCityId);

        getWithTimeout("belmerex.catalog.getall",params,60,callback);
    }

    public void getTradeNo(String username,String isCredit,int orderId,Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("orderId", "" + orderId);
        params.addQueryStringParameter("iscredit", isCredit);
        params.addQueryStringParameter("username", username);

        get("belmerex.umpay.gettradeno",params,callback);
    }

    /**
     * Uses getWithTimeout with 5 and sends distance; getTeamListByRegion hits the same endpoint
     * through get, adding regionId and areaId but no distance.
     */
    public void getTeamList(int currentCityId, int cataId, int sortOrder, double lng, double lat, int startNum, int teamNum, int distance,int width,int height,int price, Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("currentCityId", "" + currentCityId);
        params.addQueryStringParameter("cataId", "" + cataId);
        params.addQueryStringParameter("sortOrder", "" + sortOrder);
        // Doubles go through Double.toString: 116.4 sends "116.4", but 0.0001 sends "1.0E-4".
        params.addQueryStringParameter("lng", "" + lng);
        params.addQueryStringParameter("lat", "" + lat);
        params.addQueryStringParameter("startNum", "" + startNum);
        params.addQueryStringParameter("teamNum", "" + teamNum);
        params.addQueryStringParameter("distance", "" + distance);
        params.addQueryStringParameter("width", "" + width);
        params.addQueryStringParameter("height", "" + height);
        params.addQueryStringParameter("price", "" + price);

        getWithTimeout("belmerex.team.getlist",params,5,callback);
    }

    public void getTeamListByRegion(int currentCityId, int cataId,int regionId,int areaId, int sortOrder, double lng, double lat, int startNum, int teamNum, int width,int height,int price, Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("currentCityId", "" + currentCityId);
        params.addQueryStringParameter("cataId", "" + cataId);
        params.addQueryStringParameter("regionId", "" + regionId);
        params.addQueryStringParameter("areaId", "" + areaId);
        params.addQueryStringParameter("sortOrder", "" + sortOrder);
        params.addQueryStringParameter("lng", "" + lng);
        params.addQueryStringParameter("lat", "" + lat);
        params.addQueryStringParameter("startNum", "" + startNum);
        params.addQueryStringParameter("teamNum", "" + teamNum);
        params.addQueryStringParameter("width", "" + width);
        params.addQueryStringParameter("height", "" + height);
        params.addQueryStringParameter("price", "" + price);

        get("belmerex.team.getlist",params,callback);
    }

    public void getCurrentCity(double longitude,double latitude, final Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("longitude", "" + longitude);
        params.addQueryStringParameter("latitude", "" + latitude);

        getWithTimeout("belmerex.city.currentcity",params,10,callback);
    }

    /**
     * Sends no parameters, and the endpoint name has a different prefix from the rest.
     */
    public void checkUpgrade(final Callback callback) {
        RequestParams params = new RequestParams();
        getWithTimeout("pztaun.upgrade.android.new",params,10,callback);
    }

    public void getUserCredit(String username, final Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("username", username);

        // 2, the shortest value here, shared with the auth-code calls.
        getWithTimeout("belmerex.user.credit",params,2,callback);
    }

    public void getFeedbackList(String username, int teamId, final Callback callback) {
        // Null becomes an empty string so the username key is still sent, with no value.
        if(username == null){
            username = "";
        }
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("username", username);
        params.addQueryStringParameter("teamid", "" + teamId);

        getWithTimeout("belmerex.team.feedbacklist",params,10,callback);
    }

    public void getCardList(String username, final Callback callback) {
        if(username == null){
            username = "";
        }
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("username", username);

        getWithTimeout("belmerex.user.cardlist",params,10,callback);
    }

    public void getOrderListWithSize(String username,int orderState,int width,int height, Callback callback) {
        if(username == null){
            username = "";
        }
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("username", username);
        params.addQueryStringParameter("orderstate", "" + orderState);
        params.addQueryStringParameter("width", "" + width);
        params.addQueryStringParameter("height", "" + height);

        getWithTimeout("belmerex.user.orderlist",params,10,callback);
    }

    public void getCouponList(String username, Callback callback) {
        if(username == null){
            username = "";
        }
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("username", username);

        getWithTimeout("belmerex.user.coupon",params,10,callback);
    }

    public void getCollectList(String username,int width,int height, Callback callback) {
        if(username == null){
            username = "";
        }
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("username", username);
        params.addQueryStringParameter("width", "" + width);
        params.addQueryStringParameter("height", "" + height);

        getWithTimeout("belmerex.user.collectlist",params,10,callback);
    }

    public void getCityList(double longitude,double latitude, final Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("longitude", "" + longitude);
        params.addQueryStringParameter("latitude", "" + latitude);

        getWithTimeout("belmerex.city.getlist",params,10,callback);
    }

    public void getAuthCodes(String mobile,int type, final Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mobile", mobile);
        params.addQueryStringParameter("type", "" + type);

        getWithTimeout("belmerex.authcode.getrecodes",params,2,callback);
    }

    public void confirmAuthCode(String mobile,String codes, final Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mobile", mobile);
        params.addQueryStringParameter("codes", codes);

        getWithTimeout("belmerex.authcode.confirmation",params,2,callback);
    }

    /**
     * The only method here using addBodyParameter; cityid is lowercase for this endpoint.
     */
    public void register(String mobile,String password,String repassword,int cityId,final Callback callback) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile", mobile);
        params.addBodyParameter("password", password);
        params.addBodyParameter("repassword", repassword);
        params.addBodyParameter("cityid", "" + cityId);

        // 密码放在POST的表单里，经https发送，和登录一样
        new BelmerexPostApi().request("belmerex.user.register",params,callback);
    }

    /**
     * This endpoint spells the key currentCityID and takes distance as a double.
     */
    public void getTeamsOnMap(int catId,int cityId,double lat,double lng,double distance, final Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("currentCityID", "" + cityId);
        params.addQueryStringParameter("cataid", "" + catId);
        params.addQueryStringParameter("lng", "" + lng);
        params.addQueryStringParameter("lat", "" + lat);
        params.addQueryStringParameter("distance", "" + distance);

        getWithTimeout("belmerex.testmap.getteamlist",params,10,callback);
    }

    /**
     * Uses the key currentCityId, while getSubway uses currentCityID.
     */
    public void getRegionAreas(int cityId,final Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("currentCityId", "" + cityId);

        getWithTimeout("belmerex.city.getregionareas",params,60,callback);
    }

    public void getSubway(int cityId,final Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("currentCityID", "" + cityId);

        getWithTimeout("belmerex.city.getsubway",params,60,callback);
    }

    /**
     * username is not replaced when null here, unlike the list methods above.
     */
    public void getTeamDetail(String username,int teamId,double lng,double lat,final Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("username",username);
        params.addQueryStringParameter("teamid","" + teamId);
        params.addQueryStringParameter("lng","" + lng);
        params.addQueryStringParameter("lat", "" + lat);

        getWithTimeout("belmerex.team.detail",params,10,callback);
    }

    /**
     * Branch listings take the same teamid, lng and lat keys as getTeamDetail.
     */
    public void getBranchList(int teamId,double lng,double lat,final Callback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("teamid","" + teamId);
        params.addQueryStringParameter("lng","" + lng);
        params.addQueryStringParameter("lat", "" + lat);

        getWithTimeout("belmerex.partner.branchlist",params,10,callback);
    }
}
