/*
 * Stand-in for the device's set-up (not the app's code): a Wi-Fi network, mounted storage, the servers up and
 * their https certificate trusted.
 */
package com.ixbetro.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServers;

/**
 * The app as on a device on Wi-Fi, with its storage mounted: Robolectric's default network has no type name, which a device's
 * always has and Utils.getNetworkType reads at start-up. The stand-in servers are up before the app
 * starts, as a device finds its servers. The start command and the tests both run on it.
 */
public class WifiGameApplication extends GameApplication {

	@Override
	public void onCreate() {
		try {
			StandInServers.start();
			trustOperatorServer();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}

	/** The device trusts the operator's https server, as it trusts a real server's certificate authority. */
	private static void trustOperatorServer() throws Exception {
		KeyStore operator = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(StandInServers.DIR + "/operator.p12");
		operator.load(in, "standin".toCharArray());
		in.close();
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		trusted.setCertificateEntry("operator", operator.getCertificate("operator"));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
