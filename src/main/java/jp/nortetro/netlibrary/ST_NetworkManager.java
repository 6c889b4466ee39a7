/*
 * Sends HTTP or HTTPS POST and GET requests with Apache HttpClient on worker threads: form posts,
 * a multipart file upload, and downloads that save the response body to a file or keep it in
 * memory. Each request builds a fresh client with a timeout; HTTPS clients come from
 * ST_SSLNetworkSupport. Results reach callers in one of three ways. An
 * ST_OnNetworkResponseListener is called on the worker thread and also through a static Handler,
 * where the message code is id plus result code. An ST_NetworkRunnable is filled in and run
 * directly or posted to that Handler. The blocking call fills an ST_NetworkSyncResult. Codes are 0
 * for HTTP 200, 1 for 404, -1 for a socket timeout, -2 for other statuses and request failures,
 * and -3 for a failure while copying a download.
 */
package jp.nortetro.netlibrary;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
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

import jp.nortetro.acp_net.ST_SSLNetworkSupport;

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
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Each instance holds one listener, while the Handler, timeout and verifier flag are static, so
 * instances differ only in whose listener a queued message finally reaches.
 */
public class ST_NetworkManager {
	/**
	 * Read by the worker thread when it reports and again by the Handler when the message is
	 * processed, so replacing it mid-request changes who receives the later callbacks; every
	 * listener-based request except the GET download refuses to start while it is null.
	 */
	private ST_OnNetworkResponseListener listener;
	/**
	 * Milliseconds, applied separately as the connect timeout and the socket read timeout, so the
	 * default 10000 allows up to 10 s to connect and then up to 10 s of silence between reads; the
	 * download paths take their own timeout argument instead.
	 */
	private static int TIMEOUT = 10000;
	/**
	 * Forwarded to ST_SSLNetworkSupport.createHttpsClient each time an HTTPS client is built; it
	 * has no effect on requests made with sslFlag false.
	 */
	private static boolean isHostNameVerifierThrough = false;
	
	/**
	 * A null listener is accepted here; the listener-based methods then log and return, while the
	 * ST_NetworkRunnable methods never read the listener.
	 */
	public ST_NetworkManager(ST_OnNetworkResponseListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Listenerを新しくセットします。
	 * 
	 * @param listener 通知先の処理
	 */
	public void setOnNetworkResponseListener(ST_OnNetworkResponseListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 通信タイムアウト値をセットします。
	 * 
	 * @param timeout タイムアウト値(単位：1/1000秒)
	 */
	public static void setTimeout(int timeout) {
		// Stored without a range check; HttpConnectionParams treats 0 as no limit, and each
		// request reads the value on its worker thread when it configures its client.
		TIMEOUT = timeout;
	}
	
	/**
	 * HostNameVerifierを無効化します。
	 * 
	 * @param throughFlag true：無効、false：有効
	 */
	public static void setHostNameVerifierThrough(boolean throughFlag) {
		// Affects only HTTPS clients created after the call, because the flag is read once per
		// client construction.
		isHostNameVerifierThrough = throughFlag;
	}
	
	/**
	 * 指定のURLに対して非同期でデータをPOSTします。
	 * 結果はListenerにより通知されます。
	 * 
	 * @param id 識別番号(idは同一処理の中でユニークである必要があります。)
	 * @param url 送信先のURL
	 * @param params ポストデータ
	 * @param sslFlag true：HTTPS接続、false：HTTP接続
	 */
	public void asyncPostData(int id, String url, ArrayList<NameValuePair> params, boolean sslFlag) {
		// The postFlag argument is not read inside execute, so this always sends a POST.
		execute(id, url, params, true, sslFlag);
	}
	
	/**
	 * Returns at once after starting one worker thread. removeMessages(id - 1) drops a queued
	 * timeout message for this id, because messages carry what = id + code. The outcome is then
	 * queued to the Handler, later delivered as onGetResponse, and also passed to
	 * onGetResponseInBackgroundThread on the worker thread. Example: id 100 with HTTP 404 sends
	 * what 101, and the Handler recovers 101 - 100 = 1.
	 */
	private void execute(final int id, final String url, final ArrayList<NameValuePair> params,
			boolean postFlag, final boolean sslFlag) {
		
		// A null URL or missing listener ends the call with only a log line, so the caller
		// receives no callback at all for this request.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}

		if (listener == null) {
			Log.w(ST_NetworkManager.class.getName(), "Listener is NULL");
			return;
		}
		
		// 前回リクエストのタイムアウトメッセージを削除する
		handler.removeMessages(id - 1);
		
		// Every call creates its own thread and its own DefaultHttpClient; nothing is pooled or
		// reused between requests, and nothing limits how many run at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final HttpPost httpPost = new HttpPost(url);
					final DefaultHttpClient httpClient;
					
					// sslFlag alone picks the client type; the URL's scheme is not compared with
					// it.
					if (sslFlag) {
						// HTTPS接続を行う
						httpClient = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					} else {
						// 通常のHTTP接続を行う
						httpClient = new DefaultHttpClient();
					}
					
					// TIMEOUT is read here on the worker thread, so a setTimeout call made before
					// this point still applies to this request.
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
					
					// Params become a form-urlencoded body with UTF-8 percent-encoding, so a value
					// "a b" is sent as "a+b".
					httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					
					// Listenerでエラーを返すためのResponseHandlerを用意
					ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
							int resultCode;
							// Only 200 counts as success (0) and only 404 as 1; any other status,
							// for example 201 or 500, becomes -2.
							switch (response.getStatusLine().getStatusCode()) {
							case HttpStatus.SC_OK:
								resultCode = 0;
								break;
								
							case HttpStatus.SC_NOT_FOUND:
								resultCode = 1;
								break;
								
							default:
								resultCode = -2;
								break;
							}
							
							// The body is read as text for every status, so a 404 or error page
							// still reaches the listener; UTF-8 is the fallback when the response
							// names no charset.
							String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
							if (listener != null) {
								// The message is queued before the background callback runs, so
								// onGetResponse can run on the Handler's thread while
								// onGetResponseInBackgroundThread is still executing here.
								handler.sendMessage(handler.obtainMessage(resultCode + id, new MsgData(id, ST_NetworkManager.this, result)));
								listener.onGetResponseInBackgroundThread(id, resultCode, result);
							}
							return result;
						}
					};
					
					// The returned string is ignored; results travel only through the callbacks
					// made inside the handler.
					httpClient.execute(httpPost, responseHandler);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					if (listener != null) {
						// A timeout uses what = id - 1, the value that the next request with the
						// same id removes at its start if the message is still queued.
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
	 * 指定のURLに対して同期でデータをPOSTします。
	 * 
	 * @param result ポストの返事
	 * @param url 送信先のURL
	 * @param params ポストデータ
	 * @param sslFlag true：HTTPS接続、false：HTTP接続
	 * @return ST_NetworkSyncResult
	 */
	public ST_NetworkSyncResult syncPostData(ST_NetworkSyncResult result, final String url,
			ArrayList<NameValuePair> params, boolean sslFlag) {
		
		// Blocks the calling thread for the whole exchange, bounded by TIMEOUT for connecting and
		// for each read, and never uses the Handler or the listener callbacks.
		return syncExecute(result, url, params, true, sslFlag);
	}
	
	/**
	 * Writes the code and body into the given ST_NetworkSyncResult, or into a new one when it is
	 * null, and returns that same object; on a timeout, for example, the object has responseCode
	 * -1 and result null.
	 */
	private ST_NetworkSyncResult syncExecute(ST_NetworkSyncResult result, final String url,
			final ArrayList<NameValuePair> params, boolean postFlag, final boolean sslFlag) {
		
		// A null URL or unset listener returns null rather than a result object, so callers must
		// handle a null return; the listener is not otherwise used on this path.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return null;
		}

		if (listener == null) {
			Log.w(ST_NetworkManager.class.getName(), "Listener is NULL");
			return null;
		}

		final ST_NetworkSyncResult mainResult;
		// Reusing a caller-supplied object overwrites its previous responseCode and result, since
		// each path below assigns both fields.
		if (result == null) {
			mainResult = new ST_NetworkSyncResult();
		} else {
			mainResult = result;
		}

		try {
			final HttpPost httpPost = new HttpPost(url);
			final DefaultHttpClient httpClient;
			if (sslFlag) {
				// HTTPS接続を行う
				httpClient = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
			} else {
				// 通常のHTTP接続を行う
				httpClient = new DefaultHttpClient();
			}
			
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
			
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			
			// 結果をmainResultに格納するためのResponseHandlerを用意
			ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					int resultCode;
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						resultCode = 0;
						break;
						
					case HttpStatus.SC_NOT_FOUND:
						resultCode = 1;
						break;
						
					default:
						resultCode = -2;
						break;
					}
					
					// The code is stored before the body is read; if reading then fails, the
					// IOException catch below overwrites it with -2 and clears result.
					mainResult.responseCode = resultCode;
					
					String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					mainResult.result = result;
					return result;
				}
			};
			
			httpClient.execute(httpPost, responseHandler);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			mainResult.responseCode = -1;
			mainResult.result = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mainResult.responseCode = -2;
			mainResult.result = null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mainResult.responseCode = -2;
			mainResult.result = null;
		} catch (IOException e) {
			e.printStackTrace();
			mainResult.responseCode = -2;
			mainResult.result = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mainResult.responseCode = -2;
			mainResult.result = null;
		}
		
		return mainResult;
	}
	
	/**
	 * 指定のURLに対して非同期でファイルデータをPOSTします。
	 * 結果はListenerにより通知されます。
	 * 
	 * @param id 識別番号(idは同一処理の中でユニークである必要があります。)
	 * @param url　送信先のURL
	 * @param file アップロードするファイルオブジェクト
	 * @param filePath アップロードするファイル(のパス)
	 * @param params ポストデータ
	 * @param isEncode (未使用)
	 * @param sslFlag true：HTTPS接続、false：HTTP接続
	 */
	public void asyncPostFile(int id, String url, File file, String filePath, ArrayList<NameValuePair> params, boolean isEncode, boolean sslFlag) {
		// The file supplies the uploaded bytes, while filePath only selects the MIME type (and,
		// for JPEG, the filename sent); the two are not compared with each other.
		execute(id, url, file, filePath, params, isEncode, sslFlag);
	}
	
	/**
	 * Uses the same thread and reporting scheme as the form POST, but the body is a multipart
	 * entity whose writes also call onUpdateUploadState on the worker thread while HttpClient
	 * sends it.
	 */
	private void execute(final int id, final String url,
			final File file, final String filePath, final ArrayList<NameValuePair> params, final boolean isEncode, final boolean sslFlag) {
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}
		
		if (listener == null) {
			Log.w(ST_NetworkManager.class.getName(), "Listener is NULL");
			return;
		}
		
		// 前回リクエストのタイムアウトメッセージを削除する
		handler.removeMessages(id - 1);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final HttpPost httpPost = new HttpPost(url);
					final DefaultHttpClient httpClient;
					
					if (sslFlag) {
						// HTTPS接続を行う
						httpClient = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					} else {
						// 通常のHTTP接続を行う
						httpClient = new DefaultHttpClient();
					}
					
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
					
					// filePath is matched against patterns inside createFileBody, so it must not
					// be null.
					FileBody filePart = createFileBody(file, filePath);
					
					NetworkMultipartEntity multipartEntity =
							new NetworkMultipartEntity(id, HttpMultipartMode.BROWSER_COMPATIBLE, listener);
					
					// The file part is added first under the field name "file", so it precedes
					// every text field in the body.
					multipartEntity.addPart("file", filePart);
					for (NameValuePair item: params) {
						// The cast requires each element to be a BasicNameValuePair; any other
						// NameValuePair implementation fails here with ClassCastException.
						BasicNameValuePair pair = (BasicNameValuePair)item;
						// Each value becomes its own UTF-8 text part, and a repeated name adds
						// another part instead of replacing the earlier one.
						StringBody stringPart = new StringBody(pair.getValue(), Charset.forName(HTTP.UTF_8));
						multipartEntity.addPart(pair.getName(), stringPart);
					}
					
					// Upload progress comes from this entity's writeTo while HttpClient sends the
					// request, so every upload progress callback comes before the response handler
					// runs.
					httpPost.setEntity(multipartEntity);
					
					// Listenerでエラーを返すためのResponseHandlerを用意
					ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
							int resultCode;
							switch (response.getStatusLine().getStatusCode()) {
							case HttpStatus.SC_OK:
								resultCode = 0;
								break;
								
							case HttpStatus.SC_NOT_FOUND:
								resultCode = 1;
								break;
								
							default:
								resultCode = -2;
								break;
							}
							
							String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
							if (listener != null) {
								handler.sendMessage(handler.obtainMessage(resultCode + id, new MsgData(id, ST_NetworkManager.this, result)));
								listener.onGetResponseInBackgroundThread(id, resultCode, result);
							}
							return result;
						}
					};
					
					httpClient.execute(httpPost, responseHandler);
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
	 * Tests the extensions in a fixed order and returns at the first match. Every pattern is
	 * case-insensitive and anchored at the end, so "photo.JPG" gets image/jpeg, while "a.png.bak"
	 * falls through to FileBody(file), which uses application/octet-stream.
	 */
	private static FileBody createFileBody(File file, String filePath) {
		Matcher m;
		Pattern p;

		// (?u) extends the case folding of (?i) to Unicode, and because $ pins the match to the
		// end, find() with .* amounts to an ends-with test.
		p = Pattern.compile("(?i)(?u).*\\.png$");
		m = p.matcher(filePath);
		if (m.find()) {
			return new FileBody(file, "image/png");
		}

		p = Pattern.compile("(?i)(?u).*\\.(jpg|jpeg)$");
		m = p.matcher(filePath);
		if (m.find()) {
			// Unlike the other branches, this one passes filePath as the part's filename and names
			// utf-8 as its charset, so the server receives the path string as given rather than
			// the file's own name.
			return new FileBody(file, filePath, "image/jpeg", "utf-8");
		}

		p = Pattern.compile("(?i)(?u).*\\.webp$");
		m = p.matcher(filePath);
		if (m.find()) {
			return new FileBody(file, "image/webp");
		}

		p = Pattern.compile("(?i)(?u).*\\.(mp2|mp3|mpga)$");
		m = p.matcher(filePath);
		if (m.find()) {
			return new FileBody(file, "audio/mpeg");
		}

		p = Pattern.compile("(?i)(?u).*\\.mp4$");
		m = p.matcher(filePath);
		if (m.find()) {
			return new FileBody(file, "video/mp4");
		}
		
		p = Pattern.compile("(?i)(?u).*\\.3gp$");
		m = p.matcher(filePath);
		if (m.find()) {
			return new FileBody(file, "video/3gpp");
		}
		
		p = Pattern.compile("(?i)(?u).*\\.avi$");
		m = p.matcher(filePath);
		if (m.find()) {
			return new FileBody(file, "video/x-msvideo");
		}
		
		p = Pattern.compile("(?i)(?u).*\\.zip$");
		m = p.matcher(filePath);
		if (m.find()) {
			return new FileBody(file, "application/zip");
		}
		
		// A .tgz file is sent with the tar type as well, not with a gzip type.
		p = Pattern.compile("(?i)(?u).*\\.(tar|tgz)$");
		m = p.matcher(filePath);
		if (m.find()) {
			return new FileBody(file, "application/x-tar");
		}
		
		p = Pattern.compile("(?i)(?u).*\\.apk$");
		m = p.matcher(filePath);
		if (m.find()) {
			return new FileBody(file, "application/vnd.android.package-archive");
		}
		
		return new FileBody(file);
	}
	
	/**
	 * 指定のURLに対してデータをPOSTし、合わせて送られてくるファイルをダウンロードします。
	 * 結果はListenerにより通知されます。
	 * 
	 * @param id 識別番号(idは同一処理の中でユニークである必要があります。)
	 * @param url 送信先のURL
	 * @param filePath ダウンロードするファイルのフルパス
	 * @param params ポストデータ
	 * @param timeout タイムアウト値(単位：1/1000秒)
	 * @param sslFlag true：HTTPS接続、false：HTTP接続
	 */
	public void asyncPostAndLoadFile(int id, final String url, final String filePath, final ArrayList<NameValuePair> params,
			final int timeout, final boolean sslFlag) {
		// The timeout argument replaces TIMEOUT for this one request.
		execute(id, url, filePath, params, timeout, sslFlag);
	}
	
	/**
	 * Saves the body of a 200 reply to filePath. It reports size and content type once, then
	 * progress after each chunk, all on the worker thread. Finally it reports the outcome through
	 * the Handler and the background callback, with filePath as the result string. A non-200 reply
	 * ends early with code 1 or -2 and writes no file.
	 */
	private void execute(final int id, final String url, final String filePath, final ArrayList<NameValuePair> params,
			final int timeout, final boolean sslFlag) {
		
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}
		
		if (listener == null) {
			Log.w(ST_NetworkManager.class.getName(), "Listener is NULL");
			return;
		}
		
		// 前回リクエストのタイムアウトメッセージを削除する
		handler.removeMessages(id - 1);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost httpPost = new HttpPost(url);
					DefaultHttpClient httpClient;
					
					if (sslFlag) {
						// HTTPS接続を行う
						httpClient = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					} else {
						// 通常のHTTP接続を行う
						httpClient = new DefaultHttpClient();
					}
					
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
			        httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			        
			        // Called without a ResponseHandler, so the response stays open while the body
			        // is streamed below; on the non-200 return path its body is left unread.
			        HttpResponse response = httpClient.execute(httpPost);
			        
			        // ステータスチェック
			        int resultCode;
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						resultCode = 0;
						break;
						
					case HttpStatus.SC_NOT_FOUND:
						resultCode = 1;
						break;
						
					default:
						resultCode = -2;
						break;
					}
					
					// Non-200 replies are reported at once with filePath as the result, even
					// though nothing has been written to it.
					if (resultCode != 0) {
						if (listener != null) {
							handler.sendMessage(handler.obtainMessage(id + resultCode, new MsgData(id, ST_NetworkManager.this, filePath)));
							listener.onGetResponseInBackgroundThread(id, resultCode, filePath);
						}
						return;
					}
			        
			        InputStream in = null;
			        FileOutputStream out = null;
			        try {
						in = response.getEntity().getContent();
						
						// HTTPヘッダーからダウンロードするファイルのサイズを取得する
				        HttpEntity entity = response.getEntity();
				        // getContentLength returns a negative value when the server sends no
				        // length, as with chunked encoding, and that value is passed as-is to both
				        // onGetDownloadFileDetail and onUpdateDownloadState.
				        long fileLength = entity.getContentLength();
				        if (listener != null) {
					        listener.onGetDownloadFileDetail(id, filePath, fileLength, entity.getContentType());
				        }
			        	// Opened only after the status check and the detail callback, so an
			        	// existing file at filePath is truncated only on a 200 reply.
			        	out = new FileOutputStream(filePath);
			        	long current = 0;
				        byte[]buf = new byte[8096];
				        int len = 0;
				        while (true) {
				        	if ((len = in.read(buf, 0, buf.length)) <= 0) {
				        		break;
				        	}
				        	out.write(buf, 0, len);
				        	// Pauses 20 ms after every chunk, which bounds throughput: a
				        	// 1,048,576-byte body read in full 8096-byte chunks needs 130 passes
				        	// and so at least 2.6 s.
				        	Thread.sleep(20);
				        	current += len;
				        	if (listener != null) {
				        		// current is cumulative: for a 20000-byte body read in full chunks
				        		// the callback sees 8096, 16192 and then 20000.
				        		listener.onUpdateDownloadState(id, filePath, current, fileLength);
				        	}
				        }
				        out.close();
				        in.close();
					} catch (Exception e) {
						if (out != null) {
							out.close();
						}
						if (in != null) {
							in.close();
						}
						File file = new File(filePath);
						if (file.exists()) {
							file.delete();
						}
						resultCode = -3;
					}
			        
			        // Reached both after a completed copy (code 0) and after a failed one (-3);
			        // both reports carry filePath, though after -3 that file has been deleted.
			        if (listener != null) {
			        	handler.sendMessage(handler.obtainMessage(id + resultCode, new MsgData(id, ST_NetworkManager.this, filePath)));
			        	listener.onGetResponseInBackgroundThread(id, resultCode, filePath);
			        }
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
			}
		}).start();
	}
	
	/**
	 * 指定のURLに対してデータをPOSTし、その結果を受け取ります。(ファイルへの保存は行いません。)
	 * 
	 * @param accessId Identificination
	 * @param url 送信先のURL
	 * @param params ポストデータ
	 * @param timeout タイムアウト値(単位：1/1000秒)
	 * @param sslFlag true：HTTPS接続、false：HTTP接続
	 * @param uiFlag true：Runnableをメインスレッドで実行する、false：Runnableをバックグランドスレッドで実行する
	 * @param run 実行処理
	 */
	public void asyncPostAndLoadData(long accessId, String url, ArrayList<NameValuePair> params,
			int timeout, boolean sslFlag, boolean uiFlag, ST_NetworkRunnable run) {
		// With filePath null the body is only buffered in memory and handed over in run.buff;
		// nothing is written to disk and the already-loaded check is skipped.
		asyncPostAndLoadData(accessId, url, null, params, timeout, sslFlag, uiFlag, run);
	}
	
	/**
	 * 指定のURLに対してデータをPOSTし、その結果を受け取ります。(同時に合わせて送られてくるファイルをダウンロード可能です。)
	 * 結果はRunnableにより通知されます。
	 * 
	 * @param accessId Identificination
	 * @param url 送信先のURL
	 * @param filePath ダウンロードするファイルのフルパス(指定なしの場合はnull)
	 * @param params ポストデータ
	 * @param timeout タイムアウト値(単位：1/1000秒)
	 * @param sslFlag true：HTTPS接続、false：HTTP接続
	 * @param uiFlag true：Runnableをメインスレッドで実行する、false：Runnableをバックグランドスレッドで実行する
	 * @param run 実行処理
	 */
	public void asyncPostAndLoadData(long accessId, final String url, final String filePath, final ArrayList<NameValuePair> params,
			final int timeout, final boolean sslFlag, final boolean uiFlag, final ST_NetworkRunnable run) {
		// Reports through the ST_NetworkRunnable rather than the listener, so a missing listener
		// does not stop this path; a null URL or Runnable returns with only a log line.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}
		
		if (run == null) {
			Log.w(ST_NetworkManager.class.getName(), "Runnable is NULL");
			return;
		}
		
		// Written before any work so that run() can tell which request it is answering; every path
		// writes into this Runnable's fields, so one Runnable shared by overlapping requests would
		// mix their results.
		run.accessId = accessId;
		run.filePath = filePath;
		
		// 保存ファイルが既に存在する場合は、ダウンロード処理を行わない
		if (filePath != null) {
			// An existing file skips the request with RESPONCE_ALREADY_LOADED; with uiFlag false,
			// run() then executes on the caller's thread before this method returns, whereas every
			// other outcome runs on a worker thread.
			File file = new File(filePath);
			if (file.exists()) {
				run.responseCode = ST_OnNetworkResponseListener.RESPONCE_ALREADY_LOADED;
				// handler.post runs run() on the static Handler's looper thread; otherwise run()
				// is called directly on the current thread.
				if (uiFlag) {
					handler.post(run);
				} else {
					run.run();
				}
				return;
			}
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost httpPost = new HttpPost(url);
					DefaultHttpClient httpClient;
					
					if (sslFlag) {
						// HTTPS接続を行う
						httpClient = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					} else {
						// 通常のHTTP接続を行う
						httpClient = new DefaultHttpClient();
					}
					
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
			        httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			        
			        HttpResponse response = httpClient.execute(httpPost);
			        
			        // ステータスチェック
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						run.responseCode = 0;
						break;
						
					case HttpStatus.SC_NOT_FOUND:
						run.responseCode = 1;
						break;
						
					default:
						run.responseCode = -2;
						break;
					}
					
					// Non-200 replies are delivered immediately with responseCode 1 or -2, and
					// this call leaves buff unchanged.
					if (run.responseCode != 0) {
						if (uiFlag) {
							handler.post(run);
						} else {
							run.run();
						}
						return;
					}
					
					InputStream in = null;
					FileOutputStream out = null;
					ByteArrayOutputStream buffer = null;
					try {
						in = response.getEntity().getContent();
						
						// HTTPヘッダーからダウンロードするファイルのサイズを取得する
				        HttpEntity entity = response.getEntity();
				        long fileLength = entity.getContentLength();
				        // The whole body is collected in a ByteArrayOutputStream whose backing
				        // array is indexed by int, so a declared length above Integer.MAX_VALUE
				        // (2,147,483,647 bytes) is refused before reading; an unknown, negative
				        // length passes this check.
				        if (fileLength > Integer.MAX_VALUE) {
				        	run.responseCode = ST_OnNetworkResponseListener.RESPONCE_200_FILE_STACK_OVER_FLLOW_ERROR;
				        	in.close();
				        	if (uiFlag) {
								handler.post(run);
							} else {
								run.run();
							}
				        	return;
				        }
				        byte[]buf = new byte[8096];
				        int len = 0;
				        buffer = new ByteArrayOutputStream();
				        // With a filePath, each chunk goes both to memory and to the file, so a
				        // successful download also keeps the whole body in run.buff.
				        if (filePath != null) {
				        	out = new FileOutputStream(filePath);
				        }
				        long current = 0;
				        while (true) {
				        	if ((len = in.read(buf, 0, buf.length)) <= 0) {
				        		break;
				        	}
				        	buffer.write(buf, 0, len);
				        	if (out != null) {
				        		out.write(buf, 0, len);
				        	}
				        	// Each pass sleeps 20 ms before onLoading and 10 ms after it, 30 ms
				        	// per chunk: a 100,000-byte body in full 8096-byte reads takes 13
				        	// passes, so at least 390 ms of sleep.
				        	Thread.sleep(20);
				        	current += len;
				        	// Called on the worker thread regardless of uiFlag, with filePath
				        	// possibly null and fileLength possibly negative.
				        	run.onLoading(filePath, current, fileLength);
				        	Thread.sleep(10);
				        }
				        
				        // Assigned only after the loop finishes, so a failed read leaves buff as
				        // it was before this call.
				        run.buff = buffer.toByteArray();
				        buffer.close();
				        
				        if (out != null) {
				        	out.close();
				        }
				        in.close();
					} catch (Exception e) {
						// Joins getLocalizedMessage and getMessage with a colon; for exceptions
						// that do not override getLocalizedMessage both halves match, as in "x:x",
						// and a null message yields "null:null".
						run.error = e.getLocalizedMessage() + ":" + e.getMessage();
						run.responseCode = -3;
						if (buffer != null) {
							buffer.close();
						}
						if (out != null) {
							out.close();
						}
						if (in != null) {
							in.close();
						}
						// File.delete just returns false when nothing exists, so no exists() check
						// is needed here.
						if (filePath != null) {
							new File(filePath).delete();
						}
					}
					
					// Single delivery point for both the completed read (0) and a failed one (-3).
					if (uiFlag) {
						handler.post(run);
					} else {
						run.run();
					}
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					run.responseCode = -1;
					run.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if (uiFlag) {
						handler.post(run);
					} else {
						run.run();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					run.responseCode = -2;
					run.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if (uiFlag) {
						handler.post(run);
					} else {
						run.run();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					run.responseCode = -2;
					run.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if (uiFlag) {
						handler.post(run);
					} else {
						run.run();
					}
				} catch (IOException e) {
					e.printStackTrace();
					run.responseCode = -2;
					run.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if (uiFlag) {
						handler.post(run);
					} else {
						run.run();
					}
				}
			}
		}).start();
	}
	
	/**
	 * 指定のURLに対して非同期にデータをPOSTします。
	 * 結果はRunnableにより通知されます。
	 * 
	 * @param accessId Identificination
	 * @param url 送信先のURL
	 * @param params ポストデータ
	 * @param timeout (未使用。タイムアウト値はsetTimeoutの値を使用します)
	 * @param sslFlag true：HTTPS接続、false：HTTP接続
	 * @param uiFlag true：Runnableをメインスレッドで実行する、false：Runnableをバックグランドスレッドで実行する
	 * @param run 実行処理
	 */
	public void asyncPostData(final long accessId, final String url, final ArrayList<NameValuePair> params,
			final int timeout, final boolean sslFlag, final boolean uiFlag, final ST_NetworkRunnable run) {
		// Needs no listener; only a null URL or Runnable stops the call, with a log line.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}
		
		if (run == null) {
			Log.w(ST_NetworkManager.class.getName(), "Runnable is NULL");
			return;
		}
		
		// Unlike the download variant, no file is involved and no bytes are buffered; the body
		// arrives as text in run.result.
		run.accessId = accessId;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost httpPost = new HttpPost(url);
					DefaultHttpClient httpClient;
					
					if (sslFlag) {
						// HTTPS接続を行う
						httpClient = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					} else {
						// 通常のHTTP接続を行う
						httpClient = new DefaultHttpClient();
					}
					
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
					
					httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					
					// 結果をRunnableに渡すためのResponseHandlerを用意
					ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
							switch (response.getStatusLine().getStatusCode()) {
							case HttpStatus.SC_OK:
								run.responseCode = 0;
								break;
								
							case HttpStatus.SC_NOT_FOUND:
								run.responseCode = 1;
								break;
								
							default:
								run.responseCode = -2;
								break;
							}
							
							// Decoded for every status, so run.result is set for 404 and other
							// codes too; the response's declared charset wins over the UTF-8
							// fallback.
							String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
							run.result = result;
							if (uiFlag) {
								handler.post(run);
							} else {
								run.run();
							}
							return result;
						}
					};
					httpClient.execute(httpPost, responseHandler);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					run.responseCode = -1;
					run.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if (uiFlag) {
						handler.post(run);
					} else {
						run.run();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					run.responseCode = -2;
					run.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if (uiFlag) {
						handler.post(run);
					} else {
						run.run();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					run.responseCode = -2;
					run.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if (uiFlag) {
						handler.post(run);
					} else {
						run.run();
					}
				} catch (IOException e) {
					e.printStackTrace();
					run.responseCode = -2;
					run.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if (uiFlag) {
						handler.post(run);
					} else {
						run.run();
					}
				}
			}
		}).start();
	}
	
	/**
	 * 指定のURLをGETし、の結果を受け取ります。(同時に合わせて送られてくるファイルをダウンロード可能です。)
	 * 結果はListenerにより通知されます。
	 * 
	 * @param id 識別番号(idは同一処理の中でユニークである必要があります。)
	 * @param url 送信先のURL
	 * @param filePath ダウンロードするファイルのフルパス
	 * @param timeout タイムアウト値(単位：1/1000秒)
	 * @param sslFlag true：HTTPS接続、false：HTTP接続
	 */
	public void asyncGetAndLoadFile(int id, final String url, final String filePath, final int timeout, final boolean sslFlag) {
		// Issues a GET with no body; the timeout argument replaces TIMEOUT for this request.
		execute(id, url, filePath, timeout, sslFlag);
	}
	
	/**
	 * Works like the POST download, with two differences: no listener check happens before the
	 * thread starts, and the success report is sent from inside the copy block. Every outcome,
	 * early failures included, carries filePath as the result string.
	 */
	private void execute(final int id, final String url, final String filePath, 
			final int timeout, final boolean sslFlag) {
		
		// Only the URL is checked; with no listener the download still runs and writes the file,
		// and the null checks below skip every report.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}
		
		// 前回リクエストのタイムアウトメッセージを削除する
		handler.removeMessages(id - 1);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// No form params are sent, so any query has to be part of url itself.
					HttpGet httpGet = new HttpGet(url);
					DefaultHttpClient httpClient;
					
					if (sslFlag) {
						// HTTPS接続を行う
						httpClient = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					} else {
						// 通常のHTTP接続を行う
						httpClient = new DefaultHttpClient();
					}
					
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
			        
			        HttpResponse response = httpClient.execute(httpGet);
			        
			        // ステータスチェック
			        int resultCode;
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						resultCode = 0;
						break;
						
					case HttpStatus.SC_NOT_FOUND:
						resultCode = 1;
						break;
						
					default:
						resultCode = -2;
						break;
					}
					
					if (resultCode != 0) {
						if (listener != null) {
							handler.sendMessage(handler.obtainMessage(id + resultCode, new MsgData(id, ST_NetworkManager.this, filePath)));
							listener.onGetResponseInBackgroundThread(id, resultCode, filePath);
						}
						return;
					}
			        
			        InputStream in = null;
			        FileOutputStream out = null;
			        try {
						in = response.getEntity().getContent();
						
						// HTTPヘッダーからダウンロードするファイルのサイズを取得する
				        HttpEntity entity = response.getEntity();
				        long fileLength = entity.getContentLength();
				        if (listener != null) {
				        	listener.onGetDownloadFileDetail(id, filePath, fileLength, entity.getContentType());
				        }
			        	out = new FileOutputStream(filePath);
			        	long current = 0;
				        byte[]buf = new byte[8096];
				        int len = 0;
				        while (true) {
				        	if ((len = in.read(buf, 0, buf.length)) <= 0) {
				        		break;
				        	}
				        	out.write(buf, 0, len);
				        	Thread.sleep(20);
				        	current += len;
				        	if (listener != null) {
				        		listener.onUpdateDownloadState(id, filePath, current, fileLength);
				        	}
				        }
				        out.close();
				        in.close();
				        
				        // Sent only after both streams are closed, so the file is complete on disk
				        // when the listener sees code 0.
				        if (listener != null) {
				        	handler.sendMessage(handler.obtainMessage(id + resultCode, new MsgData(id, ST_NetworkManager.this, filePath)));
				        	listener.onGetResponseInBackgroundThread(id, resultCode, filePath);
				        }
					} catch (Exception e) {
						if (out != null) {
							out.close();
						}
						if (in != null) {
							in.close();
						}
						File file = new File(filePath);
						if (file.exists()) {
							file.delete();
						}
				        if (listener != null) {
				        	handler.sendMessage(handler.obtainMessage(id - 3, new MsgData(id, ST_NetworkManager.this, filePath)));
				        	listener.onGetResponseInBackgroundThread(id, -3, filePath);
				        }
					}
			        
				} catch (SocketTimeoutException e) {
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
	 * Holds the request id, the file path and the byte counters for progress reports; it adds no
	 * write logic, leaving that to subclasses.
	 */
	private static class NetworkOutputStream extends FilterOutputStream {
		protected int id;
		protected long currentSize;
		protected long totalSize;
		protected String filePath;
		protected ST_OnNetworkResponseListener listener;
		
		public NetworkOutputStream(int id, OutputStream out, String filePath, long totalSize,
				ST_OnNetworkResponseListener listener) {
			super(out);
			this.id = id;
			this.filePath = filePath;
			this.currentSize = 0;
			this.totalSize = totalSize;
			this.listener = listener;
		}
	}
	
	/**
	 * Counts bytes handed to the wrapped stream and reports the running total to the listener
	 * after each block write.
	 */
	private static class NetworkUploadOutputStream extends NetworkOutputStream {
		public NetworkUploadOutputStream(int id, OutputStream out, String filePath, long totalSize,
				ST_OnNetworkResponseListener listener) {
			super(id, out, filePath, totalSize, listener);
		}
		
		/**
		 * FilterOutputStream would otherwise split block writes into single-byte write(int) calls;
		 * overriding both block forms passes each block to the wrapped stream in one call.
		 * write(int) is not overridden, so single bytes go through uncounted.
		 */
		@Override
		public void write(byte[] buffer) throws IOException {
			out.write(buffer);
			currentSize += buffer.length;
			// currentSize counts every byte of the multipart body, including boundaries, part
			// headers and text fields, while totalSize is the file part alone; with a 10,000-byte
			// file the last report is 10,000 plus those extra bytes.
			listener.onUpdateUploadState(id, filePath, currentSize, totalSize);
		}
		
		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			out.write(buffer, offset, count);
			currentSize += count;
			listener.onUpdateUploadState(id, filePath, currentSize, totalSize);
		}
	}
	
	/**
	 * Records the file part's path and length as parts are added, then wraps the output stream on
	 * each writeTo so that upload progress is reported against them.
	 */
	private static class NetworkMultipartEntity extends MultipartEntity {
		protected int id;
		protected long totalSize;
		protected String filePath;
		protected ST_OnNetworkResponseListener listener;
		
		public NetworkMultipartEntity(int id, HttpMultipartMode mode,
				ST_OnNetworkResponseListener listener) {
			super(mode);
			this.id = id;
			this.listener = listener;
		}
		
		@Override
		public void addPart(String name, ContentBody contentBody) {
			// Only FileBody parts update filePath and totalSize; if several file parts are added,
			// the last one's values are used for every report.
			if (contentBody instanceof FileBody) {
				filePath = ((FileBody)contentBody).getFile().getPath();
				totalSize = contentBody.getContentLength();
			}
			super.addPart(name, contentBody);
		}
	    
	    @Override
	    public void writeTo(OutputStream out) throws IOException {
	        // A new counting wrapper is made on each writeTo call, so the count starts again at 0
	        // whenever the entity is written.
	        super.writeTo(new NetworkUploadOutputStream(id, out, filePath, totalSize, listener));
	    }
	}
	
	/**
	 * Carries the request id, the result string and the manager whose listener should receive
	 * them, because the Handler is static and shared by all instances.
	 */
	private static class MsgData {
		/**
		 * Subtracted from msg.what by the Handler to recover the result code.
		 */
		private long id;
		private String result;
		private ST_NetworkManager manager;
		
		private MsgData(long id, ST_NetworkManager manager, String result) {
			this.id = id;
			this.manager = manager;
			this.result = result;
		}
	}
	
	// ネットワーク関連の処理用ハンドラー
	// コールバックの戻り値ハンドルのメインスレッドで行う
	private static Handler handler = new Handler() {
		// new Handler() with no arguments binds to the looper of the thread that first initializes
		// this class, so that thread must have a looper, and every message and posted Runnable
		// runs there.
		@Override
		public void handleMessage(Message msg) {
			MsgData data = (MsgData)msg.obj;
			final long id = data.id;
			final ST_NetworkManager manager = data.manager;
			// what was id + code, so for id 100 a what of 99 gives 99 - 100 = -1 (timeout), and 97
			// gives -3.
			final int resCode = (int)(msg.what - data.id);
			final String result = data.result;
			
			// listener is read now, not when the message was sent, so a listener set in between
			// receives the result.
			manager.listener.onGetResponse(id, resCode, result);
			
			// For a timeout, a new thread calls onGetResponseInBackgroundThread with code -1 and a
			// null result once onGetResponse has returned.
			if (resCode == -1) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						manager.listener.onGetResponseInBackgroundThread(id, resCode, null);
					}
				}).start();
			}
		}
	};
}
