/*
 * Builds the request strings sent to the app's server. Each public builder fills a JSONObject of
 * parameters and hands it, with an API name, to buildDirectiveUrl, which wraps both in a
 * one-element JSON array and URL-encodes it behind "directives=". Most builders that take a
 * DriverProfile then append "&TOKEN=" with the profile's token; the sign-in, captcha,
 * registration, verify and SMS-login builders do not. No state is kept between calls, and failures
 * inside a directive builder turn into an empty string rather than an exception. buildHeaderMap
 * separately produces a header map carrying a version and token.
 */
package com.braberel.hcdriver.api;

import com.braberel.hcdriver.HDApplication;
import model.BankAccount;
import model.DriverInfo;
import model.DriverProfile;
import model.GoodsInfo;
import model.OrderDetail;
import model.OrderInfo;
import model.RouteSegment;
import model.VehicleInfo;
import model.WeightRange;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiRequests {

    /**
     * Has no try block because nothing here can throw; the only step that can fail, inside
     * buildDirectiveUrl, already returns "" on failure.
     */
    public static String buildAreaListRequest() {
        JSONObject obj = new JSONObject();
        return buildDirectiveUrl("BM0252", obj);
    }

    /**
     * TSTATUS goes out as the string "1". Three other builders also use BM0219 with other TSTATUS
     * values, so the server can tell these requests apart only by their params.
     */
    public static String buildFirmStatusRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("TSTATUS", "1");

            // A null driverProfile throws at the first field read and lands in the catch below, so
            // the method returns "" instead of propagating.
            return buildDirectiveUrl("BM0219", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        // Reached only when something above threw. Callers get no other error signal, so an empty
        // string must be treated as a request that could not be built.
        return "";
    }

    /**
     * TYPE is the single comma-separated string "1,2", not a JSON array. Rows are requested 10 at
     * a time, starting from startPos.
     */
    public static String buildMessageListRequest(DriverProfile driverProfile, int startPos) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("TYPE", "1,2");
            obj.put("STARTSIZE", startPos);
            obj.put("SIZE", 10);

            return buildDirectiveUrl("BM000A", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Same API and fields as buildFirmStatusRequest, but tradeStatus is an int, so it serializes
     * as a JSON number such as 2 rather than the string "2". It also adds 10-row paging.
     */
    public static String buildFirmStatusPageRequest(DriverProfile driverProfile, int tradeStatus, int startPos) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("TSTATUS", tradeStatus);
            obj.put("STARTSIZE", startPos);
            obj.put("SIZE", 10);

            return buildDirectiveUrl("BM0219", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Only the chosen driver's id is sent. The profile's companyId is checked for presence but
     * never placed in the params, and a null driver also ends in "".
     */
    public static String buildDriverFirmRequest(DriverProfile driverProfile, DriverInfo driver) {
        try {
            JSONObject obj = new JSONObject();
            // throws when no company is set, which yields an empty request
            driverProfile.companyId.length();
            obj.put("DRFIRMID", driver.driverId);

            return buildDirectiveUrl("BM0240", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * The route's remark is sent as LINENAME. org.json's put removes a key whose value is null, so
     * a null route field is left out rather than sent as null.
     */
    public static String buildLineRequest(DriverProfile driverProfile, RouteSegment route) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("BEGINAREAID", route.beginAreaId);
            obj.put("ENDAREAID", route.endAreaId);
            obj.put("LINENAME", route.remark);

            return buildDirectiveUrl("BM0229", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Only messageId of the passed object is read, and it becomes the sole parameter.
     */
    public static String buildMessageReadRequest(DriverProfile driverProfile, VehicleInfo message) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("MESSAGEID", message.messageId);

            return buildDirectiveUrl("BM000B", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Sends the same FIRMID and TRADEID pair as buildLoadRequest and buildTradeFlagRequest; only
     * the API name differs.
     */
    public static String buildTrackListRequest(DriverProfile driverProfile, OrderInfo order) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("TRADEID", order.tradeId);

            return buildDirectiveUrl("BM0223", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    //装货确认
    public static String buildLoadRequest(DriverProfile driverProfile, OrderInfo order, double loadNum, String loadBill) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("TRADEID", order.tradeId);
            obj.put("LOADNUM", loadNum);
            obj.put("LOADBILL", loadBill);

            return buildDirectiveUrl("BM0232", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * flag is sent as a JSON number next to the profile's FIRMID and the order's TRADEID.
     */
    public static String buildTradeFlagRequest(DriverProfile driverProfile, OrderInfo order, int flag) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("TRADEID", order.tradeId);
            obj.put("FLAG", flag);

            return buildDirectiveUrl("BM0222", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    // 指派承运商
    public static String buildTradeDriverRequest(DriverProfile driverProfile, OrderInfo order, DriverInfo driver) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("TRADEID", order.tradeId);
            obj.put("FIRMID", driver.driverId);

            return buildDirectiveUrl("BM0238", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    //司机修改绑定银行卡
    public static String buildBankAccountRequest(DriverProfile driverProfile, BankAccount account) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("ACCTTYPE", account.accountType);
            obj.put("ACCTNAME", account.accountName);
            obj.put("OPENBANK", account.bankName);
            obj.put("OPENZBANK", account.branchName);
            obj.put("BANKNUM", account.bankNumber);
            obj.put("PAYQRCODE", account.payQrCode);
            // FIRMACCID is sent only when accountId is non-empty: "" leaves the key out, while
            // "A12" adds FIRMACCID "A12". A null accountId throws here and the method returns "".
            if(account.accountId.length() > 0)
               obj.put("FIRMACCID", account.accountId);

            return buildDirectiveUrl("BM0267", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * MOVETEL comes from the profile's phone. Coordinates go out as strings with exactly six
     * decimals: a longitude of 116.4 becomes "116.400000", and 116.4073968 rounds to "116.407397".
     */
    public static String buildLocationRequest(DriverProfile driverProfile, WeightRange trackPoint) {
        try {
            JSONObject obj = new JSONObject();
            DecimalFormat decFmt = new DecimalFormat("0.000000");
            obj.put("MOVETEL", driverProfile.phone);
            obj.put("LONGITUDE", decFmt.format(trackPoint.longitude));
            obj.put("LATITUDE", decFmt.format(trackPoint.latitude));

            return buildDirectiveUrl("BM0259", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * An empty carId leaves CARID out of the request; any other value is sent. A null carId throws
     * and the whole call returns "".
     */
    public static String buildVehicleRequest(DriverProfile driverProfile, GoodsInfo vehicle) {
        try {
            JSONObject obj = new JSONObject();
            if(vehicle.carId.length() > 0)
               obj.put("CARID", vehicle.carId);
            obj.put("CARPHOTO", vehicle.carPhoto);
            obj.put("PLATECODE", vehicle.plateCode);
            obj.put("CARMODEL", vehicle.carModel);
            obj.put("CARLEN", vehicle.carLength);
            obj.put("CANLOADTON", vehicle.loadTon);
            obj.put("DRILICENUM", vehicle.licenseNo);
            obj.put("DRILICE_FRONT", vehicle.licenseFront);
            obj.put("DRILICE_BACK", vehicle.licenseBack);

            return buildDirectiveUrl("BM0208", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * The order's orderNo travels as OBJID together with the profile's FIRMID.
     */
    public static String buildObjectRequest(DriverProfile driverProfile, OrderDetail order) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("OBJID", order.orderNo);

            return buildDirectiveUrl("BM0221", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * MVERSION is a fixed string literal, not HDApplication.versionName, so it does not change
     * between releases.
     */
    public static String buildSuggestionRequest(DriverProfile driverProfile, String suggestion) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("SUGGMESS", suggestion);
            obj.put("MVERSION", "司机端安卓版");

            return buildDirectiveUrl("BM0226", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    // 查询公司
    public static String buildFirmNameSearchRequest(DriverProfile driverProfile, String companyName, int startPos) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("WFIRMID", driverProfile.companyId);
            obj.put("FIRMNAME", companyName);
            obj.put("ZYSJ_STATUS", 2);
            obj.put("STARTSIZE", startPos);
            obj.put("SIZE", 10);

            return buildDirectiveUrl("BM0206", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    // 修改提现密码
    public static String buildChangeMoneyPwdRequest(DriverProfile driverProfile, String oldPwd, String newPwd) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("CUSTMONEYPWD", oldPwd);
            obj.put("NCUSTMONEYPWD", newPwd);

            return buildDirectiveUrl("MF190301", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    // 查询账户记录
    public static String buildDateRangeRequest(DriverProfile driverProfile, String startDate, String endDate, int pageNo) {
        try {
            JSONObject obj = new JSONObject();
            if (startDate.length() > 0)
                obj.put("BEG_DATE", startDate);
            if (endDate.length() > 0)
                obj.put("END_DATE", endDate);
            obj.put("PAGENO", pageNo);
            obj.put("SIZE", 10);

            return buildDirectiveUrl("ZB0101", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Each of the eight filter strings is optional: an empty one is skipped, but a null one throws
     * and the call returns "". Callers therefore pass "" for unused filters. With only firmName
     * "X" set, the params are DFIRMID, FIRMNAME, ISOPENGT, OBJSTATUS, STARTSIZE and SIZE.
     */
    public static String buildTrafficObjectSearchRequest(DriverProfile driverProfile, String orderId, String firmName, String startAreaId, String endAreaId, String startDate, String endDate, String carLength, String carModel, int startPos) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("DFIRMID", driverProfile.driverId);
            if(orderId.length() > 0)
               obj.put("OBJID", orderId);
            if(firmName.length() > 0)
               obj.put("FIRMNAME", firmName);
            if(startAreaId.length() > 0)
               obj.put("BEGINAREAID", startAreaId);
            if(endAreaId.length() > 0)
               obj.put("ENDAREAID", endAreaId);
            if(startDate.length() > 0)
               obj.put("STARTTRAFFICDATE", startDate);
            if(endDate.length() > 0)
               obj.put("ENDTRAFFICDATE", endDate);
            if(carLength.length() > 0)
               obj.put("CARLEN", carLength);
            if(carModel.length() > 0)
               obj.put("CARMODEL", carModel);
            // These two values and the 10-row page size are sent on every search, whatever filters
            // the caller supplied.
            obj.put("ISOPENGT", "1");
            obj.put("OBJSTATUS", "3");
            obj.put("STARTSIZE", startPos);
            obj.put("SIZE", 10);

            return buildDirectiveUrl("BM0214", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * No profile and no token; only the phone number is sent.
     */
    public static String buildMoveTelRequest(String phone) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("MOVETEL", phone);

            return buildDirectiveUrl("PA0020", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * The token argument is the captcha token and travels inside the params. No "&TOKEN=" suffix
     * is added, and the template id and country code are fixed.
     */
    public static String buildCaptchaSmsRequest(String phone, String verifyCode, String token) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("phoneNumber", phone);
            obj.put("CAPTCHA", verifyCode);
            obj.put("CAPTCHA_TOKEN", token);
            obj.put("CAPTCHA_ACTION", "RANDOMCODE");
            obj.put("TPLID", "140001");
            obj.put("MOVETELCODE", "0086");

            return buildDirectiveUrl("MT1301", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Produces "directives=" followed by the URL-encoded array. With api "BM0200" and empty
     * params, the JSON is a one-element array holding an object with "api" set to "BM0200" and
     * "params" set to {}; key order inside the object is not guaranteed.
     */
    private static String buildDirectiveUrl(String api, JSONObject param) {
        try {
            JSONArray arr = new JSONArray();
            JSONObject obj = new JSONObject();

            // The object is added before its keys are set. This works because the array keeps a
            // reference to this same JSONObject, so the later puts appear when the array is
            // serialized.
            arr.put(obj);

            obj.put("api", api);
            obj.put("params", param);

            // only the api name is logged, the params may hold passwords
            if(HDApplication.isDebug)
               System.out.println("directives:" + api);

            // URLEncoder turns brackets, braces, quotes and colons into percent escapes and spaces
            // into "+". Naming UTF-8 explicitly makes non-ASCII values, such as the Chinese
            // MVERSION literal, encode the same way on every device.
            return "directives=" + URLEncoder.encode(arr.toString(), "UTF-8");
        }catch (Exception e) {

        }

        // Reached only when serialization or encoding throws above.
        return "";
    }

    /**
     * Returns a new mutable map on every call, with keys "type" (holding the version) and "TOKEN".
     * Nothing is validated, and HashMap accepts null for either value.
     */
    public static Map<String, String> buildHeaderMap(String version, String token) {
        final Map<String, String> headerMap = new HashMap<>();
        headerMap.put("type", version);
        headerMap.put("TOKEN", token);

        return headerMap;
    }

    /**
     * Empty params and no token, like buildInitRequest.
     */
    public static String buildCaptchaRequest() {
        JSONObject obj = new JSONObject();
        return buildDirectiveUrl("MT1002", obj);
    }

    /**
     * USERTYPE is sent as the JSON number 2, with the profile's token appended.
     */
    public static String buildCompanyListRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("USERTYPE", 2);

            return buildDirectiveUrl("BW0327", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Uses the same 10-row STARTSIZE paging as the other list builders, keyed by the profile's
     * driverId.
     */
    public static String buildBankAccountListRequest(DriverProfile driverProfile, int startPos) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("STARTSIZE", startPos);
            obj.put("SIZE", 10);

            return buildDirectiveUrl("BM0269", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Sends the same DRFIRMID as buildDriverFirmRequest under a different API name. This one has
     * no companyId presence check, so it still builds when companyId is null.
     */
    public static String buildDriverFirmQueryRequest(DriverProfile driverProfile, DriverInfo driver) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("DRFIRMID", driver.driverId);

            return buildDirectiveUrl("BM0239", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * The route's routeId is sent as LINEID; no other route field is read.
     */
    public static String buildDeleteLineRequest(DriverProfile driverProfile, RouteSegment route) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("LINEID", route.routeId);

            return buildDirectiveUrl("BM0228", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Sends only TRADEID, with no FIRMID, unlike buildTrackListRequest.
     */
    public static String buildTradeDetailRequest(DriverProfile driverProfile, OrderInfo order) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("TRADEID", order.tradeId);

            return buildDirectiveUrl("BM0253", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    //卸货确认
    public static String buildUnloadRequest(DriverProfile driverProfile, OrderInfo order, double unloadNum, String unloadBill) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("TRADEID", order.tradeId);
            obj.put("UNLOADNUM", unloadNum);
            obj.put("UNLOADBILL", unloadBill);

            return buildDirectiveUrl("BM0231", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * accountId is sent without the emptiness check used in buildBankAccountRequest. A null id is
     * dropped by put, leaving empty params.
     */
    public static String buildBankAccountDeleteRequest(DriverProfile driverProfile, BankAccount account) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMACCID", account.accountId);

            return buildDirectiveUrl("BM0268", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Sends the same OBJID as buildObjectRequest, without FIRMID and under a different API name.
     */
    public static String buildObjectDetailRequest(DriverProfile driverProfile, OrderDetail order) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("OBJID", order.orderNo);

            return buildDirectiveUrl("BM0227", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * This key is the lowercase "file_token", unlike the uppercase keys most builders use.
     */
    public static String buildFileReadRequest(DriverProfile driverProfile, String fileToken) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("file_token", fileToken);

            return buildDirectiveUrl("MT1003", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Same fields and paging as buildFirmNameSearchRequest, except that it filters with the string
     * ISFREE "0".
     */
    public static String buildFreeFirmSearchRequest(DriverProfile driverProfile, String companyName, int startPos) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("WFIRMID", driverProfile.companyId);
            obj.put("FIRMNAME", companyName);
            obj.put("ISFREE", "0");
            obj.put("STARTSIZE", startPos);
            obj.put("SIZE", 10);

            return buildDirectiveUrl("BM0206", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Keys here are lowercase camel case (pwd, phoneNumber, verifyCode), matching
     * buildChangePasswordRequest rather than the uppercase BM keys.
     */
    public static String buildChangePhoneRequest(DriverProfile driverProfile, String pwd, String phone, String smsCode) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("pwd", pwd);
            obj.put("phoneNumber", phone);
            obj.put("verifyCode", smsCode);

            return buildDirectiveUrl("MT1104", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Sends the current and new password under the keys pwd and newPwd.
     */
    public static String buildChangePasswordRequest(DriverProfile driverProfile, String oldPwd, String newPwd) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("pwd", oldPwd);
            obj.put("newPwd", newPwd);

            return buildDirectiveUrl("MT1103", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * The token travels inside the params as TOKEN, and no "&TOKEN=" suffix is appended.
     */
    public static String buildTokenRequest(String token) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("TOKEN", token);

            return buildDirectiveUrl("PA1000", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * The caller supplies the API name, so this one builder serves any directive whose only
     * parameter is ID.
     */
    public static String buildIdRequest(String apiKey, String id) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("ID", id);

            return buildDirectiveUrl(apiKey, obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * No token is appended; the open id and login credentials are the only params.
     */
    public static String buildWechatBindRequest(String openId, String loginId, String pwd) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("OPENID", openId);
            obj.put("USERNAME", loginId);
            obj.put("PWD", pwd);

            return buildDirectiveUrl("WX1002", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Empty params and no token.
     */
    public static String buildDictRequest() {
        try {
            JSONObject obj = new JSONObject();

            return buildDirectiveUrl("BM0200", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * TSTATUS is the fixed string "2,3", and unlike the other BM0219 builders there is no paging.
     */
    public static String buildPendingStatusRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("TSTATUS", "2,3");

            return buildDirectiveUrl("BM0219", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Pages by PAGENO with 10 rows per page, like buildDateRangeRequest but under ZB0108.
     */
    public static String buildPagedListRequest(DriverProfile driverProfile, int pageNo) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("PAGENO", pageNo);
            obj.put("SIZE", 10);

            return buildDirectiveUrl("ZB0108", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Mixes the profile's FIRMID and MOVETEL with the driver's own fields. Null driver fields are
     * dropped by put, while a null driver throws and gives "".
     */
    public static String buildFirmRegisterRequest(DriverProfile driverProfile, DriverInfo driver) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("WFIRMID", driver.wFirmId);
            obj.put("FIRMNAME", driver.name);
            obj.put("MOVETEL", driverProfile.phone);
            obj.put("CARDID", driver.idCard);
            obj.put("IDCARDPHOTO", driver.idCardPhoto);
            obj.put("IDCARDPHOTO2", driver.idCardPhoto2);
            obj.put("QUACERNUM", driver.qualificationNum);
            obj.put("SEX", driver.sex);
            obj.put("QUACERPHOTO", driver.qualificationPhoto);
            obj.put("FIRMPHOTO", driver.photo);
            obj.put("DRVPHOTO", driver.drvPhoto);

            return buildDirectiveUrl("BM0204", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Sends only TRADEID.
     */
    public static String buildTradeCloseRequest(DriverProfile driverProfile, OrderInfo order) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("TRADEID", order.tradeId);

            return buildDirectiveUrl("BM0260", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Account, password, verify code and captcha token all come from the profile, so it must be
     * filled before this call. No "&TOKEN=" suffix is appended.
     */
    public static String buildLoginRequest(DriverProfile driverProfile, String identityToken) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("account", driverProfile.account);
            obj.put("pwd", driverProfile.password);
            obj.put("VERIFYCODE", driverProfile.verifyCode);
            obj.put("CAPTCHA_TOKEN", driverProfile.captchaToken);
            obj.put("IDENTITY_TOKEN", identityToken);

            return buildDirectiveUrl("MT1100", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * isOpen is sent as the JSON number ISVO beside the given LINEID.
     */
    public static String buildLineVoRequest(DriverProfile driverProfile, String lineId, int isOpen) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("LINEID", lineId);
            obj.put("ISVO", isOpen);

            return buildDirectiveUrl("BM0258", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * The token argument is sent as VERIFYCODE_TOKEN inside the params. Phone, verify code and
     * password come from the profile, and no "&TOKEN=" suffix is added.
     */
    public static String buildRegisterSmsRequest(DriverProfile driverProfile, String token, String memberId) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("phoneNumber", driverProfile.phone);
            obj.put("MOVETELCODE", "0086");
            obj.put("VERIFYCODE_TOKEN", token);
            obj.put("verifyCode", driverProfile.verifyCode);
            obj.put("password", driverProfile.password);
            obj.put("memberId", memberId);
            obj.put("OPENWAY", "0");

            return buildDirectiveUrl("MT1305", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * USERNAME and MODULE are sent as empty strings rather than omitted; SOURCE, LOGINIP and
     * LOAD_AUTH are fixed.
     */
    public static String buildLoginByKeyRequest(String otherKey) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("USERNAME", "");
            obj.put("OTHERKEY", otherKey);
            obj.put("LOAD_AUTH", 0);
            obj.put("MODULE", "");
            obj.put("SOURCE", "MOBILE");
            obj.put("LOGINIP", "127.0.0.1");

            return buildDirectiveUrl("PA0005", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Shares BM0201 with buildConfigRequest; this one narrows the request with PARACODE.
     */
    public static String buildAgreementRequest() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("PARACODE", "DOPENAGREE");

            return buildDirectiveUrl("BM0201", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Empty params; only the token suffix identifies the caller.
     */
    public static String buildPlateInfoRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();

            return buildDirectiveUrl("BM0292", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    //装卸货确认
    public static String buildTradeAmountRequest(DriverProfile driverProfile, OrderInfo order) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("TRADEID", order.tradeId);
            obj.put("LOADNUM", order.loadNum);
            obj.put("LOADBILL", order.loadBill);
            obj.put("UNLOADNUM", order.unloadNum);
            obj.put("UNLOADBILL", order.unloadBill);

            return buildDirectiveUrl("BM0263", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * FIRMPHOTO is sent exactly as passed, next to the profile's FIRMID.
     */
    public static String buildFirmPhotoRequest(DriverProfile driverProfile, String photo) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("FIRMPHOTO", photo);

            return buildDirectiveUrl("BM0205", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * TSTATUS is a String here, so a list such as "2,3" can be combined with paging, which the int
     * in buildFirmStatusPageRequest cannot express.
     */
    public static String buildFirmStatusFilterRequest(DriverProfile driverProfile, String tradeStatus, int startPos) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);
            obj.put("TSTATUS", tradeStatus);
            obj.put("STARTSIZE", startPos);
            obj.put("SIZE", 10);

            return buildDirectiveUrl("BM0219", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Empty params and no token.
     */
    public static String buildInitRequest() {
        JSONObject obj = new JSONObject();
        return buildDirectiveUrl("MT1001", obj);
    }

    //获取司机货源类型
    public static String buildUnreadMessageRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("TYPE", 2);
            obj.put("STATUS", 0);

            return buildDirectiveUrl("BM000A", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * The profile's driverId is sent as CARFIRMID rather than FIRMID, with 10-row paging.
     */
    public static String buildKeywordSearchRequest(DriverProfile driverProfile, String keyword, int startPos) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("CARFIRMID", driverProfile.driverId);
            obj.put("KEYWORD", keyword);
            obj.put("STARTSIZE", startPos);
            obj.put("SIZE", 10);

            return buildDirectiveUrl("BM0241", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * BM0201 with empty params, without the PARACODE used by buildAgreementRequest.
     */
    public static String buildConfigRequest() {
        try {
            JSONObject obj = new JSONObject();

            return buildDirectiveUrl("BM0201", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * USERFLAG is the number 3, as in buildSmsLoginRequest, and no token is appended.
     */
    public static String buildVerifyRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("USERNAME", driverProfile.account);
            obj.put("USERFLAG", 3);
            obj.put("VERIFYCODE", driverProfile.verifyCode);
            obj.put("CAPTCHA_TOKEN", driverProfile.captchaToken);

            return buildDirectiveUrl("PA9998", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * ver is read from HDApplication.versionName each time this is called; tp and flag are fixed.
     */
    public static String buildVersionRequest() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("tp", "A");
            obj.put("flag", "SJB");
            obj.put("ver", HDApplication.versionName);

            return buildDirectiveUrl("MO0024", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Empty params; the profile's token in the suffix is the only identifier sent.
     */
    public static String buildLogoutRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();

            return buildDirectiveUrl("MT1102", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * COMPANY_ID is the fixed string "10100", not a value taken from the profile.
     */
    public static String buildBalanceRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("COMPANY_ID", "10100");

            return buildDirectiveUrl("ZB0102", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Empty params with the token suffix.
     */
    public static String buildDriverListRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();

            return buildDirectiveUrl("BM0242", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Sends only the profile's FIRMID.
     */
    public static String buildOrderCountsRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);

            return buildDirectiveUrl("BM0220", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * The profile's smsCode is sent as VERI_CODE. SOURCE and LOGINIP are fixed, and no "&TOKEN="
     * suffix is appended.
     */
    public static String buildSmsLoginRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("USERNAME", driverProfile.account);
            obj.put("USERFLAG", 3);
            obj.put("VERI_CODE", driverProfile.smsCode);
            obj.put("SOURCE", "Mobile");
            obj.put("LOGINIP", "192.168.1.51");

            return buildDirectiveUrl("PA9999", obj);
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Sends only the profile's FIRMID.
     */
    public static String buildLineListRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);

            return buildDirectiveUrl("BM0230", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

    /**
     * Sends only the profile's FIRMID, under BM0202.
     */
    public static String buildFirmInfoRequest(DriverProfile driverProfile) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("FIRMID", driverProfile.driverId);

            return buildDirectiveUrl("BM0202", obj) + "&TOKEN=" + driverProfile.token;
        }catch (Exception e) {

        }

        return "";
    }

}
