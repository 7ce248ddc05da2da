package com.braberel.hcdriver.api;

public class ApiConfig {

    public static String baseUrl = "http://server.example:8078/midservice/";

    public static String apiUrl = baseUrl + "api";
    public static String captchaUrl = baseUrl + "captcha?value=";
    public static String uploadUrl = baseUrl + "upload/common";
    public static String uploadReadUrl = baseUrl + "upload/common_read";

    public static void refreshUrls() {
        apiUrl = baseUrl + "api";
        captchaUrl = baseUrl + "captcha?value=";
        uploadUrl = baseUrl + "upload/common";
        uploadReadUrl = baseUrl + "upload/common_read";
    }

}
