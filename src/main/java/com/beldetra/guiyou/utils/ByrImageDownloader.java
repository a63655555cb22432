/*
 * Fetches images for the image loader with Basic credentials from shared preferences, appending
 * the appkey to the requested URL and following at most MAX_REDIRECT_COUNT redirects before
 * returning a buffered stream. Username and password are static, refreshed by each constructor
 * call.
 */
package com.beldetra.guiyou.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class ByrImageDownloader extends BaseImageDownloader {

	private static final String APPKEY = "YOUR_BYR_IMAGE_APPKEY";
	private static String username;
	private static String password;

	public ByrImageDownloader(Context context) {
		super(context);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		username = settings.getString("byr_username", "guest");
		password = settings.getString("byr_password", "");
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		final String host = new URL(imageUri).getHost();
		// Installs a process-wide default Authenticator on every download, replacing any earlier
		// one; it captures this image's host for the check below.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// The account goes only to the image's own host, not to one a redirect leads to.
				if (!host.equalsIgnoreCase(getRequestingHost())) {
					return null;
				}
				return new PasswordAuthentication(ByrImageDownloader.username, ByrImageDownloader.password.toCharArray());
			}
		});
		HttpURLConnection conn = createConnection(String.format("%s?appkey=%s", imageUri, ByrImageDownloader.APPKEY));
		int redirectCount = 0;
		// Each 3xx status opens a new connection to the Location header; only the first URL
		// carries the appkey.
		while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
			conn = createConnection(conn.getHeaderField("Location"));
			redirectCount++;
		}
		return new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
	}
}
