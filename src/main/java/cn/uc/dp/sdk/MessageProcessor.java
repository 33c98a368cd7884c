/*
 * Uploads queued messages to the server in batches. run takes up to 100 messages from LocalStore.
 * sendUserEvents joins them with the delimiter, gzips the text and posts it to the device's events
 * path, and run puts the batch back in the store if the upload fails. Each connection carries the
 * app id and api token from the SDK singleton. https URLs get a socket factory whose trust comes
 * from the bundled selfsigned.crt, plus a hostname verifier that accepts every host.
 */
package cn.uc.dp.sdk;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class MessageProcessor {

	private static final int BATCH_SIZE = 100;
	private static final String HEADER_APITOKEN = "X-dp-api-token";
	private static final String HEADER_APPID = "X-dp-app-id";

	/**
	 * Encodes the text as UTF-8 and gzips it. close must come before toByteArray because closing
	 * writes the gzip trailer.
	 */
	public static byte[] compress(String str) throws IOException {
		ByteArrayOutputStream obj = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(obj);
		gzip.write(str.getBytes("UTF-8"));
		gzip.close();

		return obj.toByteArray();
	}

	private final LocalStore localStore;

	public MessageProcessor(LocalStore localStore) {
		this.localStore = localStore;
	}

	private boolean sendUserEvents(List<String> messages) {

		// an empty batch counts as sent
		boolean success = messages.isEmpty();
		if (!messages.isEmpty()) {
			Logger.debug("send user events");
			HttpURLConnection connection = null;

			try {
				connection = getUserEventConnection();
				OutputStream out = new BufferedOutputStream(
						connection.getOutputStream());
				byte[] outContent = compress(LocalStore.join(messages,
						Constants.DELIMITER));

				out.write(outContent);
				out.close();
				// getResponseCode sends the request and waits for the reply. Only 200 or 201 count
				// as success, so a code such as 500 leaves success false and the caller puts the
				// batch back.
				int responseCode = connection.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK
						|| responseCode == HttpURLConnection.HTTP_CREATED) {
					success = true;
				}
			} catch (Exception e) {
				Logger.error("Upload messages error.", e);
				e.printStackTrace();
			} finally {
				// Runs on every path, so the connection is released whether the upload succeeds or
				// throws.
				if (connection != null) {
					connection.disconnect();
				}

			}
		}

		return success;
	}

	/**
	 * verify returns true for every hostname, so the name in the server certificate is never
	 * compared with the URL's host.
	 */
	HostnameVerifier getAllpassHostnameVerifier() {
		return new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
	}

	HttpURLConnection getConnection(String serverURL) throws Exception {

		HttpURLConnection connection = null;
		URL url = new URL(serverURL);
		if (serverURL.startsWith("https://")) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
			httpsConnection.setSSLSocketFactory(getSelfSignedSocketFactory());
			httpsConnection.setHostnameVerifier(getAllpassHostnameVerifier());
			connection = httpsConnection;
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}

		// The headers are read from the SDK singleton, so SDK.init must have run before any
		// connection is built.
		connection.setRequestProperty(HEADER_APPID, SDK.getInstance().getAppId());
		connection.setRequestProperty(HEADER_APITOKEN, SDK.getInstance().getApiToken());
		connection.setRequestProperty("Content-Encoding", "gzip");
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setDoOutput(true);
		// Below FROYO, keep-alive is turned off process-wide through a system property.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
		return connection;
	}

	HttpURLConnection getDeviceUpdateConnection() throws Exception {
		return getConnection(SDK.getInstance().getServerBaseUrl()
				+ Constants.MessageType.DEVICE.getSubPath());
	}

	/**
	 * Builds a TLS context whose only trust anchor is the selfsigned.crt resource. The system CA
	 * set is not included, so a server presenting any other chain fails the handshake.
	 */
	SSLSocketFactory getSelfSignedSocketFactory() throws CertificateException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			KeyManagementException {

		CertificateFactory caFactory = CertificateFactory.getInstance("X.509");

		Certificate caCert;
		// try-with-resources closes the resource stream once the certificate has been parsed.
		try (InputStream caIn = new BufferedInputStream(getClass()
				.getClassLoader().getResourceAsStream("selfsigned.crt"))) {
			caCert = caFactory.generateCertificate(caIn);
		}

		KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) initializes an empty keystore that holds only the certificate added
		// next.
		caKeyStore.load(null, null);
		caKeyStore.setCertificateEntry("ca", caCert);

		TrustManagerFactory selfFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		selfFactory.init(caKeyStore);

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, selfFactory.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	HttpURLConnection getUserEventConnection() throws Exception {

		// Example: device id "abc" gives the base URL followed by /devices/abc/events.
		return getConnection(
				SDK.getInstance().getServerBaseUrl()
				+ Constants.MessageType.USEREVENT.getSubPath().replaceAll(
						"\\{deviceId\\}",
						SDK.getInstance().getDeviceInfo().getDeviceId()));
	}

	public void run() {
		try {
			// Messages leave the store before the upload is attempted, so a batch in flight is not
			// in the store.
			List<String> messages = localStore.loadAndRemove(BATCH_SIZE);
			Logger.debug("load queued messages size: " + messages.size());

			if (!messages.isEmpty()) {
				boolean success = sendUserEvents(messages);
				if (!success) {

					// A failed batch is appended again and retried on a later scheduled run.
					localStore.putBack(messages);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("dp-sdk thread error", e);
		}
	}

}
