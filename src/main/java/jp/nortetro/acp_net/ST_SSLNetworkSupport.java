/*
 * Builds Apache HttpClient instances whose connection manager knows two schemes, plain http on
 * port 80 and https on port 443. The no-argument form delegates with false, so hostnames are
 * checked by the factory's default verifier. Passing true swaps in ALLOW_ALL_HOSTNAME_VERIFIER on
 * the https factory only.
 */
package jp.nortetro.acp_net;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/**
 * Description: HTTPとHTTPSの両方を扱えるHttpClientを作ります(証明書は通常どおり検証します)
 */
public class ST_SSLNetworkSupport {

	/**
	 * ホスト名も検証するクライアントを作ります
	 */
	public static DefaultHttpClient createHttpsClient() {
		return createHttpsClient(false);
	}

	/**
	 * @param hostNameVerifierThrough trueでホスト名の検証を通します(証明書の検証は残ります)
	 */
	public static DefaultHttpClient createHttpsClient(boolean hostNameVerifierThrough) {
		SSLSocketFactory ssl = SSLSocketFactory.getSocketFactory();
		if(hostNameVerifierThrough){
			ssl.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		}
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, ssl));
		// BasicClientConnectionManager manages one connection at a time, so each returned client
		// suits one request at a time, not parallel use from several threads.
		return new DefaultHttpClient(new BasicClientConnectionManager(registry));
	}
}
