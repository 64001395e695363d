/*
 * Holds connection settings for a helpdesk server: the URL as entered, a normalized RPC endpoint
 * URL derived from it, user, password and an auto-connect flag. getServer returns the URL as
 * entered, while getServerURL parses the normalized one. toString and valueOf form a
 * newline-separated round trip of entered URL, user, password and flag, and the constructor
 * derives the endpoint again on the way back.
 */
package com.inet.helpdesk.android.data;

import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.service.HDRPCService;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

public class ServerSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = "\n";

	private String userserver;
	private String server;
	private String user;
	private String password;
	private boolean autoConnect;

	public ServerSettings(String server, String user, String password, boolean autoConnect) {
		this.userserver = server;
		this.server = normalizeServer(server);
		this.user = user;
		this.password = password;
		this.autoConnect = autoConnect;
	}

	/**
	 * Corrects common user errors and appends the end point with '/rpc/' for a valid server connection.
	 *
	 * @param url
	 * @return
	 */
	private String normalizeServer(String url) {
		URL aURL = null;
		if (url != null) {
			if (!url.matches("(?i)^https?://.*?$")) {
				url = "http://" + url;
			}
			try {
				aURL = new URL(url);

				// try to determine protocol
				int port = aURL.getPort();
				String protocol = aURL.getProtocol().toLowerCase(HDRPCService.getDefaultLocale());
				if (port == 443 && !protocol.equals("https")) {
					aURL = new URL("https", aURL.getHost(), aURL.getPort(), aURL.getFile());
				} else if (port == 80 && !protocol.equals("http")) {
					aURL = new URL("http", aURL.getHost(), aURL.getPort(), aURL.getFile());
				}

				String file = aURL.getFile();

				if (!file.endsWith("/")) {
					file += "/";
				}
				if (file.endsWith("forceDbAuth/")) {
					// 12 is the length of "forceDbAuth/".
					file = file.substring(0, file.length() - 12);
				}
				if (!file.endsWith("rpc/")) {
					file += "rpc/";
				}
				aURL = new URL(aURL.getProtocol(), aURL.getHost(), aURL.getPort(), file);
			} catch (IOException e) {
				HDLog.i(e.getMessage(), e);
			}
		}
		// If even the first URL could not be built, the string with the prepended scheme is
		// returned; a null input stays null.
		return aURL != null ? aURL.toString() : url;
	}

	public String getServer() {
		return userserver;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public boolean isAutoConnect() {
		return autoConnect;
	}

	public URL getServerURL() {
		URL result = null;
		try {
			// Logs and returns null when the normalized string cannot be parsed.
			result = new URL(server);
		} catch (IOException e) {
			HDLog.i(e.getMessage(), e);
		}
		return result;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Null fields are written as empty strings, so they come back from valueOf as "" rather
		// than null.
		sb.append(userserver == null ? "" : userserver).append(SEPARATOR);
		sb.append(user == null ? "" : user).append(SEPARATOR);
		sb.append(password == null ? "" : password).append(SEPARATOR);
		sb.append(autoConnect);
		return sb.toString();
	}

	/**
	 * @param stringValue = {@link ServerSettings#toString()}
	 * @return the original {@link ServerSettings}
	 */
	public static ServerSettings valueOf(String stringValue) {
		String server = null;
		String user = null;
		String password = null;
		boolean autoconnect = false;
		if (stringValue != null && stringValue.length() > 0) {
			// split drops trailing empty strings, so missing tail fields keep their null or false
			// defaults, and any flag text other than "true" gives false.
			String[] data = stringValue.split(SEPARATOR);
			if (data != null && data.length > 0) {
				for (int i = 0; i < data.length; i++) {
					switch (i) {
					case 0:
						server = data[i];
						break;
					case 1:
						user = data[i];
						break;
					case 2:
						password = data[i];
						break;
					case 3:
						autoconnect = Boolean.valueOf(data[i]);
						break;
					default:
						break;
					}
				}
			}
		}
		return new ServerSettings(server, user, password, autoconnect);
	}

}
