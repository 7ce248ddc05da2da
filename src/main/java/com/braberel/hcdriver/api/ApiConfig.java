/*
 * Holds the server addresses as mutable static strings. Four endpoint URLs are built once, at
 * class load, by appending fixed paths to baseUrl. The two other addresses and the app id do not
 * derive from baseUrl.
 */
package com.braberel.hcdriver.api;

public class ApiConfig {

    public static String baseUrl = "http://server.example:8078/midservice/";

    public static String apiUrl = baseUrl + "api";
    public static String captchaUrl = baseUrl + "captcha?value=";
    public static String uploadUrl = baseUrl + "upload/common";
    public static String uploadReadUrl = baseUrl + "upload/common_read";

    // Addresses outside the app's own server, kept here so that a setting can point them elsewhere.
    public static String wxTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token";
    public static String walletUrl = "http://203.0.113.10:9781/";
    public static String wxAppId = "YOUR_WX_APP_ID";

    public static void refreshUrls() {
        apiUrl = baseUrl + "api";
        captchaUrl = baseUrl + "captcha?value=";
        uploadUrl = baseUrl + "upload/common";
        uploadReadUrl = baseUrl + "upload/common_read";
    }

}
