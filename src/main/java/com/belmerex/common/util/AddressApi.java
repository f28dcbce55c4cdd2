/*
 * Blocking client for the server's HTTP API. Each public method names one API method and passes
 * parameter names and values in pairs to get. get appends them to the configured URL, performs a
 * GET with ten-second timeouts, logs the URL and the reply through Logger, and parses the body as
 * a JSONObject. Every exception, whether from the network, an error status or parsing, is caught
 * there and turned into a null return, so callers must check for null.
 */
package com.belmerex.common.util;

import com.belmerex.config.ApiConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 同步的接口请求（在子线程里调用），GET ApiConfig.baseUrl + ApiConfig.apiPath，
 * 返回服务器的json，出错时返回null
 */
public class AddressApi {

    public JSONObject getTeamList(int cityId, int cataId, int regionId, int areaId, int sortOrder, double lat, double lng,
                                  int start, int end, int width, int height, int price, int subwayLineId, int subwayId) {
        // The end argument is sent as teamNum unchanged, unlike the keyword overload below, which
        // derives it.
        return get("belmerex.team.getlist", "currentCityId", cityId, "cataId", cataId, "regionId", regionId,
                "areaId", areaId, "sortOrder", sortOrder, "lng", lng, "lat", lat, "startNum", start, "teamNum", end,
                "width", width, "height", height, "price", price, "subwayLineId", subwayLineId, "subwayId", subwayId);
    }

    public JSONObject getTeamList(int cityId, int start, double lng, double lat, String keyword, int width, int height) {
        // teamNum is start plus 9, so a start of 0 sends teamNum 9 and a start of 20 sends 29.
        return get("belmerex.team.getlist", "currentCityId", cityId, "startNum", start, "teamNum", start + 9,
                "lng", lng, "lat", lat, "keyword", keyword, "width", width, "height", height);
    }

    public JSONObject getCatalogs(int cityId) {
        return get("belmerex.catalog.getall", "currentCityId", cityId);
    }

    public JSONObject getRegions(int cityId) {
        return get("belmerex.city.getregionareas", "currentCityId", cityId);
    }

    public JSONObject getKeywords(int cityId) {
        return get("belmerex.search.hotkeywords", "currentCityId", cityId);
    }

    public JSONObject getBranchList(int cityId, double lng, double lat, String keyword) {
        return get("belmerex.partner.searchbranch", "currentCityId", cityId, "lng", lng, "lat", lat, "keyword", keyword);
    }

    public JSONObject getTeamDetail(int teamId, double lng, double lat) {
        return get("belmerex.team.detail", "teamid", teamId, "lng", lng, "lat", lat);
    }

    public JSONObject getAddressList(String username) {
        return get("belmerex.user.addresslist", "username", username);
    }

    public JSONObject deleteAddress(String username, int addressId) {
        return get("belmerex.user.deladdress", "username", username, "addressid", addressId);
    }

    public JSONObject addAddress(String username, String realname, String mobile, String area, String address,
                                 String zipcode, int def) {
        return get("belmerex.user.addaddress", "username", username, "realname", realname, "mobile", mobile,
                "area", area, "address", address, "zipcode", zipcode, "def", def);
    }

    public JSONObject editAddress(String username, int addressId, String realname, String mobile, String area,
                                  String address, String zipcode, int def) {
        return get("belmerex.user.editaddress", "username", username, "addressid", addressId, "realname", realname,
                "mobile", mobile, "area", area, "address", address, "zipcode", zipcode, "def", def);
    }

    /**
     * @param params 参数名和值交替排列
     */
    private JSONObject get(String api, Object... params) {
        try {
            StringBuilder url = new StringBuilder(ApiConfig.baseUrl + ApiConfig.apiPath + api);
            // Steps by two over the name/value pairs; an odd-length array reads past the end,
            // which the catch turns into null.
            for (int i = 0; i < params.length; i += 2) {
                // Only values are URL-encoded as UTF-8 and names go in raw; a null value is sent
                // as the text null because of String.valueOf.
                url.append('&').append(params[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
            Logger.log("AddressApi", url.toString());
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Throws for a failed connection or an error status, which ends in the null return
            // below.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            is.close();
            conn.disconnect();
            // Bytes are decoded only after the whole body is read, so a multi-byte character split
            // across two 1024-byte reads still decodes correctly.
            String result = os.toString("UTF-8");
            Logger.log("AddressApi", result);
            // A body that is not a JSON object throws JSONException and also yields null.
            return new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
