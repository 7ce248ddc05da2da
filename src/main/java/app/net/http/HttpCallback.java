package app.net.http;

/**
 * requestType echoes the constructor's byte. Every method except onRequestStart runs on the
 * request thread.
 */
public interface HttpCallback {
    void onRequestStart();
    //type, response
    void onResponse(byte requestType, String response);

    //type,code
    void onBadResponse(byte requestType, int code);

    //type,message
    void onError(byte requestType, String message);
}
