/*
 * Server settings preset for the demo server with demo credentials and auto-connect off.
 */
package com.inet.helpdesk.android.data;

public class DemoServerSettings extends ServerSettings {
	private static final long serialVersionUID = 1L;

	public DemoServerSettings() {
		// The Demo server, public accessible
		super("https://demo-server.example/","demo", "demo", false);
	}
}
