/*
 * Runs HTTP form posts, multipart uploads and file downloads with the Apache HttpClient, each on a
 * new worker thread, and reports results through ST_OnNetworkResponseListener in two ways:
 * directly on the worker via onGetResponseInBackgroundThread, and on the handler's thread via
 * onGetResponse. Callers first queue form fields with the add methods into postParams or
 * requestParams, then call an async method with an integer id that tags every callback for that
 * request. Each worker maps the outcome to a state (0 for 200, 1 for 404, -1 for a socket timeout,
 * -2 for anything else) and posts a Message whose what is id plus that state to one static
 * Handler, which recovers the state by subtraction. Uploads report progress by wrapping the
 * multipart output stream, while downloads copy the body into a local file and report after each
 * chunk.
 */
package jp.nortetro.acp_net;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Each public async call builds its own HttpClient and its own thread; no method here stops a
 * request once started, and nothing is pooled between requests.
 */
@Deprecated
public class ST_NetworkManager {
    
    /**
     * This is the connection and read timeout in milliseconds, used only by the form POST and
     * upload paths.
     * It is static, so setTimeout changes it for every instance and every later request.
     */
    private static int TIMEOUT = 10000; // 10sec
    private static int SUB_TIMEOUT = 20000; //20sec
    
    /**
     * サブスレッドのメッセージハンドルを伝達しメインスレッドに通知する
     */
    static class MsgData {
        /**
         * Request id, which the handler also needs to turn msg.what back into a state.
         */
        int id;
        /**
         * The handler is static and shared by every instance, so the manager travels with the
         * message to say whose listener to call.
         */
        ST_NetworkManager manager;
        /**
         * Response body for form and upload requests, the local path for downloads, or null after
         * most exceptions.
         */
        String result;
        private MsgData(int id, ST_NetworkManager manager, String result) {
            this.id = id;
            this.manager = manager;
            this.result = result;
        }
    }
    
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that first
     * initializes this class; that must be a looper thread, normally the main one, or construction
     * throws. One handler serves every instance.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            MsgData data = (MsgData)msg.obj;
            final int id = data.id;
            final ST_NetworkManager manager = data.manager;
            // Workers post what = id + state, so subtracting id gives the state back: for id 100,
            // a 404 arrives as what 101 and yields 1, a timeout arrives as 99 and yields -1.
            final int state = msg.what - id; // 0:正常,1:NotFound,-1:Timeout,-2:Error
            // The listener is read from the manager when the message is handled, not when it was
            // sent, so a listener swapped in meanwhile receives it.
            manager.listener.onGetResponse(id, state, data.result);
            
            // Only a timeout starts this extra thread, which calls onGetResponseInBackgroundThread
            // with a null result in addition to the worker's own call, so a timeout reaches the
            // background callback twice.
            if (state == -1) {
                new Thread(new Runnable() {
                    public void run() {
                        manager.listener.onGetResponseInBackgroundThread(id, state, null);
                    }
                }).start();
            }
        };
    };
    
    
    // 以下ネットワーク非同期通信
    ST_OnNetworkResponseListener listener;
    /**
     * These parameters are shared by every async call that does not pass its own list. Each call
     * hands its worker thread a copy, so the list may be changed again while a request is in
     * flight.
     */
    private ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
    /**
     * Used only by asyncRequestData, which snapshots it the same way postParams is snapshotted.
     */
    private ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
    

    /**
     * The listener may be null; workers check it before each callback and then send no handler
     * message either.
     */
    public ST_NetworkManager(ST_OnNetworkResponseListener listener) {
        this.listener = listener;
    }
    
    /**
     * Workers read this field each time they report, so a change here affects requests already
     * running, except upload progress, which keeps the listener given when its entity was built.
     */
    public void setOnNetworkResponseListener(ST_OnNetworkResponseListener listener) {
        this.listener = listener;
    }
    
    /**
     * タイムアウト時間設定
     * @param milliseconds
     */
    public static void setTimeout(int milliseconds) {
        TIMEOUT = milliseconds;
    }
    
    /**
     * サブタイムアウト時間設定
     * @deprecated
     * @param milliseconds
     */
    @Deprecated
    public static void setSubTimeout(int milliseconds) {
        SUB_TIMEOUT = milliseconds;
    }
    
    /**
     * PostParamsを初期化。その他のデータは全て捨てる
     */
    public void initPostParams() {
        // Affects only later calls; requests already started work from their own copy.
        postParams.clear();
    }
    
    public void addPostData(String key, String value) {
        // Duplicate keys are kept, and each is sent as its own field in insertion order.
        postParams.add(new BasicNameValuePair(key, value));
    }

    public void addPostData(String key, int value) {
        // Stores the decimal text of the int, so -5 becomes the field value "-5".
        postParams.add(new BasicNameValuePair(key, Integer.toString(value)));
    }
    
    /**
     * RequestParamsを初期化。その他のデータは全て捨てる
     */
    public void initRequestParams() {
        requestParams.clear();
    }
    
    public void addRequestData(String key, String value) {
        requestParams.add(new BasicNameValuePair(key, value));
    }

    public void addRequestData(String key, int value) {
        requestParams.add(new BasicNameValuePair(key, Integer.toString(value)));
    }

    public void asyncPostData(int id, String url, boolean isSSL) {
        // Passes a snapshot of postParams, so addPostData calls made after this do not change the
        // request.
        execute(id, url, new ArrayList<NameValuePair>(postParams), true, isSSL);
    }
    
    public void asyncPostData(int id, String url, ArrayList<NameValuePair> values, boolean isSSL) {
        // Unlike the other overload, the caller's list is used as given and not copied, so it must
        // not change until the request has finished.
        execute(id, url, values, true, isSSL);
    }
    
    public void asyncRequestData(int id, String url, boolean isSSL) {
        // Snapshots requestParams and sends it through the same form execute path as
        // asyncPostData.
        execute(id, url, new ArrayList<NameValuePair>(requestParams), false, isSSL);
    }
    
    /**
     * Starts a worker that sends paramsData as a UTF-8 url-encoded form body in a POST to url,
     * reads the whole response as a string and reports it under id. A null url returns at once
     * with no thread and no callback.
     */
    private void execute(final int id, final String url, final ArrayList<NameValuePair> paramsData, final boolean isPost,
            final boolean isSSL) {
        if (url == null) return;
        
        // Drops any still-queued message whose what is id-1, which is what a timeout for this id
        // posts, so a stale timeout from an earlier request with the same id is not delivered
        // after the new one starts.
        handler.removeMessages(id-1);
        
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Apacheのサポートする HTTP POST データ形式
                    HttpPost httpPost = new HttpPost(url);
                    
                    // The HTTPS client comes from ST_SSLNetworkSupport; either way a fresh client
                    // is built for each request.
                    final DefaultHttpClient httpClient;
                    if (isSSL) {
                        httpClient = ST_SSLNetworkSupport.createHttpsClient();
                    } else {
                        httpClient = new DefaultHttpClient();
                    }
                    // TIMEOUT bounds both the connection and each read, so a server that stalls
                    // after connecting ends in a timeout.
                    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
                    HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
                    // HTTP POST データを設定
                    httpPost.setEntity(new UrlEncodedFormEntity(paramsData, HTTP.UTF_8));
    
                    // レスポンスを文字列で受け取り、状態を通知する
                    httpClient.execute(httpPost, new ResponseHandler<String>() {
                        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                            // http state. ex, 200 = OK
                            final int state;
                            // Only 200 and 404 get their own codes; 201, 302 or 500 all become -2,
                            // and the body is still read and passed on.
                            switch (response.getStatusLine().getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    state = 0;
                                    break;
                                case HttpStatus.SC_NOT_FOUND:
                                    state = 1;
                                    break;
                                default:
                                    state = -2;
                            }

                            // UTF-8 is used only when the response's Content-Type names no
                            // charset; a declared charset takes precedence.
                            String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                            
                            // レスポンス状態通知
                            if (listener != null) {
                                // The handler message is queued before the background callback
                                // runs, but the two run on different threads, so either callback
                                // may finish first.
                                handler.sendMessage(handler.obtainMessage(id + state, new MsgData(id, ST_NetworkManager.this, result)));
                                listener.onGetResponseInBackgroundThread(id, state, result);
                            }
                            // The caller of execute ignores this return value; the callbacks above
                            // are the only delivery.
                            return result;
                        }
                    });
                } catch (SocketTimeoutException e) {
                    // SocketTimeoutException is caught before IOException, its superclass, so a
                    // connect or read timeout reports -1 with what id-1 instead of the generic -2.
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 1, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -1, null);
                    }
                } catch (UnsupportedEncodingException e) {
                    // UnsupportedEncodingException, ClientProtocolException and the remaining
                    // IOException cases all report -2 with a null result; these subclass catches
                    // must stay above the IOException catch or the code will not compile.
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                } catch (IllegalStateException e) {
                    // IllegalStateException, a runtime exception, is also reported as -2; any
                    // other runtime exception ends the thread with no callback.
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Snapshots postParams for the text parts and uploads the stream as the file part; the worker
     * closes the stream afterwards.
     */
    public void asyncPostFile(int id, String url, InputStream is, String filePath, boolean isPost, boolean isSSL) {
        execute(id, url, is, filePath, new ArrayList<NameValuePair>(postParams), isPost, isSSL);
    }
    
    /**
     * Builds a multipart body with the stream as a part named "file" followed by one UTF-8 text
     * part per parameter, POSTs it, reports like the form path and then closes the caller's
     * stream.
     */
    private void execute(final int id, final String url, final InputStream inputStream, final String filePath,
            final ArrayList<NameValuePair> paramsData, final boolean isPost, final boolean isSSL) {
        if (url == null) return;
        
        handler.removeMessages(id-1);
        
        new Thread(new Runnable() {
            public void run() {
                String result = null;
                try {
                    HttpPost httpPost = new HttpPost(url);
                    
                    final DefaultHttpClient httpClient;
                    if (isSSL) {
                        httpClient = ST_SSLNetworkSupport.createHttpsClient();
                    } else {
                        httpClient = new DefaultHttpClient();
                    }
                    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
                    HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
                    
                    // The content type comes from the extension of filePath, and filePath also
                    // becomes the part's file name.
                    InputStreamBody streamBody = createInputStreamBody(inputStream, filePath);
                    // Progress for this entity goes to the listener held now; because a stream
                    // part is not a FileBody, the progress reports carry a null path and a total
                    // of 0.
                    NetworkMultipartEntity entity = new NetworkMultipartEntity(id, HttpMultipartMode.BROWSER_COMPATIBLE, listener);
                    
                    entity.addPart("file", streamBody);
                    for (NameValuePair param : paramsData) {
                        // Every entry must be a BasicNameValuePair; a ClassCastException here is
                        // not among the caught exceptions and ends the thread without a callback.
                        BasicNameValuePair pair = (BasicNameValuePair)param;
                        entity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName(HTTP.UTF_8)));
                    }
                    httpPost.setEntity(entity);

                    // Kept outside the handler so the IllegalStateException branch below can pass
                    // on any response already read.
                    result = httpClient.execute(httpPost, new ResponseHandler<String>() {
                        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                            final int state;
                            switch (response.getStatusLine().getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    state = 0;
                                    break;
                                case HttpStatus.SC_NOT_FOUND:
                                    state = 1;
                                    break;
                                default:
                                    state = -2;
                            }

                            String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                            
                            if (listener != null) {
                                handler.sendMessage(handler.obtainMessage(id + state, new MsgData(id, ST_NetworkManager.this, result)));
                                listener.onGetResponseInBackgroundThread(id, state, result);
                            }
                            return result;
                        }
                    });
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 1, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -1, null);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                }
                // Runs after a response or any of the caught exceptions, so the caller's stream is
                // closed here and must not be read afterwards.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    // Reports -2 to both callbacks; the handler side gets any response already
                    // read, the background side gets null.
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, result)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Picks a MIME type from the extension at the end of filePath, ignoring case, and the first
     * pattern that matches wins. For example "clip.MP4" passes the mp4 test and gives video/mp4,
     * while "a.tar.gz" matches none because only tar and tgz are listed. filePath must not be
     * null.
     */
    private static InputStreamBody createInputStreamBody(InputStream inputStream, String filePath) {
        Pattern pattern;
        Matcher matcher;
        
        // (?i) makes the match case-insensitive and (?u) Unicode-aware; .* with $ lets find
        // succeed only when the text ends in the extension.
        pattern = Pattern.compile("(?i)(?u).*\\.png$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new InputStreamBody(inputStream, "image/png", filePath);
        
        pattern = Pattern.compile("(?i)(?u).*\\.(jpg|jpeg)$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new InputStreamBody(inputStream, "image/jpeg", filePath);
        
        pattern = Pattern.compile("(?i)(?u).*\\.webp$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new InputStreamBody(inputStream, "image/webp", filePath);
        
        pattern = Pattern.compile("(?i)(?u).*\\.(mp2|mp3|mpga)$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new InputStreamBody(inputStream, "audio/mpeg", filePath);
        
        pattern = Pattern.compile("(?i)(?u).*\\.mp4$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new InputStreamBody(inputStream, "video/mp4", filePath);
        
        pattern = Pattern.compile("(?i)(?u).*\\.3gp$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new InputStreamBody(inputStream, "video/3gpp", filePath);
        
        pattern = Pattern.compile("(?i)(?u).*\\.avi$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new InputStreamBody(inputStream, "video/x-msvideo", filePath);
        
        pattern = Pattern.compile("(?i)(?u).*\\.zip$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new InputStreamBody(inputStream, "application/zip", filePath);
        
        pattern = Pattern.compile("(?i)(?u).*\\.(tar|tgz)$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new InputStreamBody(inputStream, "application/x-tar", filePath);

        pattern = Pattern.compile("(?i)(?u).*\\.apk$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new InputStreamBody(inputStream, "application/vnd.android.package-archive", filePath);
        
        // No match falls back to the library's default binary type, application/octet-stream,
        // still named by filePath.
        return new InputStreamBody(inputStream, filePath);
    }
    
    
    /**
     * Uploads paramsData as given, not copied, alongside the file.
     */
    public void asyncPostFile(final int id, String url, File file, String filePath, ArrayList<NameValuePair> paramsData, boolean isPost, boolean isSSL) {
        execute(id, url, file, filePath, paramsData, isPost, isSSL);
    }
    
    /**
     * Snapshots postParams for the text parts of the upload.
     */
    public void asyncPostFile(final int id, String url, File file, String filePath, boolean isPost, boolean isSSL) {
        execute(id, url, file, filePath, new ArrayList<NameValuePair>(postParams), isPost, isSSL);
    }
    
    /**
     * Same multipart upload as the stream version, but the file part is a FileBody, which lets the
     * entity report the file's path and length in upload progress. No stream is closed here
     * because FileBody opens the file itself when the body is written.
     */
    private void execute(final int id, final String url, final File file, final String filePath,
            final ArrayList<NameValuePair> paramsData, final boolean isPost, final boolean isSSL) {
        if (url == null) return;
        
        handler.removeMessages(id-1);
        
        new Thread(new Runnable() {
            public void run() {
                String result = null;
                try {
                    HttpPost httpPost = new HttpPost(url);
                    
                    final DefaultHttpClient httpClient;
                    if (isSSL) {
                        httpClient = ST_SSLNetworkSupport.createHttpsClient();
                    } else {
                        httpClient = new DefaultHttpClient();
                    }
                    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
                    HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
                    
                    // filePath only chooses the content type here, and the file name for JPEG; the
                    // bytes come from file.
                    FileBody fBody = createFileBody(file, filePath);
                    // Created before addPart so that adding the FileBody records its path and
                    // length for progress reports.
                    NetworkMultipartEntity entity = new NetworkMultipartEntity(id, HttpMultipartMode.BROWSER_COMPATIBLE, listener);
                    
                    entity.addPart("file", fBody);
                    for (NameValuePair param : paramsData) {
                        BasicNameValuePair pair = (BasicNameValuePair)param;
                        entity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName(HTTP.UTF_8)));
                    }
                    httpPost.setEntity(entity);

                    result = httpClient.execute(httpPost, new ResponseHandler<String>() {
                        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                            final int state;
                            switch (response.getStatusLine().getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    state = 0;
                                    break;
                                case HttpStatus.SC_NOT_FOUND:
                                    state = 1;
                                    break;
                                default:
                                    state = -2;
                            }

                            String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                            
                            if (listener != null) {
                                handler.sendMessage(handler.obtainMessage(id + state, new MsgData(id, ST_NetworkManager.this, result)));
                                listener.onGetResponseInBackgroundThread(id, state, result);
                            }
                            return result;
                        }
                    });
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 1, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -1, null);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Same extension rules as createInputStreamBody, but only the JPEG branch sets the part's file
     * name to filePath and a utf-8 charset; other branches let FileBody use the file's own name. A
     * File named "x.bin" with filePath "photo.jpeg" is sent as image/jpeg named "photo.jpeg", but
     * with filePath "photo.png" as image/png named "x.bin".
     */
    private static FileBody createFileBody(File file, String filePath) {
        Pattern pattern;
        Matcher matcher;
        
        pattern = Pattern.compile("(?i)(?u).*\\.png$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new FileBody(file, "image/png");

        pattern = Pattern.compile("(?i)(?u).*\\.(jpg|jpeg)$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new FileBody(file, filePath, "image/jpeg", "utf-8");
        
        pattern = Pattern.compile("(?i)(?u).*\\.webp$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new FileBody(file, "image/webp");
        
        pattern = Pattern.compile("(?i)(?u).*\\.(mp2|mp3|mpga)$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new FileBody(file, "audio/mpeg");
        
        pattern = Pattern.compile("(?i)(?u).*\\.mp4$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new FileBody(file, "video/mp4");
        
        pattern = Pattern.compile("(?i)(?u).*\\.3gp$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new FileBody(file, "video/3gpp");
        
        pattern = Pattern.compile("(?i)(?u).*\\.avi$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new FileBody(file, "video/x-msvideo");
        
        pattern = Pattern.compile("(?i)(?u).*\\.zip$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new FileBody(file, "application/zip");
        
        pattern = Pattern.compile("(?i)(?u).*\\.(tar|tgz)$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new FileBody(file, "application/x-tar");

        pattern = Pattern.compile("(?i)(?u).*\\.apk$");
        matcher = pattern.matcher(filePath);
        if (matcher.find()) return new FileBody(file, "application/vnd.android.package-archive");

        // No match uses FileBody's default application/octet-stream type.
        return new FileBody(file);
    }

    /**
     * @caution 設定したタイムアウトが有効でない最悪な状態かもしれないので注意が必要
     */
    public void asyncPostAndLoadFile(final int id, String url, String filePath, ArrayList<NameValuePair> paramsData, final int timeout, boolean isSSL) {
        // Forwards to the POST download execute; paramsData is used as given, not copied.
        execute(id, url, filePath, paramsData, timeout, isSSL);
    }
    
    /**
     * @caution 設定したタイムアウトが有効でない最悪な状態かもしれないので注意が必要
     */
    private void execute(final int id, final String url, final String filePath, final ArrayList<NameValuePair> paramsData, final int timeout, final boolean isSSL) {
        // Posts paramsData as a form and, on a 200, streams the response body into filePath while
        // reporting progress; the timeout argument replaces the shared TIMEOUT for this request
        // only. A null url returns with no callback.
        if (url == null) return;
        
        handler.removeMessages(id-1);
        
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpPost httpPost = new HttpPost(url);
                    
                    final DefaultHttpClient httpClient;
                    if (isSSL) {
                        httpClient = ST_SSLNetworkSupport.createHttpsClient();
                    } else {
                        httpClient = new DefaultHttpClient();
                    }
                    // Both the connect and each read are bounded by the caller's timeout, in
                    // milliseconds.
                    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
                    HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
                    
                    httpPost.setEntity(new UrlEncodedFormEntity(paramsData, HTTP.UTF_8));
                    
                    // Without a response handler the entity stays open, so the body can be
                    // streamed to disk below.
                    HttpResponse response = httpClient.execute(httpPost);

                    int state;
                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            state = 0;
                            break;
                        case HttpStatus.SC_NOT_FOUND:
                            state = 1;
                            break;
                        default:
                            state = -2;
                    }

                    // A non-200 status reports that state with filePath as the result and writes
                    // nothing; the body is left unread.
                    if (state != 0) {
                        if (listener != null) {
                            handler.sendMessage(handler.obtainMessage(id + state, new MsgData(id, ST_NetworkManager.this, filePath)));
                            listener.onGetResponseInBackgroundThread(id, state, filePath);
                        }
                        return;
                    }

                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    // Chunks are 8096 bytes and each is followed by a 20 ms sleep, so the copy is
                    // capped near 8096 / 0.02 = 404,800 bytes per second however fast the link is.
                    byte[] buff = new byte[8096];
                    int num;
                    long total = 0;
                    try {
                        inputStream = response.getEntity().getContent();
                        HttpEntity httpEntity = response.getEntity();
                        // The content length is -1 when the server sends none, and that -1 is
                        // passed to onGetDownloadFileDetail and to every progress update as the
                        // total.
                        long size = httpEntity.getContentLength();
                        if (listener != null) {
                            listener.onGetDownloadFileDetail(id, filePath, size, httpEntity.getContentType());
                        }

                        // Creates or truncates the target file, so earlier content at filePath is
                        // lost even if the download then fails.
                        outputStream = new FileOutputStream(filePath);
                        // read returns -1 at the end of the body, which ends the loop. total
                        // counts bytes written so far; with full reads a 20,000-byte body reports
                        // 8096, 16192 and 20000, but shorter reads make the steps vary.
                        while ((num = inputStream.read(buff, 0, 8096)) > 0) {
                            outputStream.write(buff, 0, num);
                            Thread.sleep(20);
                            total += num;
                            // 現在のダウンロード状態を通知
                            if (listener != null) {
                                listener.onUpdateDownloadState(id, filePath, total, size);
                            }
                        }
                        outputStream.close();
                        inputStream.close();
                    } catch (Exception e) {
                        // Any failure while copying, including an InterruptedException from the
                        // sleep, closes both streams, deletes the partial file and reports -2 with
                        // filePath. If a close here throws, the outer IOException handler reports
                        // -2 with a null result instead and the file stays.
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        state = -2;
                    }
                    // Reached on success with state 0 or after a copy failure with -2; either way
                    // the result passed on is filePath, not the body.
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id + state, new MsgData(id, ST_NetworkManager.this, filePath)));
                        listener.onGetResponseInBackgroundThread(id, state, filePath);
                    }
                } catch (SocketTimeoutException e) {
                    // Exceptions before the copy, such as a connect timeout, report a null result
                    // here, whereas the GET download passes filePath.
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 1, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -1, null);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, null)));
                        listener.onGetResponseInBackgroundThread(id, -2, null);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Forwards to the GET download execute; no form fields are sent.
     */
    public void asyncGetAndLoadFile(int id, String url, String filePath, int timeout, boolean isSSL) {
        execute(id, url, filePath, timeout, isSSL);
    }
    
    /**
     * Same download flow as the POST version, but with a GET and no request body; every reported
     * outcome, including the exception cases below, carries filePath as the result.
     */
    private void execute(final int id, final String url, final String filePath, final int timeout, final boolean isSSL) {
        if (url == null) return;
        
        handler.removeMessages(id-1);
        
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpGet httpGet = new HttpGet(url);
                    
                    final DefaultHttpClient httpClient;
                    if (isSSL) {
                        httpClient = ST_SSLNetworkSupport.createHttpsClient();
                    } else {
                        httpClient = new DefaultHttpClient();
                    }
                    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
                    HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
                    
                    HttpResponse response = httpClient.execute(httpGet);

                    int state;
                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            state = 0;
                            break;
                        case HttpStatus.SC_NOT_FOUND:
                            state = 1;
                            break;
                        default:
                            state = -2;
                    }

                    if (state != 0) {
                        if (listener != null) {
                            handler.sendMessage(handler.obtainMessage(id + state, new MsgData(id, ST_NetworkManager.this, filePath)));
                            listener.onGetResponseInBackgroundThread(id, state, filePath);
                        }
                        return;
                    }

                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    byte[] buff = new byte[8096];
                    int num;
                    long total = 0;
                    try {
                        inputStream = response.getEntity().getContent();
                        HttpEntity httpEntity = response.getEntity();
                        long size = httpEntity.getContentLength(); // Content-Lengthが取得できない場合に対策したい
                        if (listener != null) {
                            listener.onGetDownloadFileDetail(id, filePath, size, httpEntity.getContentType());
                        }

                        outputStream = new FileOutputStream(filePath);
                        while ((num = inputStream.read(buff, 0, 8096)) > 0) {
                            outputStream.write(buff, 0, num);
                            Thread.sleep(20);
                            total += num;
                            // 現在のダウンロード状態を通知
                            if (listener != null) {
                                listener.onUpdateDownloadState(id, filePath, total, size);
                            }
                        }
                        outputStream.close();
                        inputStream.close();
                    } catch (Exception e) {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        state = -2;
                    }
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id + state, new MsgData(id, ST_NetworkManager.this, filePath)));
                        listener.onGetResponseInBackgroundThread(id, state, filePath);
                    }
                } catch (SocketTimeoutException e) {
                    // Passing filePath here lets a listener tell which target failed even when an
                    // exception ended the request.
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 1, new MsgData(id, ST_NetworkManager.this, filePath)));
                        listener.onGetResponseInBackgroundThread(id, -1, filePath);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, filePath)));
                        listener.onGetResponseInBackgroundThread(id, -2, filePath);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, filePath)));
                        listener.onGetResponseInBackgroundThread(id, -2, filePath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(id - 2, new MsgData(id, ST_NetworkManager.this, filePath)));
                        listener.onGetResponseInBackgroundThread(id, -2, filePath);
                    }
                }
            }
        }).start();
    }

    
    /**
     * Base for streams that count bytes passing through to out and report progress, with
     * currentSize starting at 0 for each new stream. The subclasses override only the array
     * writes, so a single-byte write(int) passes through FilterOutputStream uncounted.
     */
    private static class NetworkOutputStream extends FilterOutputStream {
        protected int id;
        protected String filePath;
        protected long currentSize;
        protected long totalSize;
        protected ST_OnNetworkResponseListener listener;

        public NetworkOutputStream(int id, OutputStream out, String filePath, long totalSize, ST_OnNetworkResponseListener listener) {
            super(out);
            this.id = id;
            this.filePath = filePath;
            this.currentSize = 0;
            this.totalSize = totalSize;
            this.listener = listener;
        }
    }
    
    /**
     * Multipart body that reports upload progress while it is written. It remembers the path and
     * length of the last FileBody added; with no FileBody the path stays null and the total 0.
     */
    private static class NetworkMultipartEntity extends MultipartEntity {
        protected int id;
        protected String filePath;
        protected long totalSize;
        protected ST_OnNetworkResponseListener listener;
        
        public NetworkMultipartEntity(int id, HttpMultipartMode mode, ST_OnNetworkResponseListener listener) {
            super(mode);
            this.id = id;
            this.listener = listener;
        }
        
        /**
         * Only a FileBody sets the path and total; a second FileBody would replace the first one's
         * values while both parts are still sent.
         */
        public void addPart(String name, ContentBody contentBody) {
            if (contentBody instanceof FileBody) {
                this.filePath = ((FileBody)contentBody).getFile().getPath();
                this.totalSize = contentBody.getContentLength();
            }
            super.addPart(name, contentBody);
        }
        
        /**
         * Each write of the body gets a fresh counting stream starting at 0. Boundaries, part
         * headers and text parts are counted too, so for a 1,000-byte file the final currentSize
         * ends above the 1,000 total.
         */
        public void writeTo(final OutputStream outstream) throws IOException {
            super.writeTo(new NetworkUploadOutputStream(id, outstream, filePath, totalSize, listener));
        }
    }

    private static class NetworkUploadOutputStream extends NetworkOutputStream {
        public NetworkUploadOutputStream(int id, OutputStream out, String filePath, long totalSize, ST_OnNetworkResponseListener listener) {
            super(id, out, filePath, totalSize, listener);
        }
    
        /**
         * Hands the whole array to out in one call instead of FilterOutputStream's byte-by-byte
         * path, then adds its length to the count.
         */
        public void write(byte[] buffer) throws IOException {
            out.write(buffer);
            currentSize += buffer.length;
            // The listener is taken from the manager at entity creation and may be null.
            if (listener != null) listener.onUpdateUploadState(id, filePath, currentSize, totalSize);
        }
    
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            // Adds only length, since only that slice of the buffer was written.
            currentSize += length;
            if (listener != null) listener.onUpdateUploadState(id, filePath, currentSize, totalSize);
        }
    }

    /**
     * Download counterpart that reports through onUpdateDownloadState; it calls the listener
     * without a null check, so it needs a non-null listener.
     */
    private static class NetworkDownloadOutputStream extends NetworkOutputStream {
        public NetworkDownloadOutputStream(int id, OutputStream out, String filePath, long totalSize, ST_OnNetworkResponseListener listener) {
            super(id, out, filePath, totalSize, listener);
        }
    
        public void write(byte[] buffer) throws IOException {
            out.write(buffer);
            currentSize += buffer.length;
            listener.onUpdateDownloadState(id, filePath, currentSize, totalSize);
        }
    
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            currentSize += length;
            listener.onUpdateDownloadState(id, filePath, currentSize, totalSize);
        }
    }
}
