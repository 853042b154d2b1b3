/*
 * Sends one SOAP request body to a device service and flattens the XML answer into a map of keys
 * and values. The call runs on its own thread: startAndWait starts it and blocks on join, after
 * which getValue reads the map. Subclasses pass the body, the address parts and the credentials
 * through the protected constructor. Any failure clears the map, so every getValue then returns
 * null.
 */
package org.syrovan.onvif;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

import org.syrovan.utils.Logger;

// One ONVIF SOAP 1.2 call with a WS-Security UsernameToken; the answer is read as "Element.Child._attribute" keys
public abstract class OnVifRequest extends Thread {
	private static final String TAG = OnVifRequest.class.getSimpleName();

	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIME_OUT = 5000;

	private String url;
	private String username;
	private String password;
	private String body;
	private Map<String, String> values;

	protected OnVifRequest(String host, String port, String path, String service, String username, String password, String body) {
		this.url = "http://" + host + ":" + port + path + service;
		this.username = username;
		this.password = password;
		this.body = body;
		this.values = new HashMap<String, String>();
	}

	public void run() {
		HttpURLConnection connection = null;
		try {
			// The digest is Base64(SHA-1(nonce bytes + created + password)); the same raw nonce is
			// sent Base64-encoded, and created is UTC to the second.
			byte[] nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String created = sdf.format(new Date());
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(nonce);
			sha1.update((created + password).getBytes("UTF-8"));
			String digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);

			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
					+ " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
					+ " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
					+ " xmlns:tt=\"http://www.onvif.org/ver10/schema\">"
					+ "<s:Header><wsse:Security s:mustUnderstand=\"1\""
					+ " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
					+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
					+ "<wsse:UsernameToken><wsse:Username>" + username + "</wsse:Username>"
					+ "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">"
					+ digest + "</wsse:Password>"
					+ "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-soap-message-security-1.0#Base64Binary\">"
					+ Base64.encodeToString(nonce, Base64.NO_WRAP) + "</wsse:Nonce>"
					+ "<wsu:Created>" + created + "</wsu:Created></wsse:UsernameToken></wsse:Security></s:Header>"
					+ "<s:Body>" + body + "</s:Body></s:Envelope>";

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			// Writing a body makes HttpURLConnection send a POST; getInputStream below throws on
			// an HTTP error status, which clears the values.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(message.getBytes("UTF-8"));
			outputStream.close();

			// keys start below Envelope.Body; the first of repeated elements is kept
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces on, getName returns local names, e.g. "Envelope" for "s:Envelope".
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// Stack of the open element names, pushed on start tags and popped on end tags.
			List<String> names = new ArrayList<String>();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					names.add(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						putValue(names, "_" + parser.getAttributeName(i), parser.getAttributeValue(i));
					}
				} else if (event == XmlPullParser.END_TAG) {
					names.remove(names.size() - 1);
				} else if (event == XmlPullParser.TEXT && parser.getText().trim().length() > 0) {
					putValue(names, null, parser.getText().trim());
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "Exception " + url + " : ", e);
			values.clear();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void putValue(List<String> names, String attribute, String value) {
		// The first two names are dropped: for the stack Envelope, Body, GetProfilesResponse,
		// Profiles and the attribute "_token", the key is "GetProfilesResponse.Profiles._token".
		List<String> keyNames = new ArrayList<String>(names.subList(Math.min(2, names.size()), names.size()));
		if (attribute != null) {
			keyNames.add(attribute);
		}
		String key = TextUtils.join(".", keyNames);
		// A key already present is kept, so later repeats are ignored.
		if (!values.containsKey(key)) {
			values.put(key, value);
		}
	}

	public void startAndWait() {
		start();

		try {
			// Returns once run has finished, so the values are complete before getValue is called.
			join();
		} catch (InterruptedException e) {
			Logger.error(TAG, "InterruptedException :", e);
			Thread.currentThread().interrupt();
		}
	}

	public String getValue(String key) {
		// Returns null for a key that was not in the answer.
		return values.get(key);
	}
}
