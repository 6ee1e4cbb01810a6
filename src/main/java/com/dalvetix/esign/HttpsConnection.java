package com.dalvetix.esign;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts request XML to the ESP over http or https, directly or through an HTTP proxy, with the
 * session timeout from Settings. An HTTP error status throws.
 */
public class HttpsConnection {

	/**
	 * proxyIp and proxyPort are read only when proxyreq is true.
	 */
	public static String excutePostHttpsXml(String url, String data, String proxyIp, int proxyPort, boolean proxyreq)
			throws IOException {
		URL endpoint = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) (proxyreq
				? endpoint.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, proxyPort)))
				: endpoint.openConnection());
		// One value serves both the connect and the read timeout. At 0 the connection waits
		// without limit.
		connection.setConnectTimeout(Settings.getSessionTimeout());
		connection.setReadTimeout(Settings.getSessionTimeout());
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		}
		// For an HTTP error status, getInputStream throws IOException, so an error body is never
		// returned.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
