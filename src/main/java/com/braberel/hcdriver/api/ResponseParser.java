/*
 * Turns the JSON text of server replies into wrapper objects that callers check for success before
 * reading their payload fields. Most public methods expect a JSON array whose first element
 * carries a result code. There, "000000" marks success, and any other code is copied with its msg
 * text into the wrapper's code and message. parseOpenId and parseFileToken instead read a single
 * JSON object. On success the data object, or its DATA array, is mapped field by field into model
 * objects, and the private stripFraction helper trims time strings. An exception raised inside a
 * parser's try block is caught and leaves success false, with a stack trace printed only while
 * HDApplication.isDebug is true.
 */
package com.braberel.hcdriver.api;

import com.braberel.hcdriver.HDApplication;
import response.DictEntryListWrapper;
import response.SettingsWrapper;
import response.UserWrapper;
import response.DetailWrapper;
import response.OrderListWrapper;
import response.PairListWrapper;
import response.LabelWrapper;
import response.OptionListWrapper;
import response.RemarkWrapper;
import response.ReceiptWrapper;
import response.RouteListWrapper;
import response.CashFlowListWrapper;
import response.PhoneWrapper;
import response.AccessKeyWrapper;
import response.ProfileWrapper;
import response.VehicleListWrapper;
import response.FilterListWrapper;
import response.EmptyWrapper;
import response.VersionWrapper;
import response.ApiResponse;
import response.PairWrapper;
import response.RouteSegmentListWrapper;
import response.LoginSettingsWrapper;
import response.TextWrapper;
import response.CategoryListWrapper;
import response.NoticeWrapper;
import response.LoginConfigWrapper;
import response.StatusListWrapper;
import response.PageInfoWrapper;
import response.WeightRangeListWrapper;
import response.RecordListWrapper;
import response.FlagWrapper;
import model.LoginSettings;
import model.DictEntry;
import model.GoodsInfo;
import model.ReceiptRef;
import model.DriverProfile;
import model.OrderDetail;
import model.Area;
import model.KeyValuePair;
import model.SimpleOption;
import model.DriverInfo;
import model.CashFlowRecord;
import model.VehicleInfo;
import model.PartnerInfo;
import model.OrderStatusRecord;
import model.OrderInfo;
import model.WeightRange;
import model.BankAccount;
import model.RouteSegment;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds static parsers and no fields, so each result depends only on the content argument and
 * HDApplication.isDebug. The parsers share no state and can be called in any order or from several
 * threads.
 */
public class ResponseParser {

    /**
     * Reads two booleans from nested objects, data.security.login.verifyCode_enable and
     * data.sms.captcha_enable. If either nested object or key is missing, getJSONObject or
     * getBoolean throws, and the catch marks the reply failed with loginSettings left unassigned.
     */
    public static LoginSettingsWrapper parseLoginConfig(String content){
        LoginSettingsWrapper loginSettingsWrapper = new LoginSettingsWrapper();
        try {
            // array.getJSONObject(0) throws on an empty array or on a first element that is not an
            // object, so a reply of "[]" ends in the catch with success false.
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            // success is set before anything in data is read, so an exception further down still
            // replaces it with false in the catch. code and message are filled only on the failure
            // branch.
            loginSettingsWrapper.success = result.equals("000000");
            if(loginSettingsWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                LoginSettings loginSettings = new LoginSettings();
                loginSettings.loginVerifyCodeEnabled =
                        jsonObject.getJSONObject("security").getJSONObject("login").getBoolean("verifyCode_enable");
                loginSettings.smsCaptchaEnabled =
                        jsonObject.getJSONObject("sms").getBoolean("captcha_enable");
                // The wrapper gets its LoginSettings only after both flags are read, so callers
                // never see a half-filled settings object.
                loginSettingsWrapper.loginSettings = loginSettings;
            }else{
                loginSettingsWrapper.code = result;
                loginSettingsWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            loginSettingsWrapper.success = false;
            // The stack trace is printed only while HDApplication.isDebug is true; otherwise the
            // exception is dropped without a trace.
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return loginSettingsWrapper;
    }

    /**
     * Maps every element of data.DATA to a DictEntry. All five PARA keys are read without guards,
     * so one element missing any of them sends the whole call to the catch. entries then stays
     * unset instead of holding the elements parsed so far.
     */
    public static DictEntryListWrapper parseParamList(String content){
        DictEntryListWrapper dictEntryListWrapper = new DictEntryListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            dictEntryListWrapper.success = result.equals("000000");
            if(dictEntryListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<DictEntry> dictEntries = new ArrayList<DictEntry>();
                for(int i = 0; i < jsonArray.length(); i++){
                    // jsonObject is reassigned to each element in turn, so after the loop it no
                    // longer refers to the data object; nothing reads it afterwards.
                    jsonObject = jsonArray.getJSONObject(i);
                    DictEntry dictEntry = new DictEntry();
                    dictEntry.code = jsonObject.getString("PARACODE");
                    dictEntry.name = jsonObject.getString("PARANAME");
                    dictEntry.type = jsonObject.getString("PARATYPE");
                    dictEntry.value = jsonObject.getString("PARAVALUE");
                    dictEntry.secondaryValue = jsonObject.getString("PARAVALUE2");
                    dictEntries.add(dictEntry);
                }
                // An empty DATA array gives an empty list with success still true, not a null
                // list.
                dictEntryListWrapper.entries = dictEntries;
            }else{
                dictEntryListWrapper.code = result;
                dictEntryListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            // Fields written before the exception stay in the wrapper and only success is reset.
            // For example, a failure reply whose msg key is missing keeps code set to the result
            // value while message stays unset.
            dictEntryListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return dictEntryListWrapper;
    }

    public static SettingsWrapper parseUpdateInfo(String content){
        SettingsWrapper settingsWrapper = new SettingsWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            // Unlike the other parsers, code is assigned from result before the success check. It
            // holds the outer result code on failure and is overwritten by data.code on success.
            settingsWrapper.code = jsonObject.getString("result");
            settingsWrapper.success = settingsWrapper.code.equals("000000");
            if(settingsWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                settingsWrapper.code = jsonObject.getString("code");
                // The update details sit one level deeper, in data.data. Only its file value is
                // kept, in a ReceiptRef stored as updateInfo.
                jsonObject = jsonObject.getJSONObject("data");
                ReceiptRef receiptRef = new ReceiptRef();
                receiptRef.file = jsonObject.getString("file");
                jsonObject.getString("force");
                jsonObject.getString("version");
                jsonObject.getString("remark");
                settingsWrapper.updateInfo = receiptRef;
            }else{
                settingsWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            // This catch clears code and marks the reply failed, since settings may be missing.
            settingsWrapper.code = "";
            settingsWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return settingsWrapper;
    }

    /**
     * Builds a DriverProfile from data. Keys behind an isNull check are optional, while FIRMNAME,
     * MOVETEL, the three status integers, QUACERPHOTO and DRVPHOTO are required. A missing
     * required key fails the whole reply and leaves user unassigned.
     */
    public static UserWrapper parseProfile(String content){
        UserWrapper userWrapper = new UserWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            userWrapper.success = result.equals("000000");
            if(userWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                DriverProfile profile = new DriverProfile();
                // isNull is true for an absent key as well as for an explicit JSON null, so this
                // single check also covers a reply without FIRMID. driverId then keeps whatever
                // value DriverProfile starts with.
                if(!jsonObject.isNull("FIRMID"))
                    profile.driverId = jsonObject.getString("FIRMID");
                profile.nickname = jsonObject.getString("FIRMNAME");
                profile.phone = jsonObject.getString("MOVETEL");
                // The three status fields are read with getInt, so each must be a number or
                // numeric text. A value such as "1" is accepted, while "yes" throws and fails the
                // reply.
                profile.shipperStatus = jsonObject.getInt("HZ_STATUS");
                profile.companyDriverStatus = jsonObject.getInt("ZYSJ_STATUS");
                profile.individualDriverStatus = jsonObject.getInt("GTSJ_STATUS");
                jsonObject.getString("CURROLE");
                if(jsonObject.has("WFIRMID") && !jsonObject.isNull("WFIRMID"))
                    profile.companyId = jsonObject.getString("WFIRMID");
                if(jsonObject.has("WFIRMNAME") && !jsonObject.isNull("WFIRMNAME"))
                    profile.companyName = jsonObject.getString("WFIRMNAME");
                if(!jsonObject.isNull("FIRMPHOTO"))
                    profile.photo = jsonObject.getString("FIRMPHOTO");
                if(jsonObject.has("PLATECODE") && !jsonObject.isNull("PLATECODE"))
                    profile.plateCode = jsonObject.getString("PLATECODE");
                // CANLOADTON is read twice: here into loadTon, and inside the CARID block into
                // vehicle.loadTon.
                if(jsonObject.has("CANLOADTON") && !jsonObject.isNull("CANLOADTON"))
                    profile.loadTon = jsonObject.getString("CANLOADTON");
                if(jsonObject.has("CARDID") && !jsonObject.isNull("CARDID"))
                    profile.idCardNo = jsonObject.getString("CARDID");
                if(jsonObject.has("IDCARDPHOTO") && !jsonObject.isNull("IDCARDPHOTO"))
                    profile.idCardPhoto = jsonObject.getString("IDCARDPHOTO");
                if(jsonObject.has("IDCARDPHOTO2") && !jsonObject.isNull("IDCARDPHOTO2"))
                    profile.idCardPhoto2 = jsonObject.getString("IDCARDPHOTO2");
                if(!jsonObject.isNull("SEX"))
                    profile.gender = jsonObject.getInt("SEX");
                if(!jsonObject.isNull("QUACERNUM"))
                    profile.qualificationNum = jsonObject.getString("QUACERNUM");
                profile.qualificationPhoto = jsonObject.getString("QUACERPHOTO");
                profile.drvPhoto = jsonObject.getString("DRVPHOTO");
                // The vehicle block runs only when CARID is present and non-null. Inside it,
                // CARMODEL, CARLEN, CANLOADTON, DRILICE_FRONT and DRILICE_BACK become required, so
                // a reply that has a car but lacks any of them fails entirely.
                if(jsonObject.has("CARID") && !jsonObject.isNull("CARID")){
                    // profile.vehicle is written to without being created here, so this relies on
                    // DriverProfile supplying a vehicle object. A null one would throw and be
                    // caught as a failed reply.
                    profile.vehicle.carId = jsonObject.getString("CARID");
                    profile.vehicle.carModel = jsonObject.getString("CARMODEL");
                    profile.vehicle.carLength = jsonObject.getString("CARLEN");
                    profile.vehicle.loadTon = jsonObject.getString("CANLOADTON");
                    if(!jsonObject.isNull("DRILICENUM"))
                       profile.vehicle.licenseNo = jsonObject.getString("DRILICENUM");
                    profile.vehicle.licenseFront = jsonObject.getString("DRILICE_FRONT");
                    profile.vehicle.licenseBack = jsonObject.getString("DRILICE_BACK");
                    if(jsonObject.has("CARPHOTO") && !jsonObject.isNull("CARPHOTO"))
                        profile.vehicle.carPhoto = jsonObject.getString("CARPHOTO");
                }
                // CARSTATUS is read after the vehicle block and independently of CARID, so a
                // profile can carry a car status without vehicle details.
                if(jsonObject.has("CARSTATUS") && !jsonObject.isNull("CARSTATUS"))
                    profile.carStatus = jsonObject.getInt("CARSTATUS");
                // user is assigned only after every field has been read, so a partly parsed
                // profile is never exposed.
                userWrapper.user = profile;
            }else{
                userWrapper.code = result;
                userWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            userWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return userWrapper;
    }

    /**
     * Reads COUNT into total before walking data.DATA. If an element inside the loop fails, the
     * wrapper keeps total while orders stays unset and success becomes false.
     */
    public static OrderListWrapper parseOrderList(String content){
        OrderListWrapper orderListWrapper = new OrderListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            orderListWrapper.success = result.equals("000000");
            if(orderListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                orderListWrapper.total = jsonObject.getInt("COUNT");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<OrderDetail> orders = new ArrayList<OrderDetail>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    // goods, origin and destination on each OrderDetail are written directly, so
                    // the model must create them. The origin and destination get matching area,
                    // address and contact keys, with B- and E-prefixed coordinates.
                    OrderDetail orderDetail = new OrderDetail();
                    orderDetail.orderNo = jsonObject.getString("OBJID");
                    jsonObject.getString("FIRMNAME");
                    orderDetail.goods.name = jsonObject.getString("SPMC");
                    jsonObject.getDouble("WAITTRANNUM");
                    orderDetail.origin.areaId = jsonObject.getString("BEGINAREAID");
                    orderDetail.origin.areaName = jsonObject.getString("BEGINAREANAME");
                    orderDetail.origin.address = jsonObject.getString("BEGINADDRESS");
                    orderDetail.origin.contactName = jsonObject.getString("BEGMAN");
                    orderDetail.origin.contactPhone = jsonObject.getString("BEGPHOTO");
                    // Coordinates are optional, and when absent the origin's coordinate fields
                    // keep their defaults instead of failing the order.
                    if(jsonObject.has("BLONGITUDE") && !jsonObject.isNull("BLONGITUDE"))
                        orderDetail.origin.longitude = jsonObject.getDouble("BLONGITUDE");
                    if(jsonObject.has("BLATITUDE") && !jsonObject.isNull("BLATITUDE"))
                        orderDetail.origin.latitude = jsonObject.getDouble("BLATITUDE");
                    orderDetail.destination.areaId = jsonObject.getString("ENDAREAID");
                    orderDetail.destination.areaName = jsonObject.getString("ENDAREANAME");
                    orderDetail.destination.address = jsonObject.getString("ENDADDRESS");
                    orderDetail.destination.contactName = jsonObject.getString("ENDMAN");
                    orderDetail.destination.contactPhone = jsonObject.getString("ENDPHOTO");
                    if(jsonObject.has("ELONGITUDE") && !jsonObject.isNull("ELONGITUDE"))
                        orderDetail.destination.longitude = jsonObject.getDouble("ELONGITUDE");
                    if(jsonObject.has("ELATITUDE") && !jsonObject.isNull("ELATITUDE"))
                        orderDetail.destination.latitude = jsonObject.getDouble("ELATITUDE");
                    orderDetail.startTrafficDate = jsonObject.getString("STARTTRAFFICDATE");
                    orderDetail.endTrafficDate = jsonObject.getString("ENDTRAFFICDATE");
                    // TRANPRICE and SURNUM are read as doubles here, so text that does not parse
                    // as a number fails the whole page.
                    orderDetail.tranPrice = jsonObject.getDouble("TRANPRICE");
                    // stripFraction cuts from the first dot on, so "08:15:30.0" becomes
                    // "08:15:30", and a value without a dot is kept as sent.
                    orderDetail.appDate = stripFraction(jsonObject.getString("APPDATE"));
                    orderDetail.surplusNum = jsonObject.getDouble("SURNUM");
                    jsonObject.getString("BAILRATIO");
                    orderDetail.goods.price = jsonObject.getString("GOODSPRICE");
                    orderDetail.limitTime = stripFraction(jsonObject.getString("LIMITTIME"));
                    orderDetail.distance = jsonObject.getString("TRANDIS");
                    orderDetail.settlementMode = jsonObject.getString("SETACCMODEL");
                    // Only the code "1" is replaced, with the label 卸车时结算运费 (freight settled at
                    // unloading). Any other code stays as the raw string.
                    if(orderDetail.settlementMode.equals("1"))
                        orderDetail.settlementMode = "卸车时结算运费";
                    orderDetail.allowLoss = jsonObject.getString("ALLOWLOSS");
                    jsonObject.getString("LINKMAN");
                    orderDetail.contactTel = jsonObject.getString("CONTEL");
                    orderDetail.note = jsonObject.getString("NOTE");
                    // WAYNUM is the only optional field in an order apart from the four
                    // coordinates.
                    if(jsonObject.has("WAYNUM") && !jsonObject.isNull("WAYNUM"))
                        orderDetail.wayNum = jsonObject.getString("WAYNUM");
                    orders.add(orderDetail);
                }
                orderListWrapper.orders = orders;
            }else{
                orderListWrapper.code = result;
                orderListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            orderListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return orderListWrapper;
    }

    /**
     * Expects a bare JSON object, not the result-array envelope, so there is no result code.
     * success is true exactly when an openid string can be read, and code and message are never
     * set.
     */
    public static LabelWrapper parseOpenId(String content){
        LabelWrapper labelWrapper = new LabelWrapper();
        try {
            JSONObject jsonObject = new JSONObject(content);
            labelWrapper.openId = jsonObject.getString("openid");
            // success is set after openId, so a missing openid leaves both unset and the catch
            // sets success false.
            labelWrapper.success = true;
        }catch (Exception ex){
            labelWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return labelWrapper;
    }

    /**
     * Returns data.TOKEN as token, but TOKEN is optional. A successful reply without it still
     * yields success true with token unset, so success alone does not guarantee a token.
     */
    public static RemarkWrapper parseToken(String content){
        RemarkWrapper remarkWrapper = new RemarkWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            remarkWrapper.success = result.equals("000000");
            if(remarkWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                if(jsonObject.has("TOKEN"))
                    remarkWrapper.token = jsonObject.getString("TOKEN");
            }else{
                remarkWrapper.code = result;
                remarkWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            remarkWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return remarkWrapper;
    }

    // Cuts everything from the first '.' on, e.g. the fractional seconds of a timestamp
    private static String stripFraction(String value) {
        // Null and empty input are returned unchanged.
        if (value != null && value.length() > 0) {
            int dotPos = value.indexOf(".");
            // indexOf finds the first dot, not the last, so "1.2.3" becomes "1". indexOf returns
            // -1 when there is no dot, which leaves the value whole.
            if (dotPos >= 0)
                value = value.substring(0, dotPos);
        }

        return value;
    }

    /**
     * Returns data.FIRMACCID as accountId, and that key is required whenever result is "000000".
     */
    public static TextWrapper parseAccountId(String content){
        TextWrapper textWrapper = new TextWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            textWrapper.success = result.equals("000000");
            if(textWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                textWrapper.accountId = jsonObject.getString("FIRMACCID");
            }else{
                textWrapper.code = result;
                textWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            textWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return textWrapper;
    }

    /**
     * Maps data.DATA to Area objects with required id, name, full name, parent id and level
     * strings, plus optional coordinates.
     */
    public static CategoryListWrapper parseAreaList(String content){
        CategoryListWrapper categoryListWrapper = new CategoryListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            categoryListWrapper.success = result.equals("000000");
            if(categoryListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<Area> areas = new ArrayList<Area>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    Area area = new Area();
                    area.areaId = jsonObject.getString("AREAID");
                    area.areaName = jsonObject.getString("AREANAME");
                    area.fullName = jsonObject.getString("FULLNAME");
                    area.parentId = jsonObject.getString("PARENTID");
                    area.levelNo = jsonObject.getString("LEVELNO");
                    // A coordinate is read only when it is present, non-null and non-empty text.
                    // Without the length check an empty string would make getDouble throw and fail
                    // the whole list. For example, LONGITUDE "" skips the field, while "116.4"
                    // sets longitude to 116.4.
                    if(jsonObject.has("LONGITUDE") && !jsonObject.isNull("LONGITUDE") &&
                            jsonObject.getString("LONGITUDE").length()>0)
                        area.longitude = jsonObject.getDouble("LONGITUDE");
                    if(jsonObject.has("LATITUDE") && !jsonObject.isNull("LATITUDE") &&
                            jsonObject.getString("LATITUDE").length()>0)
                        area.latitude = jsonObject.getDouble("LATITUDE");
                    areas.add(area);
                }
                categoryListWrapper.areas = areas;
            }else{
                categoryListWrapper.code = result;
                categoryListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            categoryListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return categoryListWrapper;
    }

    /**
     * Returns data.CAPTCHA_TOKEN as captchaToken, and that key is required on success.
     */
    public static NoticeWrapper parseCaptchaToken(String content){
        NoticeWrapper noticeWrapper = new NoticeWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            noticeWrapper.success = result.equals("000000");
            if(noticeWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                noticeWrapper.captchaToken = jsonObject.getString("CAPTCHA_TOKEN");
            }else{
                noticeWrapper.code = result;
                noticeWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            noticeWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return noticeWrapper;
    }

    /**
     * Parses a single JSON object, not an array, yet uses the same result, data and msg keys as
     * the array-wrapped replies. Text that starts with an array fails in the constructor and
     * leaves success false.
     */
    public static DetailWrapper parseFileToken(String content){
        DetailWrapper detailWrapper = new DetailWrapper();
        try {
            JSONObject jsonObject = new JSONObject(content);
            String result = jsonObject.getString("result");
            detailWrapper.success = result.equals("000000");
            if(detailWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                detailWrapper.fileToken = jsonObject.getString("file_token");
            }else{
                detailWrapper.code = result;
                detailWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            detailWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return detailWrapper;
    }

    /**
     * Turns each DATA element into a KeyValuePair with FIRMID as key and FIRMNAME as value. Pairs
     * are appended in reply order and duplicates are kept.
     */
    public static PairListWrapper parseCompanyList(String content){
        PairListWrapper pairListWrapper = new PairListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            pairListWrapper.success = result.equals("000000");
            if(pairListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<KeyValuePair> pairs = new ArrayList<KeyValuePair>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    KeyValuePair keyValuePair = new KeyValuePair();
                    keyValuePair.key = jsonObject.getString("FIRMID");
                    keyValuePair.value = jsonObject.getString("FIRMNAME");
                    pairs.add(keyValuePair);
                }
                pairListWrapper.pairs = pairs;
            }else{
                pairListWrapper.code = result;
                pairListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            pairListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return pairListWrapper;
    }

    /**
     * Each element becomes a SimpleOption with DICCODE as code and DATANAME as label, and the list
     * keeps the reply's order without re-sorting. DATACODE and DISORDER must still be present, and
     * DISORDER must be an integer, or the whole list fails.
     */
    public static OptionListWrapper parseDictList(String content){
        OptionListWrapper optionListWrapper = new OptionListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            optionListWrapper.success = result.equals("000000");
            if(optionListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<SimpleOption> options = new ArrayList<SimpleOption>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    SimpleOption option = new SimpleOption();
                    option.code = jsonObject.getString("DICCODE");
                    jsonObject.getString("DATACODE");
                    option.label = jsonObject.getString("DATANAME");
                    jsonObject.getInt("DISORDER");
                    options.add(option);
                }
                optionListWrapper.options = options;
            }else{
                optionListWrapper.code = result;
                optionListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            optionListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return optionListWrapper;
    }

    /**
     * Both fields are optional, so a successful reply with an empty data object still yields a
     * GoodsInfo with plateCode and loadTon unset. Only a missing data object fails the reply.
     */
    public static ReceiptWrapper parsePlateInfo(String content) {
        ReceiptWrapper vehicleWrapper = new ReceiptWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            vehicleWrapper.success = result.equals("000000");
            if(vehicleWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                GoodsInfo vehicle = new GoodsInfo();
                if(jsonObject.has("PLATECODE") && !jsonObject.isNull("PLATECODE"))
                    vehicle.plateCode = jsonObject.getString("PLATECODE");
                if(jsonObject.has("CANLOADTON") && !jsonObject.isNull("CANLOADTON"))
                    vehicle.loadTon = jsonObject.getString("CANLOADTON");
                vehicleWrapper.vehicle = vehicle;
            }else{
                vehicleWrapper.code = result;
                vehicleWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            vehicleWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return vehicleWrapper;
    }

    /**
     * Reads COUNT and then one DriverInfo per DATA element, and all five keys in each element are
     * required. COUNT is kept as sent, independent of the list length; COUNT 40 with 10 elements
     * gives count 40 and a list of 10.
     */
    public static RouteListWrapper parseFirmList(String content){
        RouteListWrapper driverListWrapper = new RouteListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            driverListWrapper.success = result.equals("000000");
            if(driverListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                driverListWrapper.count = jsonObject.getInt("COUNT");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<DriverInfo> drivers = new ArrayList<DriverInfo>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    DriverInfo driver = new DriverInfo();
                    driver.driverId = jsonObject.getString("FIRMID");
                    driver.name = jsonObject.getString("FIRMNAME");
                    driver.phone = jsonObject.getString("MOVETEL");
                    driver.idCard = jsonObject.getString("CARDID");
                    driver.photo = jsonObject.getString("FIRMPHOTO");
                    drivers.add(driver);
                }
                driverListWrapper.drivers = drivers;
            }else{
                driverListWrapper.code = result;
                driverListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            driverListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return driverListWrapper;
    }

    public static CashFlowListWrapper parseFundFlows(String content) {
        CashFlowListWrapper cashFlowListWrapper = new CashFlowListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            cashFlowListWrapper.success = result.equals("000000");
            if(cashFlowListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                cashFlowListWrapper.count = jsonObject.getInt("COUNT");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<CashFlowRecord> cashFlowRecords = new ArrayList<CashFlowRecord>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    CashFlowRecord cashFlowRecord = new CashFlowRecord();
                    // FTIME must be present. Its text is reformatted below only when it is exactly
                    // six characters long.
                    cashFlowRecord.time = jsonObject.getString("FTIME");
                    // HHmmss -> HH:mm:ss
                    if(cashFlowRecord.time.length() == 6){
                        cashFlowRecord.time = cashFlowRecord.time.substring(0, 2) + ":" +
                            cashFlowRecord.time.substring(2, 4) + ":" +
                            cashFlowRecord.time.substring(4);
                    }
                    // direction stays the raw INOROUT text and is not interpreted here. amount
                    // must parse as a number or the whole page fails.
                    cashFlowRecord.direction = jsonObject.getString("INOROUT");
                    cashFlowRecord.amount = jsonObject.getDouble("INOUTMONEY");
                    cashFlowRecord.remark = jsonObject.getString("MEMO");
                    cashFlowRecords.add(cashFlowRecord);
                }
                cashFlowListWrapper.cashFlows = cashFlowRecords;
            }else{
                cashFlowListWrapper.code = result;
                cashFlowListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            cashFlowListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return cashFlowListWrapper;
    }

    /**
     * Returns data.path as path, and that key is required on success.
     */
    public static PhoneWrapper parsePath(String content) {
        PhoneWrapper pathWrapper = new PhoneWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            pathWrapper.success = result.equals("000000");
            if(pathWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                pathWrapper.path = jsonObject.getString("path");
            }else{
                pathWrapper.code = result;
                pathWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            pathWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return pathWrapper;
    }

    /**
     * ISOPEN is kept as a string and not converted to a boolean, so callers compare the text
     * themselves.
     */
    public static AccessKeyWrapper parseOpenStatus(String content) {
        AccessKeyWrapper accessKeyWrapper = new AccessKeyWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            accessKeyWrapper.success = result.equals("000000");
            if(accessKeyWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                accessKeyWrapper.isOpen = jsonObject.getString("ISOPEN");
            }else{
                accessKeyWrapper.code = result;
                accessKeyWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            accessKeyWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return accessKeyWrapper;
    }

    /**
     * Reads COUNT and one VehicleInfo per DATA element, holding message id, title, content, status
     * and creation time. TYPE must be an integer even though it is not stored, and STATUS must be
     * an integer as well.
     */
    public static VehicleListWrapper parseMessageList(String content){
        VehicleListWrapper messageListWrapper = new VehicleListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            messageListWrapper.success = result.equals("000000");
            if(messageListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                messageListWrapper.count = jsonObject.getInt("COUNT");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<VehicleInfo> messageInfos = new ArrayList<VehicleInfo>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    VehicleInfo messageInfo = new VehicleInfo();
                    messageInfo.messageId = jsonObject.getString("MESSAGEID");
                    messageInfo.title = jsonObject.getString("TITLE");
                    messageInfo.content = jsonObject.getString("CONTENT");
                    jsonObject.getInt("TYPE");
                    messageInfo.status = jsonObject.getInt("STATUS");
                    messageInfo.createTime = jsonObject.getString("CREATETIME");
                    // Only values longer than 11 characters are trimmed at their first dot.
                    // "abcdefghij.5" has 12 characters and becomes "abcdefghij", while
                    // "12:30:45.0" has 10 and is kept with its dot.
                    if(messageInfo.createTime.length() > 11)
                        messageInfo.createTime = stripFraction(messageInfo.createTime);
                    messageInfos.add(messageInfo);
                }
                messageListWrapper.messages = messageInfos;
            }else{
                messageListWrapper.code = result;
                messageListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            messageListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return messageListWrapper;
    }

    /**
     * Returns a DriverProfile holding only token and driverId, taken from the lowercase keys
     * data.token and data.userId. parseProfile and parseLoginToken use uppercase keys instead.
     */
    public static ProfileWrapper parseLogin(String content) {
        ProfileWrapper profileWrapper = new ProfileWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            profileWrapper.success = result.equals("000000");
            if(profileWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                DriverProfile driverProfile = new DriverProfile();
                driverProfile.token = jsonObject.getString("token");
                driverProfile.driverId = jsonObject.getString("userId");
                profileWrapper.profile = driverProfile;
            }else{
                profileWrapper.code = result;
                profileWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            profileWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return profileWrapper;
    }

    /**
     * Success needs two things: result "000000" and an empty data.ERRCODE. A missing ERRCODE or
     * data object throws and counts as failure.
     */
    public static ApiResponse parseResultStatus(String content) {
        ApiResponse resultStatus = new ApiResponse();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            resultStatus.success = result.equals("000000");
            if(resultStatus.success){
                jsonObject = jsonObject.getJSONObject("data");
                String status = jsonObject.getString("ERRCODE");
                // A non-empty ERRCODE sets success to false and takes message from the uppercase
                // data.MSG, while code stays unset. For example, ERRCODE "E1" with MSG "x" gives
                // success false, message "x" and code null.
                if(status.length() > 0){
                    resultStatus.success = false;
                    resultStatus.message = jsonObject.getString("MSG");
                }
            }else{
                resultStatus.code = result;
                resultStatus.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            resultStatus.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return resultStatus;
    }

    /**
     * Reads only the first element of data.DATA, so an empty DATA array throws and fails the
     * reply. Any further elements are ignored.
     */
    public static LoginConfigWrapper parseBalance(String content) {
        LoginConfigWrapper balanceWrapper = new LoginConfigWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            balanceWrapper.success = result.equals("000000");
            if(balanceWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                jsonObject = jsonArray.getJSONObject(0);
                PartnerInfo balance = new PartnerInfo();
                // Each amount arrives as text, is parsed by Double.parseDouble and is reformatted
                // with exactly two decimals. For example, "12.5" becomes "12.50" and "3" becomes
                // "3.00". Non-numeric text throws NumberFormatException and fails the reply with
                // balance unset.
                DecimalFormat formatter = new DecimalFormat("0.00");
                balance.usableMoney = formatter.format(Double.parseDouble(jsonObject.getString("USEMONEY")));
                balance.frozenMoney = formatter.format(Double.parseDouble(jsonObject.getString("FRZMONEY")));
                balance.totalMoney = formatter.format(Double.parseDouble(jsonObject.getString("SUMMONEY")));
                balanceWrapper.balance = balance;
            }else{
                balanceWrapper.code = result;
                balanceWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            balanceWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return balanceWrapper;
    }

    /**
     * Builds one OrderStatusRecord per element. TSTATUS must be an integer and OPMTIME is required
     * and cut at its first dot, while NOTE and PHOTO are optional.
     */
    public static StatusListWrapper parseTraceList(String content) {
        StatusListWrapper statusListWrapper = new StatusListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            statusListWrapper.success = result.equals("000000");
            if(statusListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<OrderStatusRecord> statusRecords = new ArrayList<OrderStatusRecord>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    OrderStatusRecord statusRecord = new OrderStatusRecord();
                    statusRecord.status = jsonObject.getInt("TSTATUS");
                    statusRecord.operateTime = stripFraction(jsonObject.getString("OPMTIME"));
                    if(jsonObject.has("NOTE") && !jsonObject.isNull("NOTE"))
                        statusRecord.note = jsonObject.getString("NOTE");
                    if(jsonObject.has("PHOTO") && !jsonObject.isNull("PHOTO"))
                        statusRecord.photo = jsonObject.getString("PHOTO");
                    statusRecords.add(statusRecord);
                }
                statusListWrapper.statuses = statusRecords;
            }else{
                statusListWrapper.code = result;
                statusListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            statusListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return statusListWrapper;
    }

    /**
     * COUNT is stored in count. Keys read without a guard are required, so one trade missing,
     * for example, TMFIRMID or FACTFUND fails the whole page.
     */
    public static FilterListWrapper parseTradeList(String content) {
        // Fields follow the same origin and destination layout as parseOrderList. TRANPRICE is
        // kept here as a string, and WAITTRANNUM becomes weight.
        FilterListWrapper findTradeWrapper = new FilterListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            findTradeWrapper.success = result.equals("000000");
            if(findTradeWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                findTradeWrapper.count = jsonObject.getInt("COUNT");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<OrderInfo> tradeInfos = new ArrayList<OrderInfo>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    OrderInfo tradeInfo = new OrderInfo();
                    tradeInfo.tradeId = jsonObject.getString("TRADEID");
                    tradeInfo.firmName = jsonObject.getString("WLFIRMNAME");
                    tradeInfo.goods.name = jsonObject.getString("SPMC");
                    tradeInfo.weight = jsonObject.getString("WAITTRANNUM");
                    tradeInfo.origin.areaId = jsonObject.getString("BEGINAREAID");
                    tradeInfo.origin.areaName = jsonObject.getString("BEGINAREANAME");
                    tradeInfo.origin.address = jsonObject.getString("BEGINADDRESS");
                    tradeInfo.origin.contactName = jsonObject.getString("BEGMAN");
                    tradeInfo.origin.contactPhone = jsonObject.getString("BEGPHOTO");
                    if(jsonObject.has("BLONGITUDE") && !jsonObject.isNull("BLONGITUDE"))
                        tradeInfo.origin.longitude = jsonObject.getDouble("BLONGITUDE");
                    if(jsonObject.has("BLATITUDE") && !jsonObject.isNull("BLATITUDE"))
                        tradeInfo.origin.latitude = jsonObject.getDouble("BLATITUDE");
                    tradeInfo.destination.areaId = jsonObject.getString("ENDAREAID");
                    tradeInfo.destination.areaName = jsonObject.getString("ENDAREANAME");
                    tradeInfo.destination.address = jsonObject.getString("ENDADDRESS");
                    tradeInfo.destination.contactName = jsonObject.getString("ENDMAN");
                    tradeInfo.destination.contactPhone = jsonObject.getString("ENDPHOTO");
                    if(jsonObject.has("ELONGITUDE") && !jsonObject.isNull("ELONGITUDE"))
                        tradeInfo.destination.longitude = jsonObject.getDouble("ELONGITUDE");
                    if(jsonObject.has("ELATITUDE") && !jsonObject.isNull("ELATITUDE"))
                        tradeInfo.destination.latitude = jsonObject.getDouble("ELATITUDE");
                    tradeInfo.startTrafficDate = jsonObject.getString("STARTTRAFFICDATE");
                    tradeInfo.endTrafficDate = jsonObject.getString("ENDTRAFFICDATE");
                    tradeInfo.tranPrice = jsonObject.getString("TRANPRICE");
                    tradeInfo.addTime = stripFraction(jsonObject.getString("ADDTIME"));
                    tradeInfo.allowLoss = jsonObject.getString("ALLOWLOSS");
                    // TSTATUS must be an integer, so a text status such as "done" fails the page.
                    tradeInfo.tradeStatus = jsonObject.getInt("TSTATUS");
                    tradeInfo.distance = jsonObject.getString("TRANDIS");
                    jsonObject.getString("LINKMAN");
                    if(jsonObject.has("CONTEL") && !jsonObject.isNull("CONTEL"))
                        jsonObject.getString("CONTEL");
                    tradeInfo.plateCode = jsonObject.getString("PLATECODE");
                    tradeInfo.tmFirmName = jsonObject.getString("TMFIRMNAME");
                    tradeInfo.tmFirmId = jsonObject.getString("TMFIRMID");
                    if(jsonObject.has("TMFIRMTEL") && !jsonObject.isNull("TMFIRMTEL"))
                        tradeInfo.tmFirmTel = jsonObject.getString("TMFIRMTEL");
                    // NOTE, SETACCMODEL and GOODSPRICE are checked with has alone. When absent,
                    // note, settlementMode and goods.price keep their defaults.
                    if(jsonObject.has("NOTE"))
                        tradeInfo.note = jsonObject.getString("NOTE");
                    if(jsonObject.has("SETACCMODEL")){
                        tradeInfo.settlementMode = jsonObject.getString("SETACCMODEL");
                        // As in parseOrderList, only "1" is replaced by the unloading-settlement
                        // label, and other codes stay raw.
                        if(tradeInfo.settlementMode.equals("1"))
                            tradeInfo.settlementMode = "卸车时结算运费";
                    }
                    // isNull without has also treats a missing LOADNUM as absent, so loadNum
                    // simply stays unset.
                    if(!jsonObject.isNull("LOADNUM"))
                        tradeInfo.loadNum = jsonObject.getString("LOADNUM");
                    if(jsonObject.has("LOADBILL") && !jsonObject.isNull("LOADBILL"))
                        tradeInfo.loadBill = jsonObject.getString("LOADBILL");
                    // UNLOADNUM, WAYNUM and FACTFUND are required, even though the load and unload
                    // time and bill fields around them are optional.
                    tradeInfo.unloadNum = jsonObject.getString("UNLOADNUM");
                    // The load and unload times are cut at their first dot only when present, so a
                    // null time leaves the field unset instead of reaching stripFraction.
                    if(!jsonObject.isNull("LOADTIME"))
                        tradeInfo.loadTime = stripFraction(jsonObject.getString("LOADTIME"));
                    if(!jsonObject.isNull("UNLOADTIME"))
                        tradeInfo.unloadTime = stripFraction(jsonObject.getString("UNLOADTIME"));
                    if(jsonObject.has("UNLOADBILL") && !jsonObject.isNull("UNLOADBILL"))
                        tradeInfo.unloadBill = jsonObject.getString("UNLOADBILL");
                    if(jsonObject.has("GOODSPRICE"))
                        tradeInfo.goods.price = jsonObject.getString("GOODSPRICE");
                    tradeInfo.wayNum = jsonObject.getString("WAYNUM");
                    tradeInfo.factFund = jsonObject.getString("FACTFUND");
                    if(jsonObject.has("BACKCAUSE") && !jsonObject.isNull("BACKCAUSE"))
                        tradeInfo.backCause = jsonObject.getString("BACKCAUSE");
                    tradeInfos.add(tradeInfo);
                }
                findTradeWrapper.trades = tradeInfos;
            }else{
                findTradeWrapper.code = result;
                findTradeWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            findTradeWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return findTradeWrapper;
    }

    /**
     * The three integers DJS, YWC and YQX are copied into unsettledCount, finishedCount and cancelledCount as they
     * are. All three are required.
     */
    public static PageInfoWrapper parseOrderStats(String content) {
        PageInfoWrapper orderCountsWrapper = new PageInfoWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            orderCountsWrapper.success = result.equals("000000");
            if(orderCountsWrapper.success){
                // A missing data object, or a non-integer count, fails the reply; any counts
                // already assigned stay in the wrapper.
                jsonObject = jsonObject.getJSONObject("data");
                orderCountsWrapper.unsettledCount = jsonObject.getInt("DJS");
                orderCountsWrapper.finishedCount = jsonObject.getInt("YWC");
                orderCountsWrapper.cancelledCount = jsonObject.getInt("YQX");
            }else{
                orderCountsWrapper.code = result;
                orderCountsWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            orderCountsWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return orderCountsWrapper;
    }

    /**
     * Each DATA element becomes a WeightRange used as a track point. LONGITUDE and LATITUDE must
     * be numbers, TRALIID, MOVETEL and TRALITIME must be present, and TSTATUS is optional.
     */
    public static WeightRangeListWrapper parseTrackList(String content) {
        WeightRangeListWrapper trackListWrapper = new WeightRangeListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            trackListWrapper.success = result.equals("000000");
            if(trackListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<WeightRange> trackPoints = new ArrayList<WeightRange>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    WeightRange trackPoint = new WeightRange();
                    jsonObject.getString("TRALIID");
                    jsonObject.getString("MOVETEL");
                    trackPoint.longitude = jsonObject.getDouble("LONGITUDE");
                    trackPoint.latitude = jsonObject.getDouble("LATITUDE");
                    jsonObject.getString("TRALITIME");
                    // Only has is checked, so tradeStatus keeps its default when TSTATUS is
                    // absent, and a present non-integer value fails the list.
                    if(jsonObject.has("TSTATUS"))
                        trackPoint.tradeStatus = jsonObject.getInt("TSTATUS");
                    trackPoints.add(trackPoint);
                }
                trackListWrapper.trackPoints = trackPoints;
            }else{
                trackListWrapper.code = result;
                trackListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            trackListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return trackListWrapper;
    }

    /**
     * Reads COUNT and one BankAccount per element. ACCTTYPE must be an integer and the other six
     * keys, PAYQRCODE included, are required strings, so an account without a payment code fails
     * the whole page.
     */
    public static RecordListWrapper parseAccountList(String content){
        RecordListWrapper accountListWrapper = new RecordListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            accountListWrapper.success = result.equals("000000");
            if(accountListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                accountListWrapper.count = jsonObject.getInt("COUNT");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<BankAccount> deliveryRecords = new ArrayList<BankAccount>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    BankAccount account = new BankAccount();
                    account.accountId = jsonObject.getString("FIRMACCID");
                    account.accountType = jsonObject.getInt("ACCTTYPE");
                    account.accountName = jsonObject.getString("ACCTNAME");
                    account.bankName = jsonObject.getString("OPENBANK");
                    account.branchName = jsonObject.getString("OPENZBANK");
                    account.bankNumber = jsonObject.getString("BANKNUM");
                    account.payQrCode = jsonObject.getString("PAYQRCODE");
                    deliveryRecords.add(account);
                }
                accountListWrapper.accounts = deliveryRecords;
            }else{
                accountListWrapper.code = result;
                accountListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            accountListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return accountListWrapper;
    }

    /**
     * flag is true only when FLAG is the integer 1. 0, 2 or any other integer gives false, and a
     * non-numeric FLAG fails the reply.
     */
    public static FlagWrapper parseFlag(String content){
        FlagWrapper flagWrapper = new FlagWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            flagWrapper.success = result.equals("000000");
            if(flagWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                flagWrapper.flag = jsonObject.getInt("FLAG") == 1;
            }else{
                flagWrapper.code = result;
                flagWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            flagWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return flagWrapper;
    }

    /**
     * The wrapper carries only status fields. On success it also requires data to contain USERID,
     * since getString throws when the key is absent and the catch then sets success false.
     */
    public static EmptyWrapper parseUserId(String content){
        EmptyWrapper emptyWrapper = new EmptyWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            emptyWrapper.success = result.equals("000000");
            if(emptyWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                jsonObject.getString("USERID");
            }else{
                emptyWrapper.code = result;
                emptyWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            emptyWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return emptyWrapper;
    }

    /**
     * Returns data.CONTENT as content when data is present.
     */
    public static VersionWrapper parseContent(String content){
        VersionWrapper versionWrapper = new VersionWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            versionWrapper.success = result.equals("000000");
            if(versionWrapper.success){
                // A null or missing data still counts as success with content unset; when data is
                // present, CONTENT is required.
                if(!jsonObject.isNull("data"))
                    versionWrapper.content = jsonObject.getJSONObject("data").getString("CONTENT");
            }else{
                // message is read before code is assigned, so a failure reply without msg leaves
                // code unset here. Most other parsers store code first.
                versionWrapper.message = jsonObject.getString("msg");
                versionWrapper.code = result;
            }
        }catch (Exception ex){
            versionWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return versionWrapper;
    }

    /**
     * Checks only the result code and ignores data entirely, which suits replies that carry no
     * payload. It uses the same msg-before-code order as parseContent.
     */
    public static ApiResponse parseBaseResult(String content){
        ApiResponse baseResultWrapper = new ApiResponse();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            baseResultWrapper.success = result.equals("000000");
            if(!baseResultWrapper.success){
                baseResultWrapper.message = jsonObject.getString("msg");
                baseResultWrapper.code = result;
            }
        }catch (Exception ex){
            baseResultWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return baseResultWrapper;
    }

    /**
     * A result of "000000" is not enough here: data.MSG is read first. Any non-empty text makes
     * success false, with that text as message and code unset.
     */
    public static PairWrapper parseLoginToken(String content) {
        PairWrapper pairWrapper = new PairWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            pairWrapper.success = result.equals("000000");
            if(pairWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                pairWrapper.message = jsonObject.getString("MSG");
                // Only an empty MSG leads on to reading TOKEN and USERID, and both are then
                // required. For example, MSG "" with TOKEN "t" and USERID "u" gives success true,
                // token "t" and userId "u".
                if(pairWrapper.message.length() > 0)
                    pairWrapper.success = false;
                else{
                    pairWrapper.token = jsonObject.getString("TOKEN");
                    pairWrapper.userId = jsonObject.getString("USERID");
                }
            }else{
                pairWrapper.code = result;
                pairWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            pairWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return pairWrapper;
    }

    /**
     * Builds one RouteSegment per element from its line id and its begin and end area ids and
     * names. WAITNUM and ISVO must be integers, and an element missing any of the seven keys fails
     * the whole list.
     */
    public static RouteSegmentListWrapper parseLineList(String content){
        RouteSegmentListWrapper routeListWrapper = new RouteSegmentListWrapper();
        try {
            JSONArray array = new JSONArray(content);
            JSONObject jsonObject = array.getJSONObject(0);
            String result = jsonObject.getString("result");
            routeListWrapper.success = result.equals("000000");
            if(routeListWrapper.success){
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                ArrayList<RouteSegment> routes = new ArrayList<RouteSegment>();
                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    RouteSegment route = new RouteSegment();
                    route.routeId = jsonObject.getString("LINEID");
                    route.beginAreaId = jsonObject.getString("BEGINAREAID");
                    route.fromCity = jsonObject.getString("BEGINAREANAME");
                    route.endAreaId = jsonObject.getString("ENDAREAID");
                    route.toCity = jsonObject.getString("ENDAREANAME");
                    route.waitNum = jsonObject.getInt("WAITNUM");
                    route.voiceStatus = jsonObject.getInt("ISVO");
                    routes.add(route);
                }
                routeListWrapper.lines = routes;
            }else{
                routeListWrapper.code = result;
                routeListWrapper.message = jsonObject.getString("msg");
            }
        }catch (Exception ex){
            routeListWrapper.success = false;
            if(HDApplication.isDebug)
                ex.printStackTrace();
        }
        return routeListWrapper;
    }
}
