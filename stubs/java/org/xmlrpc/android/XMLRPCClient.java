// STAND-IN for org.xmlrpc.android.XMLRPCClient (the android-xmlrpc library, served by no registry):
// only the members the app calls. The XML-RPC protocol itself is done by Apache XML-RPC 3.1.3's client.
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {
	private final XmlRpcClient _client = new XmlRpcClient();

	public XMLRPCClient(String url) {
		this(url, null, null);
	}

	/** HTTP basic authentication with username and password when they are given. */
	public XMLRPCClient(String url, String username, String password) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(url));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(url, e);
		}
		config.setBasicUserName(username);
		config.setBasicPassword(password);
		// nil values and 64-bit integers
		config.setEnabledForExtensions(true);
		config.setConnectionTimeout(15000);
		config.setReplyTimeout(60000);
		_client.setConfig(config);
	}

	/** Calls method with one parameter; returns what the server returned (a struct comes as a Map). */
	public Object call(String method, Object p0) throws XMLRPCException {
		try {
			return _client.execute(method, new Object[] { p0 });
		} catch (XmlRpcException e) {
			throw new XMLRPCException(e);
		}
	}
}
