package jp.nortetro.acp_net.next;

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
import org.apache.http.client.methods.HttpRequestBase;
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
 * Each instance holds one listener; the timeout, the host-name flag and the Handler are static, so
 * every instance in the process shares them.
 */
public class ST_NetworkManager {

	/**
	 * Read when a callback fires, not when the request starts, so replacing it redirects the
	 * results of requests already in flight. The null checks inside the worker threads guard
	 * against it being cleared in the meantime.
	 */
	ST_OnNetworkResponseListener listener;
	
	/**
	 * Connect and read timeout in milliseconds, used by asyncPostData(int,...), syncPostData and
	 * asyncPostFile. The download and runnable-based calls take their own timeout argument
	 * instead. Because it is static, a change affects every instance.
	 */
	private static int TIMEOUT = 10000;
	/**
	 * Passed to ST_SSLNetworkSupport.createHttpsClient each time any instance builds an SSL
	 * client.
	 */
	private static boolean isHostNameVerifierThrough = false;
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of whichever thread
	 * first initializes this class, and that thread must have a Looper. Every onGetResponse
	 * callback, and every runnable posted with resultOnUiThread, runs on that thread. Being
	 * static, the Handler cannot reach an instance's listener directly, which is why each message
	 * carries a MsgData.
	 */
	private static Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			MsgData data = (MsgData)msg.obj;
			final long id = data.id;
			final ST_NetworkManager manager = data.manager;
			// Senders encode what as id plus code, so subtracting the id recovers the code. For id
			// 100 and a timeout the message has what 99, and 99 - 100 gives -1; a 404 for the same
			// id sends 101, which gives 1.
			final int responseCode = (int)(msg.what - id);
			// Runs on the Handler's thread. data.result is the body text for form posts and
			// uploads, the target path for file downloads, or null after most exceptions.
			manager.listener.onGetResponse(id, responseCode, data.result);
			
			// The worker thread has already called onGetResponseInBackgroundThread for this
			// timeout, so this adds a second call on a fresh thread, again with a null result.
			if(responseCode == -1){
				//タイムアウトの場合はもう一度バックグランドで返す
				new Thread(new Runnable() {
					@Override
					public void run() {
						manager.listener.onGetResponseInBackgroundThread(id, responseCode, null);
					}
				}).start();
			}
		}
	};

	/**
	 * A null listener is accepted here. The form post, upload and POST download calls then return
	 * without sending anything, and syncPostData returns null. The GET download still runs but
	 * reports nothing.
	 */
	public ST_NetworkManager(ST_OnNetworkResponseListener listener) {
		this.listener = listener;
	}

	public void setOnNetworkResponseListener(ST_OnNetworkResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * TIMEOUTの設定
	 * @param timeout
	 */
	public static void setTimeout(int timeout){
		// The value is read inside each worker thread rather than when the request is queued. A
		// request whose thread reads it after this call therefore picks up the new value.
		TIMEOUT = timeout;
	}
	
	/**
	 * SSLのホスト名照合をパスさせる設定
	 * @param isThrough
	 */
	public static void setHostNameVerifierThrough(boolean isThrough){
		// Read each time an SSL client is created, so it applies to later SSL requests from any
		// instance.
		isHostNameVerifierThrough = isThrough;
	}

	/**
	 * 非同期ポスト
	 */
	public void asyncPostData(final int id, final String url,
		final ArrayList<NameValuePair> params, boolean isSSL) {
		// Returns at once. The result arrives later under this id, through
		// onGetResponseInBackgroundThread on the worker thread and onGetResponse on the Handler
		// thread.
		execute(id, url, params, true, isSSL);
	}

	/**
	 * 非同期のポスト（request）
	 */
	private void execute(final int id, final String url,
			final ArrayList<NameValuePair> params, boolean isPost, final boolean isSSL) {
		// With a null url or a null listener nothing is sent and no callback fires; the caller
		// gets only a log warning.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}

		if (listener == null) {
			Log.w(ST_NetworkManager.class.getName(), "Listener is NULL");
			return;
		}

		//同じidの未処理のタイムアウト通知を取り消す
		handler.removeMessages(id - 1);

		// Each request gets a new thread with no pooling or limit, so many concurrent calls mean
		// as many threads and HTTP clients.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpRequestBase httpBase = null;
					// params are sent as a UTF-8 URL-encoded form body on a POST.
					httpBase = new HttpPost(url);

					DefaultHttpClient client = null;
					if(isSSL){
						//SSL通信をサポート
						client = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					}else{
						//普通のHTTP通信
						client = new DefaultHttpClient();
					}
					//TIMEOUTの設定
					HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
					// The connect wait and the wait between read packets get the same TIMEOUT
					// value. A slow but steady response can therefore take longer than TIMEOUT in
					// total without timing out.
					HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
					
					((HttpPost)httpBase).setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

					//responseした時の後処理
					client.execute(
							httpBase,
							new ResponseHandler<String>() {
								@Override
								public String handleResponse(HttpResponse response)
										throws ClientProtocolException, IOException {
									// Only 200 and 404 get their own codes; redirects, 500 and
									// every other status end up as -2. For example, a 302 answer
									// yields -2 even though a body may be present.
									int totalCode = -2;

									final int resultCode = response
											.getStatusLine().getStatusCode();

									switch (resultCode) {
									case HttpStatus.SC_OK:
										totalCode = 0;
										break;

									case HttpStatus.SC_NOT_FOUND:
										totalCode = 1;
										break;

									default:
										totalCode = -2;
										break;
									}

									// The body is read as UTF-8 text whatever the status, so a 404
									// or error page is still handed to the listener.
									String resultString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

									//handlerにMessageを送信
									if (listener != null) {
										// what is totalCode + id, so id 50 with status 200 gives
										// 50, and handleMessage subtracts the id again. The
										// message is queued before the background callback runs,
										// but the two callbacks run on different threads, so their
										// relative order is not fixed.
										handler.sendMessage(handler.obtainMessage(totalCode+id, new MsgData(id,ST_NetworkManager.this, resultString)));
										listener.onGetResponseInBackgroundThread(id,totalCode, resultString);
									}

									// The returned string becomes the result of client.execute,
									// which the caller ignores; delivery already happened through
									// the two callbacks above.
									return resultString;
								}
							});
				} catch (SocketTimeoutException e) {
					// A timeout is reported as -1 with a null result, which handleMessage treats
					// specially. This catch must stay ahead of the IOException catch because
					// SocketTimeoutException is a subclass of it.
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-1, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-1, null);
					}
				} catch (UnsupportedEncodingException e) {
					// Encoding, protocol, general I/O and IllegalStateException failures all
					// collapse into -2 with a null result, so the listener cannot tell them apart.
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				}
			}
		}).start();
	}

	/**
	 * 同期ポスト
	 */
	public ST_NetworkSyncResult syncPostData(ST_NetworkSyncResult result, final String url,
			final ArrayList<NameValuePair> params, boolean isSSL) {
		// Blocks the calling thread until the response body is read or an exception ends the
		// request; no listener callback is made on this path.
		return syncExecute(result, url, params, true, isSSL);
	}

	/**
	 * 同期のポスト（request）
	 */
	private ST_NetworkSyncResult syncExecute(ST_NetworkSyncResult result, final String url,
			final ArrayList<NameValuePair> params, boolean isPost, final boolean isSSL) {
		// Returns null instead of a result when url or listener is null, even though the listener
		// is otherwise unused here. Callers must check for null before reading responseCode.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return null;
		}

		if (listener == null) {
			Log.w(ST_NetworkManager.class.getName(), "Listener is NULL");
			return null;
		}

        // A result object supplied by the caller is filled in place and returned, so one instance
        // can be reused across calls; otherwise a new one is created.
        if(result == null){
        	result = new ST_NetworkSyncResult();
        }

		try {
			HttpRequestBase httpBase = null;
			httpBase = new HttpPost(url);

			DefaultHttpClient client = null;
			if(isSSL){
				//SSL通信をサポート
				client = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
			}else{
				//普通のHTTP通信
				client = new DefaultHttpClient();
			}
			//TIMEOUTの設定
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
			
			((HttpPost)httpBase).setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			// A final alias lets the anonymous handler write into the same object that is returned
			// below. client.execute runs the handler before it returns, so the fields are already
			// set by then.
			final ST_NetworkSyncResult mainResult = result;
			//responseした時の後処理
			client.execute(
					httpBase,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws ClientProtocolException, IOException {
							int totalCode = -2;

							final int resultCode = response
									.getStatusLine().getStatusCode();

							switch (resultCode) {
							case HttpStatus.SC_OK:
								totalCode = 0;
								break;

							case HttpStatus.SC_NOT_FOUND:
								totalCode = 1;
								break;

							default:
								totalCode = -2;
								break;
							}

							// Same mapping as the async path: 200 gives 0, 404 gives 1 and
							// anything else gives -2. The body is stored whatever the status.
							mainResult.responseCode = totalCode;
							mainResult.result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

							return mainResult.result;
						}
					});
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// On each caught exception the result is cleared to null, so a reused object does not
			// keep the previous body.
			result.responseCode = -1;
			result.result = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result.responseCode = -2;
			result.result = null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result.responseCode = -2;
			result.result = null;
		} catch (IOException e) {
			e.printStackTrace();
			result.responseCode = -2;
			result.result = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			result.responseCode = -2;
			result.result = null;
		}

		// Reached after success or after a caught exception; any exception type not listed above
		// propagates to the caller.
		return result;
	}


	
	/**
	 * 非同期のファイルポスト
	 */
	public void asyncPostFile(int id, String url,
			File file, String fileName,
			ArrayList<NameValuePair> params, boolean isPost, boolean isSSL) {
		// Uploads the file as a multipart form part. The listener receives progress through
		// onUpdateUploadState, then the same response callbacks as a form post.
		execute(id, url, file, fileName, params, isPost, isSSL);
	}

	/**
	 * 非同期のポスト（request）
	 */
	private void execute(final int id, final String url,
			final File file, final String fileName,
			final ArrayList<NameValuePair> params, boolean isPost, final boolean isSSL) {
		// Same guards as the form post: no request and no callback when url or listener is null.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}

		if (listener == null) {
			Log.w(ST_NetworkManager.class.getName(), "Listener is NULL");
			return;
		}

		//同じidの未処理のタイムアウト通知を取り消す
		handler.removeMessages(id - 1);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpRequestBase httpBase = null;
					httpBase = new HttpPost(url);

					DefaultHttpClient client = null;
					if(isSSL){
						//SSL通信をサポート
						client = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					}else{
						//普通のHTTP通信
						client = new DefaultHttpClient();
					}
					//TIMEOUTの設定
					HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
					HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);

					// The content type is chosen from the extension of fileName, not from the
					// file's contents.
					ContentBody cb = createFileBody(file, fileName);
					// Holds the listener so the counting stream used while writing can report
					// progress under this id.
					NetworkMultipartEntity mpEntity = new NetworkMultipartEntity(id, HttpMultipartMode.BROWSER_COMPATIBLE, listener);
					// The file goes in the part named "file", and adding it also records its path
					// and length for progress reports.
					mpEntity.addPart("file",cb);

					// params must not be null and must hold BasicNameValuePair instances, because
					// each element is cast to that type.
					for(NameValuePair p: params){
						BasicNameValuePair bp = (BasicNameValuePair)p;
						// Each extra field is sent as a UTF-8 text part after the file part.
						mpEntity.addPart(bp.getName(), new StringBody(bp.getValue(), Charset.forName(HTTP.UTF_8)));
					}

					((HttpPost)httpBase).setEntity(mpEntity);

					//responseした時の後処理
					client.execute(
							httpBase,
							new ResponseHandler<String>() {
								@Override
								public String handleResponse(HttpResponse response)
										throws ClientProtocolException, IOException {
									int totalCode = -2;

									final int resultCode = response
											.getStatusLine().getStatusCode();

									switch (resultCode) {
									case HttpStatus.SC_OK:
										totalCode = 0;
										break;

									case HttpStatus.SC_NOT_FOUND:
										totalCode = 1;
										break;

									default:
										totalCode = -2;
										break;
									}

									String resultString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

									//handlerにMessageを送信
									if (listener != null) {
										// Reported exactly like the form post: what is id + code,
										// and the body text is the result.
										handler.sendMessage(handler.obtainMessage(totalCode+id, new MsgData(id,ST_NetworkManager.this, resultString)));
										listener.onGetResponseInBackgroundThread(id,totalCode, resultString);
									}

									return resultString;
								}
							});
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-1, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-1, null);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				}
			}
		}).start();
	}

	/**
	 * ContentTypeを判別してFileBodyを作成する
	 * @param file
	 * @param fileName
	 * @return
	 */
	private static FileBody createFileBody(File file, String fileName){
		// Each pattern is case-insensitive with Unicode-aware case folding and is anchored at the
		// end, so only the last extension counts. "Photo.JPG" gives image/jpeg and "a.tgz" gives
		// application/x-tar, while "backup.tar.gz" matches none and falls through to the default.
		// Every pattern is compiled again on each call.
		Pattern pattern;
		Matcher matcher;

		FileBody fb = null;

		///////////////////////////////
		//画像の場合////////////////////
		///////////////////////////////

		//PNGか判別
		pattern = Pattern.compile("(?i)(?u).*\\.png$");
		// fileName must not be null, since the matcher needs a string to scan.
		matcher = pattern.matcher(fileName);
		if(matcher.find()){
			//PNG
			fb = new FileBody(file, "image/png");
			return fb;
		}

		//JPEGか判別
		pattern = Pattern.compile("(?i)(?u).*\\.(jpg|jpeg)$");
		matcher = pattern.matcher(fileName);
		// Unlike the other branches, this one passes fileName and a utf-8 charset, so the part's
		// file name is fileName. The other branches let FileBody use the file's own name.
		if(matcher.find()){
			//JPEG
			fb = new FileBody(file, fileName, "image/jpeg", "utf-8");
			return fb;
		}

		//WebPか判別
		pattern = Pattern.compile("(?i)(?u).*\\.webp$");
		matcher = pattern.matcher(fileName);
		if(matcher.find()){
			//WebP
			fb = new FileBody(file, "image/webp");
			return fb;
		}

		///////////////////////////////
		//音声の場合////////////////////
		///////////////////////////////

		//mp2,mp3
		pattern = Pattern.compile("(?i)(?u).*\\.(mp2|mp3|mpga)$");
		// mp2, mp3 and mpga share one audio type.
		matcher = pattern.matcher(fileName);
		if(matcher.find()){
			//mp3,mpga
			fb = new FileBody(file, "audio/mpeg");
			return fb;
		}

		///////////////////////////////
		//動画の場合////////////////////
		///////////////////////////////

		//mp4
		pattern = Pattern.compile("(?i)(?u).*\\.mp4$");
		matcher = pattern.matcher(fileName);
		if(matcher.find()){
			//mp4
			fb = new FileBody(file, "video/mp4");
			return fb;
		}

		//3gp
		pattern = Pattern.compile("(?i)(?u).*\\.3gp$");
		matcher = pattern.matcher(fileName);
		if(matcher.find()){
			//3gp
			fb = new FileBody(file, "video/3gpp");
			return fb;
		}

		//avi
		pattern = Pattern.compile("(?i)(?u).*\\.avi$");
		matcher = pattern.matcher(fileName);
		if(matcher.find()){
			//avi
			fb = new FileBody(file, "video/x-msvideo");
			return fb;
		}

		///////////////////////////////
		//アプリケーションの場合////////
		///////////////////////////////

		//zip
		pattern = Pattern.compile("(?i)(?u).*\\.zip$");
		matcher = pattern.matcher(fileName);
		if(matcher.find()){
			//zip
			fb = new FileBody(file, "application/zip");
			return fb;
		}

		//tar
		pattern = Pattern.compile("(?i)(?u).*\\.(tar|tgz)$");
		matcher = pattern.matcher(fileName);
		if(matcher.find()){
			//tar
			fb = new FileBody(file, "application/x-tar");
			return fb;
		}

		//apk
		pattern = Pattern.compile("(?i)(?u).*\\.apk$");
		matcher = pattern.matcher(fileName);
		if(matcher.find()){
			//apk
			fb = new FileBody(file, "application/vnd.android.package-archive");
			return fb;
		}

		// When no extension matches, the library's default content type is used.
		fb = new FileBody(file);
		return fb;
	}
	
	//###########################################################################################################
	// ↓通信とファイルダウンロード（バイナリから）
	//###########################################################################################################
	/**
	 * ダウンロードさせるクエリを送信としてバイナリをダウンロード
	 */
	public void asyncPostAndLoadFile(int id, String url, String path, ArrayList<NameValuePair> params, int timeout, boolean isSSL){
		// timeout replaces the static TIMEOUT for this request. The response body is written to
		// path, and progress goes to onUpdateDownloadState.
		execute(id, url, path, params, timeout, isSSL);
	}
	
	/**
	 * 非同期のポストでファイルをダウンロードさせるexecute（request）
	 */
	private void execute(final int id, final String url, final String path, final ArrayList<NameValuePair> params, final int timeout, final boolean isSSL) {
		// Nothing is sent and no callback fires when url or listener is null.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}
		
		if(listener == null){
			Log.w(ST_NetworkManager.class.getName(), "Listener is NULL");
			return;
		}
		
		//同じidの未処理のタイムアウト通知を取り消す
		handler.removeMessages(id - 1);
		
		//非同期でダウンロード
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpRequestBase httpBase = null;
					// params go as a UTF-8 form body, as in asyncPostData.
					httpBase = new HttpPost(url);
					
					DefaultHttpClient client = null;
					if(isSSL){
						//SSL通信をサポート
						client = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					}else{
						//普通のHTTP通信
						client = new DefaultHttpClient();
					}
					//TIMEOUTの設定
					HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
					// This download uses the per-call timeout argument for both waits.
					HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
					
					((HttpPost)httpBase).setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					
					//responseした時の後処理
					HttpResponse response = client.execute(httpBase);
					// The status mapping is the same as elsewhere; only code 0 goes on to write
					// the file.
					int totalCode = -2;
					
					final int resultCode = response.getStatusLine().getStatusCode();
					
					switch (resultCode) {
					case HttpStatus.SC_OK:
						totalCode = 0;
						break;
						
					case HttpStatus.SC_NOT_FOUND:
						totalCode = 1;
						break;
						
					default:
						totalCode = -2;
						break;
					}
					
					//失敗している場合は処理終了
					if(totalCode != 0){
						//handlerにMessageを送信
						if (listener != null) {
							// On a 404 or any other status the path is reported as the result and
							// nothing is written, so an existing file at path is left unchanged.
							handler.sendMessage(handler.obtainMessage(id+totalCode, new MsgData(id,ST_NetworkManager.this, path)));
							listener.onGetResponseInBackgroundThread(id,totalCode, path);
						}
						return;
					}
					
					InputStream content = null;
					FileOutputStream output = null;
					try {
						content = response.getEntity().getContent();
						
						//content length取得
						HttpEntity entity = response.getEntity();
						// getContentLength returns a negative value when the length is unknown.
						// Listeners receive that value as is, both here and in every progress
						// update.
						long contentLength = entity.getContentLength();
						if(listener!=null) listener.onGetDownloadFileDetail(id, path, contentLength, entity.getContentType());
						
						// Opening the stream creates the file, or truncates an existing one,
						// before any byte arrives.
						output = new FileOutputStream(path);
						
						//readしながら書き込み
						byte[] buff = new byte[8096];
						int read = 0;
						long readByte = 0;
						// Each chunk of up to 8096 bytes is followed by a 20 ms sleep, which
						// bounds the rate. A 1 MB body needs about 130 reads, so at least about
						// 2.6 s is spent sleeping. With a non-empty buffer, read returns -1 only
						// at end of stream, never 0, so the loop ends there or on an exception.
						// onUpdateDownloadState runs on this worker thread once per chunk with the
						// running total.
						while (true) {
							//read
							read = content.read(buff, 0, buff.length);
							if(read<=0){ break;	}
							
							//write
							output.write(buff, 0, read);
							
							//thread sleep
							Thread.sleep(20);
							
							//readByteの更新
							readByte += read;
							//handlerにStateを送信
							if(listener!=null) listener.onUpdateDownloadState(id, path, readByte, contentLength);
						}
						// The streams are closed here only on success; the catch below closes them
						// on failure.
						output.close();
						content.close();
					} catch (Exception e) {
						// Any exception while reading, writing, sleeping or inside a listener
						// callback ends up here. The streams are closed, the partial file is
						// deleted and the code becomes -3. If a close here throws, that
						// IOException leaves the block and the outer catch reports -2 instead.
						if(output!=null) output.close();
						if(content!=null) content.close();
						
						//書きかけのファイルを削除
						File file = new File(path);
						if(file.exists()){ file.delete(); }
						totalCode = -3;
					}
					
					//handlerにMessageを送信
					if (listener != null) {
						// Success (0) or -3 is reported with the path as the result; for -3 the
						// file no longer exists.
						handler.sendMessage(handler.obtainMessage(id+totalCode, new MsgData(id,ST_NetworkManager.this, path)));
						listener.onGetResponseInBackgroundThread(id,totalCode, path);
					}
					
				} catch (SocketTimeoutException e) {
					// Failures before the body is read, such as connecting or sending, are
					// reported here with a null result, unlike the GET download, which passes the
					// path.
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-1, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-1, null);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, null)));
						listener.onGetResponseInBackgroundThread(id,-2, null);
					}
				}
			}
		}).start();
	}
	//###########################################################################################################
	// ↑通信とファイルダウンロード（バイナリから）
	//###########################################################################################################

	//###########################################################################################################
	// ↓任意のRunnableを実行させるためのロジック
	//###########################################################################################################
	/**
	 * ダウンロードさせるクエリを送信としてバイナリをダウンロード
	 */
	public void asyncPostAndLoadData(long accessId, String url, ArrayList<NameValuePair> params, 
			int timeout, boolean isSSL, boolean resultOnUiThread, ST_NetworkRunnable runnable){
		// Same as the full overload with no file path, so the body is kept only in memory, in
		// runnable.buff.
		asyncPostAndLoadData(accessId, url, null, params, timeout, isSSL, resultOnUiThread, runnable);
	}
			
	public void asyncPostAndLoadData(long accessId, final String url, final String path, final ArrayList<NameValuePair> params,
			final int timeout, final boolean isSSL, final boolean resultOnUiThread, final ST_NetworkRunnable runnable){
		// Checks url and runnable but not the listener; this path reports only through the
		// runnable.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}

		// The runnable's fields are written from the worker thread, so one runnable should serve
		// one request at a time. Two overlapping calls with the same runnable would overwrite each
		// other's responseCode, buff and error.
		if(runnable == null){
			Log.w(ST_NetworkManager.class.getName(), "Runnable is NULL");
			return;
		}
		
		//AccessIdの登録
		runnable.accessId = accessId;
		//filePathの登録
		runnable.filePath = path;
		
		//filepathが指定されていて、かつファイルが存在する場合、処理終了
		if(path!=null){
			// When path names an existing file, no request is made. The runnable gets
			// RESPONCE_ALREADY_LOADED and is delivered at once, with buff left untouched.
			File file = new File(path);
			if(file.exists()){
				runnable.responseCode = ST_OnNetworkResponseListener.RESPONCE_ALREADY_LOADED;	//キャッシュファイルが存在
				// With resultOnUiThread false, the runnable runs synchronously on the calling
				// thread here, before this method returns. Later deliveries with that setting run
				// on the worker thread instead.
				if(resultOnUiThread){
					handler.post(runnable);
				}else{
					runnable.run();
				}
				return;
			}
		}
		
		//非同期でダウンロード
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpRequestBase httpBase = null;
					// Sends a POST with params as a UTF-8 form body, using the per-call timeout.
					httpBase = new HttpPost(url);

					DefaultHttpClient client = null;
					if(isSSL){
						//SSL通信をサポート
						client = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					}else{
						//普通のHTTP通信
						client = new DefaultHttpClient();
					}
					//TIMEOUTの設定
					HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
					HttpConnectionParams.setSoTimeout(client.getParams(), timeout);

					((HttpPost)httpBase).setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

					//responseした時の後処理
					HttpResponse response = client.execute(httpBase);

					// The code is stored directly on the runnable; only 0 continues on to read the
					// body.
					final int resultCode = response.getStatusLine().getStatusCode();

					//HTTPステータスコードの判定
					switch (resultCode) {
					case HttpStatus.SC_OK:
						runnable.responseCode = 0;
						break;

					case HttpStatus.SC_NOT_FOUND:
						runnable.responseCode = 1;
						break;

					default:
						runnable.responseCode = -2;
						break;
					}

					//失敗している場合は処理終了
					if(runnable.responseCode != 0){
						//handlerにMessageを送信
						if(resultOnUiThread){
							// Non-success statuses are delivered without reading the body, so buff
							// is not set on this path.
							handler.post(runnable);
						}else{
							runnable.run();
						}
						return;
					}

					//返ってきたデータからバイト配列にしてbuffに登録
					InputStream content = null;
					ByteArrayOutputStream output = null;
					FileOutputStream fos = null;
					try {
						content = response.getEntity().getContent();

						//content length取得
						long contentLength = response.getEntity().getContentLength();
						
						//2GBを超える場合はエラー
						if(contentLength > Integer.MAX_VALUE){
							// The body is gathered in a byte array, which cannot hold more than
							// Integer.MAX_VALUE bytes, so a larger declared length is rejected
							// before any read and no file is created. An unknown length (-1)
							// passes this check and is read anyway.
							runnable.responseCode = ST_OnNetworkResponseListener.RESPONCE_200_FILE_STACK_OVER_FLLOW_ERROR;
							content.close();
							if(resultOnUiThread){
								handler.post(runnable);
							}else{
								runnable.run();
							}
							return;
						}

						//readしながら書き込み
						byte[] buff = new byte[8096];
						int read = 0;
						// Every chunk is copied into memory even when a path is given, so memory
						// use grows with the size of the body.
						output = new ByteArrayOutputStream();

						if(path!=null){
							// With a path, the same bytes are also written to that file, creating
							// or truncating it.
							fos = new FileOutputStream(path);
						}

						long readByte = 0;
						// Two sleeps, 20 ms and 10 ms, follow each chunk. A 1 MB body needs about
						// 130 reads of 8096 bytes, which adds about 3.9 s. onLoading runs on this
						// worker thread with the running total and the declared length, which may
						// be -1.
						while (true) {
							//read
							read = content.read(buff, 0, buff.length);
							if(read<=0){ break;	}

							//write
							output.write(buff, 0, read);
							if(fos!=null){
								//file write
								fos.write(buff, 0, read);
							}

							//thread sleep
							Thread.sleep(20);

							//readByteの更新
							readByte += read;
							runnable.onLoading(path, readByte, contentLength);

							Thread.sleep(10);
						}

						// buff is set only after the whole body has been read; the failure path
						// below does not assign it.
						runnable.buff = output.toByteArray();

						//close
						output.close();
						if(fos!=null) fos.close();
						content.close();
					} catch (Exception e) {
						// error joins the localized and plain messages with a colon. -3 marks a
						// failure while reading or writing, and any partial file at path is
						// deleted. A close that throws here escapes to the outer IOException
						// catch, which sets -2.
						runnable.error = e.getLocalizedMessage() + ":" + e.getMessage();
						runnable.responseCode = -3;
						if(output!=null) output.close();
						if(fos!=null) fos.close();
						if(content!=null) content.close();
						//書きかけのファイルを削除
						if(path!=null){ new File(path).delete(); }
					}

					//handlerにMessageを送信
					if(resultOnUiThread){
						// Success and -3 are both delivered here, after the streams are closed.
						handler.post(runnable);
					}else{
						runnable.run();
					}
					
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					// A timeout gives -1 and the other exceptions give -2. Each path sets error
					// before delivery, so the runnable can read it on either thread.
					runnable.responseCode = -1;
					runnable.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if(resultOnUiThread){
						handler.post(runnable);
					}else{
						runnable.run();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					runnable.responseCode = -2;
					runnable.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if(resultOnUiThread){
						handler.post(runnable);
					}else{
						runnable.run();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					runnable.responseCode = -2;
					runnable.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if(resultOnUiThread){
						handler.post(runnable);
					}else{
						runnable.run();
					}
				} catch (IOException e) {
					e.printStackTrace();
					runnable.responseCode = -2;
					runnable.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if(resultOnUiThread){
						handler.post(runnable);
					}else{
						runnable.run();
					}
				}
			}
		}).start();
	}

	//############
	// postData
	//############
	/**
	 * 非同期ポスト（結果はRunnableに返す）
	 */
	public void asyncPostData(long accessId, final String url, final ArrayList<NameValuePair> params,
			int timeout, final boolean isSSL, final boolean resultOnUiThread, final ST_NetworkRunnable runnable){
		// Works like the form post above but reports through the runnable: responseCode and result
		// are filled in, then the runnable is posted to the Handler or run on the worker thread.
		// The listener is not involved.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}

		if(runnable == null){
			Log.w(ST_NetworkManager.class.getName(), "Runnable is NULL");
			return;
		}
		
		//AccessIdの登録
		runnable.accessId = accessId;

		//非同期で通信
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpRequestBase httpBase = null;
					httpBase = new HttpPost(url);
					
					DefaultHttpClient client = null;
					if(isSSL){
						//SSL通信をサポート
						client = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					}else{
						//普通のHTTP通信
						client = new DefaultHttpClient();
					}
					//TIMEOUTの設定
					HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
					HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
					
					((HttpPost)httpBase).setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					
					//responseした時の後処理
					client.execute(
						httpBase,
						new ResponseHandler<String>() {
							@Override
							public String handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
								
								final int resultCode = response.getStatusLine().getStatusCode();

								//HTTPステータスコードの判定
								switch (resultCode) {
								case HttpStatus.SC_OK:
									runnable.responseCode = 0;
									break;

								case HttpStatus.SC_NOT_FOUND:
									runnable.responseCode = 1;
									break;

								default:
									runnable.responseCode = -2;
									break;
								}
								
								String resultString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
								// result holds the body for any status, including 404 and error
								// pages.
								runnable.result = resultString;
								
								//handlerにMessageを送信
								if(resultOnUiThread){
									// Delivery happens inside the response handler, before
									// client.execute returns.
									handler.post(runnable);
								}else{
									runnable.run();
								}
								
								return resultString;
							}
						});
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					// The exception paths set error and responseCode but leave result unchanged.
					runnable.responseCode = -1;
					runnable.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if(resultOnUiThread){
						handler.post(runnable);
					}else{
						runnable.run();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					runnable.responseCode = -2;
					runnable.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if(resultOnUiThread){
						handler.post(runnable);
					}else{
						runnable.run();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					runnable.responseCode = -2;
					runnable.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if(resultOnUiThread){
						handler.post(runnable);
					}else{
						runnable.run();
					}
				} catch (IOException e) {
					e.printStackTrace();
					runnable.responseCode = -2;
					runnable.error = e.getLocalizedMessage() + ":" + e.getMessage();
					if(resultOnUiThread){
						handler.post(runnable);
					}else{
						runnable.run();
					}
				}
			}
		}).start();
	}
	//###########################################################################################################
	// ↑任意のRunnableを実行させるためのロジック
	//###########################################################################################################

	//###########################################################################################################
	// ↓GETでのファイルダウンロード
	//###########################################################################################################
	/**
	 * GETでバイナリをダウンロード
	 */
	public void asyncGetAndLoadFile(int id, String url, String path, int timeout, boolean isSSL){
		// Sends a GET with no body and writes the response to the file at path, using the per-call
		// timeout.
		execute(id, url, path, timeout, isSSL);
	}

	/**
	 * 非同期のGETでファイルをダウンロードさせるexecute（request）
	 */
	private void execute(final int id, final String url, final String path, final int timeout, final boolean isSSL) {
		// Only url is checked. A null listener does not stop the download; it only suppresses
		// every callback, since each one is guarded below.
		if (url == null) {
			Log.w(ST_NetworkManager.class.getName(), "URL is NULL");
			return;
		}

		//同じidの未処理のタイムアウト通知を取り消す
		handler.removeMessages(id - 1);

		//非同期でダウンロード
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any query must already be in url, because no form parameters are sent.
					HttpGet httpGet = new HttpGet(url);

					DefaultHttpClient client = null;
					if(isSSL){
						//SSL通信をサポート
						client = ST_SSLNetworkSupport.createHttpsClient(isHostNameVerifierThrough);
					}else{
						//普通のHTTP通信
						client = new DefaultHttpClient();
					}
					//TIMEOUTの設定
					HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
					HttpConnectionParams.setSoTimeout(client.getParams(), timeout);

					//responseした時の後処理
					HttpResponse response = client.execute(httpGet);
					int totalCode = -2;

					final int resultCode = response.getStatusLine().getStatusCode();

					switch (resultCode) {
					case HttpStatus.SC_OK:
						totalCode = 0;
						break;

					case HttpStatus.SC_NOT_FOUND:
						totalCode = 1;
						break;

					default:
						totalCode = -2;
						break;
					}

					//失敗している場合は処理終了
					if(totalCode != 0){
						//handlerにMessageを送信
						if (listener != null) {
							// Non-success codes are reported with the path, and nothing is
							// written.
							handler.sendMessage(handler.obtainMessage(id+totalCode, new MsgData(id,ST_NetworkManager.this, path)));
							listener.onGetResponseInBackgroundThread(id,totalCode, path);
						}
						return;
					}

					InputStream content = null;
					FileOutputStream output = null;
					try {
						content = response.getEntity().getContent();

						//content length取得
						HttpEntity entity = response.getEntity();
						long contentLength = entity.getContentLength();
						if(listener!=null) listener.onGetDownloadFileDetail(id, path, contentLength, entity.getContentType());

						// Creates the file at path, or truncates it if it exists.
						output = new FileOutputStream(path);

						//readしながら書き込み
						byte[] buff = new byte[8096];
						int read = 0;
						long readByte = 0;
						while (true) {
							//read
							read = content.read(buff, 0, buff.length);
							if(read<=0){ break;	}

							//write
							output.write(buff, 0, read);

							//thread sleep
							Thread.sleep(20);

							//readByteの更新
							readByte += read;
							//handlerにStateを送信
							if(listener!=null) listener.onUpdateDownloadState(id, path, readByte, contentLength);
						}
						output.close();
						content.close();

						//handlerにMessageを送信
						if (listener != null) {
							// Unlike the POST download, the success report sits inside the try. An
							// exception thrown by a listener callback here is therefore handled
							// like a failed download: the finished file is deleted and -3 is
							// reported after the success message.
							handler.sendMessage(handler.obtainMessage(id+totalCode, new MsgData(id,ST_NetworkManager.this, path)));
							listener.onGetResponseInBackgroundThread(id,totalCode, path);
						}
					} catch (Exception e) {
						// If a close here throws, the exception escapes to the IOException catch
						// below and is reported as -2.
						if(output!=null) output.close();
						if(content!=null) content.close();

						//書きかけのファイルを削除
						File file = new File(path);
						if(file.exists()){ file.delete(); }

						//handlerにMessageを送信
						if (listener != null) {
							handler.sendMessage(handler.obtainMessage(id-3, new MsgData(id,ST_NetworkManager.this, path)));
							listener.onGetResponseInBackgroundThread(id,-3, path);
						}
					}

				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					if (listener != null) {
						// Failures before the body is read pass the path as the result, unlike the
						// POST download, which passes null.
						handler.sendMessage(handler.obtainMessage(id-1, new MsgData(id,ST_NetworkManager.this, path)));
						listener.onGetResponseInBackgroundThread(id,-1, path);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, path)));
						listener.onGetResponseInBackgroundThread(id,-2, path);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, path)));
						listener.onGetResponseInBackgroundThread(id,-2, path);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (listener != null) {
						handler.sendMessage(handler.obtainMessage(id-2, new MsgData(id,ST_NetworkManager.this, path)));
						listener.onGetResponseInBackgroundThread(id,-2, path);
					}
				}
			}
		}).start();
	}
	//###########################################################################################################
	// ↑GETでのファイルダウンロード
	//###########################################################################################################
	
	
	
	
	//############################################################################################
	// ↓ファイル用とInputStreamをファイルに書き込むカウンター付きのクラス
	//############################################################################################
	private static class NetworkMultipartEntity extends MultipartEntity{
		/**
		 * filePath and totalSize describe the most recently added FileBody; text parts leave them
		 * unchanged. Writing the body goes through a counting stream built from these fields.
		 */
		protected int id;							//id
		protected String filePath;						//ファイルパス
		protected long totalSize;						//全部のサイズ
		protected ST_OnNetworkResponseListener listener;			//通信結果を返すリスナー
		
		/**
		 * id and listener are handed to every stream created in writeTo.
		 */
		public NetworkMultipartEntity(int id, HttpMultipartMode mode, ST_OnNetworkResponseListener listener){
			super(mode);
			this.id = id;
			this.listener = listener;
		}
		
		@Override
		public void addPart(final String name, final ContentBody cb) {
			// Only a FileBody updates the recorded path and length; with several file parts, the
			// last one added wins.
			if(cb instanceof FileBody){
				filePath = ((FileBody)cb).getFile().getPath();
				totalSize = cb.getContentLength();
			}
			super.addPart(name, cb);
		}
		
		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			// Each call creates a fresh counting stream, so if the entity is written again the
			// count restarts at zero. currentSize counts every byte of the multipart body,
			// including boundaries, headers and text parts, so the reported progress can end above
			// totalSize.
			super.writeTo(new NetworkUploadOutputStream(id, outstream, filePath, totalSize, listener));
		}
	}
	
	/**
	 * Base class that holds the id, path, running byte count and declared total used for progress
	 * reports. write(int) is not overridden, so single-byte writes pass to the wrapped stream
	 * without being counted.
	 */
	private static class NetworkOutputStream extends FilterOutputStream{
		protected int id;
		protected String filePath;
		protected long currentSize;
		protected long totalSize;
		protected ST_OnNetworkResponseListener listener;
		
		public NetworkOutputStream(int id, final OutputStream out, String filePath, long totalSize, final ST_OnNetworkResponseListener listener){
			super(out);
			this.id = id;
			this.filePath = filePath;
			this.currentSize = 0l;
			this.totalSize = totalSize;
			this.listener = listener;
		}
	}
	
	/**
	 * Reports upload progress to the listener after each bulk write. The listener must not be
	 * null, since it is called without a check.
	 */
	private static class NetworkUploadOutputStream extends NetworkOutputStream{
		public NetworkUploadOutputStream(int id, final OutputStream out, String filePath,
				long totalSize, final ST_OnNetworkResponseListener listener) {
			super(id, out, filePath, totalSize, listener);
		}
		
		@Override
		public void write(byte[] buffer) throws IOException{
			// Writes directly to the wrapped stream instead of calling super, because
			// FilterOutputStream.write(byte[]) forwards to write(byte[], int, int), which would
			// count the bytes a second time. The callback runs on whichever thread writes the
			// entity.
			out.write(buffer);
			this.currentSize += buffer.length;
			this.listener.onUpdateUploadState(id, this.filePath, this.currentSize, this.totalSize);
		}
		
		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException{
			// Forwards the whole range in one call instead of FilterOutputStream's byte-by-byte
			// default, then adds length to the running total. After writes of 4096 and 1200 bytes,
			// currentSize is 5296.
			out.write(buffer, offset, length);
			this.currentSize += length;
			this.listener.onUpdateUploadState(id, this.filePath, this.currentSize, this.totalSize);
		}
	}
	//############################################################################################
	// ↑ファイル用とInputStreamをファイルに書き込むカウンター付きのクラス
	//############################################################################################
	
	//############################################################################################
	// HandlerからManagerにアクセスするためのクラス
	//############################################################################################
	static class MsgData{
		/**
		 * Carries the request id and owning manager through a Message, since the static Handler
		 * has no other way to reach the instance's listener. result is the body text, the file
		 * path or null.
		 */
		long id;
		ST_NetworkManager manager;
		String result;
		/**
		 * Private, but still callable from the enclosing class, because members of a nested class
		 * are accessible there.
		 */
		private MsgData(long id, ST_NetworkManager manager, String result){
			this.id = id;
			this.manager = manager;
			this.result = result;
		}
	}
	//############################################################################################
	// HandlerからManagerにアクセスするためのクラス
	//############################################################################################
}
