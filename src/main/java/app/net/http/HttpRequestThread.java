/*
 * Runs one HTTP request per thread and reports the outcome through an HttpCallback, tagged with
 * the constructor's requestType byte. The constructor stores the body as UTF-8 bytes and starts
 * the thread at once, except for type 51: the upload constructor first sets the form fields and
 * file bytes, then starts it. run opens the connection, writes either a multipart upload or the
 * plain body, reads the whole response as UTF-8 text and calls onResponse, onBadResponse or
 * onError. It then keeps a Looper running until the main thread quits it five seconds later.
 */
package app.net.http;

import android.os.Handler;
import android.os.Looper;

import com.braberel.hcdriver.HDApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class HttpRequestThread extends Thread {

    /**
     * Stays null unless the given url starts with http; run then fails while building the URL and
     * reports through onError when reportErrors is set.
     */
    public String url;

    private HttpCallback callback;

    /**
     * Gates onRequestStart and onError; onResponse and onBadResponse depend on silent instead.
     */
    private boolean reportErrors;

    /**
     * Form fields written as text parts ahead of the file in an upload; null means none are sent.
     */
    private Map<String, String> formFields;

    /**
     * Raw bytes sent as the single file part of an upload.
     */
    private byte[] fileData;

    /**
     * When true, a received response or a non-200 code is dropped; it is read only after the
     * response arrives, and errors still follow reportErrors.
     */
    public boolean silent;

    //请求协议
    public byte[]requestBody={0} ;

    //请求类型
    public byte requestType;

    public HttpRequestThread(byte requestType,String url,String requestBody,HttpCallback callback){
        this(requestType,url,requestBody,callback,true);
    }

    public HttpRequestThread(byte requestType,String url,String requestBody,HttpCallback callback,boolean reportErrors){
        // A failed conversion, such as one on a null requestBody, is ignored and leaves the
        // one-byte default body, which the plain branch then sends.
        try {
            this.requestBody=requestBody.getBytes("UTF-8");
        }catch (Exception e){
        }
        this.requestType=requestType;
        if(url.startsWith("http")){
            this.url=url;
        }
        this.callback=callback;
        this.reportErrors=reportErrors;
        // onRequestStart runs on the caller's thread, before the request thread starts, and only
        // when reportErrors is true.
        if(reportErrors){
            callback.onRequestStart();
        }
        // An upload (51) starts from its own constructor, once its form fields and file are set.
        if(requestType != 51){
            start();
        }
    }

    @Override
    public void run() {

        // Prepared first so callbacks that run on this thread can create Handlers; the finally
        // block starts the loop.
        Looper.prepare();

        HttpURLConnection conn = null;

        OutputStream out = null;

        InputStream in = null;

        try{
            // Failures while connecting or writing are reported as a generic network-error message
            // and end the request before any response is read; the finally block still cleans up.
            try{
                URL tmpUrl= new URL(url);
                // The URL, body and response are logged only while HDApplication.isDebug is true.
                if(HDApplication.isDebug){
                    System.out.println("url:" + tmpUrl.toString());
                    System.out.println("params:" + new String(requestBody, 0, requestBody.length, "utf-8"));
                }

                    conn = (HttpURLConnection) tmpUrl.openConnection();
                //https请求用GET，其余用POST
                String method =url.startsWith("https")?"GET":"POST";
                conn.setRequestMethod(method);
                    // Form encoding is the default; the upload branch replaces this header with
                    // its multipart boundary.
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Accept", "*/*");
                //如果是发送文件
                if(requestType== 51){
                    // A random UUID serves as the boundary, making a clash with the field values
                    // or file bytes unlikely.
                    String boundary = UUID.randomUUID().toString();
                    // 内容
                    String enterLine = "\r\n";
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
                    conn.setDoOutput(true);
                    DataOutputStream outSteam = new DataOutputStream(conn.getOutputStream());
                    // Headers and field parts are collected as text and written in one go before
                    // the file bytes; getBytes uses the platform default charset here.
                    StringBuffer sb = new StringBuffer();
                    //表单部分
                    sb.append(enterLine);
                    if(formFields!=null){
                        for(Map.Entry<String,String>entry:formFields.entrySet()){
                            //开头--
                            sb.append("--");
                            // boundary
                            sb.append(boundary);
                            //换行
                            sb.append(enterLine);
                            //参数名 enterLine表示换行
                            sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + enterLine);
                            //普通表单
                            sb.append("Content-Type: text/plain; charset="
                                    + "utf-8" + enterLine );
                            //传输编码
                            sb.append("Content-Transfer-Encoding: 8bit" + enterLine);
                            //回车
                            sb.append(enterLine);
                            //参数值
                            sb.append(entry.getValue());
                            //回车
                            sb.append(enterLine);
                        }
                    }
                    //边界
                    //--boundary\r\n
                    sb.append("--");
                    sb.append(boundary);
                    sb.append(enterLine);
                    //参数名为file 文件名为1.jpg 文件类型为application/octet-stream
                    sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"1.jpg\""  + enterLine);
                    sb.append("Content-Type: application/octet-stream; charset="
                            + "utf-8" + enterLine);
                    sb.append(enterLine);
                    outSteam.write(sb.toString().getBytes());
                    //写入文件
                    outSteam.write(fileData);
                    //换行
                    outSteam.write(enterLine.getBytes());

                    //--boundary--\r\n
                    byte[] end_data = ("--" + boundary + "--" + enterLine ).getBytes();
                    //结尾
                    outSteam.write(end_data);
                    // Flushing pushes the whole multipart body to the connection before the
                    // response code is requested.
                    outSteam.flush();

                }else{
                    //普通请求
                    if(requestBody!=null && requestBody.length > 0){
                        conn.setDoOutput(true);
                        out=conn.getOutputStream();
                        out.write(requestBody);
                    }
                }
            }catch(Exception e){
                if(HDApplication.isDebug){
                    e.printStackTrace();
                }
                if(reportErrors){
                    callback.onError(requestType,"网络错误");
                }
                return;
            }
            try{
                if(HDApplication.isDebug){
                    System.out.println("请求方法：" + conn.getRequestMethod());
                }

                // getResponseCode sends the request if it has not gone out yet and blocks until
                // the status line arrives.
                int code = conn.getResponseCode();
                if(HDApplication.isDebug){
                    System.out.println("code:" + code);
                }
                // Only 200 counts as success; any other code, including other 2xx codes, goes to
                // onBadResponse.
                if(code== HttpURLConnection.HTTP_OK){
                    //请求成功
                    in = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The body is read in 10240-byte chunks until end of stream and decoded as
                    // UTF-8 only once complete, so multibyte characters split across chunks still
                    // decode correctly.
                    byte[] buffer = new byte[10240];
                    int len;
                    while((len = in.read(buffer)) != -1){
                        baos.write(buffer, 0, len);
                    }
                    if(!silent){
                        byte[] resByte = baos.toByteArray();
                        if(HDApplication.isDebug) {
                            System.out.println(requestType+" resStr:"+ new String(resByte, "utf-8"));
                        }
                        callback.onResponse(requestType, new String(resByte,"UTF-8"));
                    }
                    baos.close();
                }else{
                    //请求失败
                    if(HDApplication.isDebug) {
                        System.out.println("错误信息：" + conn.getResponseMessage());
                    }
                    if(!silent){
                        callback.onBadResponse(requestType,code);
                    }
                }
            }catch(Exception e){
                // A failure while reading is reported with the exception text, again only when
                // reportErrors is set.
                if(HDApplication.isDebug){
                    e.printStackTrace();
                }
                if(reportErrors){
                    callback.onError(requestType,e.toString());
                }
            }
        }finally{
            // Close failures are ignored so the Looper below still starts.
            try{
                if(in!=null){
                    in.close();
                }
                if(out!=null){
                    out.close();
                }
                if(conn!=null){
                    conn.disconnect();
                }
            }catch(Exception e){}
            // The loop serves what the callbacks posted to this thread, such as a toast shown
            // here. The main thread quits it once a long toast (3.5 s) has had its time, and the
            // thread ends.
            final Looper looper = Looper.myLooper();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    looper.quitSafely();
                }
            }, 5000);
            Looper.loop();
        }
    }

    /**
     * Delegates with an empty body, so requestBody becomes an empty array; start() runs here after
     * formFields and fileData are set, while the delegated constructor has already started the
     * thread for any type other than 51.
     */
    public HttpRequestThread(byte requestType,String url,Map<String,String>params,HttpCallback callback,boolean reportErrors,byte[] fileData){
        this(requestType,url,"",callback,reportErrors);
        this.formFields=params;
        this.fileData=fileData;
        start();
    }
}
