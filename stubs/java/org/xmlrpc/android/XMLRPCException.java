// STAND-IN for org.xmlrpc.android.XMLRPCException (the android-xmlrpc library, served by no registry):
// the failure XMLRPCClient.call throws.
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	public XMLRPCException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
