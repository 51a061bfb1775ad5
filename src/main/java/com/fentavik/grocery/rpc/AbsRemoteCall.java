package com.fentavik.grocery.rpc;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SecurityUtils;

import java.util.HashMap;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

/**
 * One XML-RPC call: the parameters in _params, signed, go as a single struct to getMethodName() at
 * getServerURL(); the struct the server answers is kept in _result and read through getValue and
 * getObject.
 */
public abstract class AbsRemoteCall {
	public static final String SIGNATURE = "signature";

	protected Map<String, Object> _params = new HashMap<String, Object>();
	protected Map<String, Object> _result = null;

	protected abstract String getServerURL();

	protected abstract String getMethodName();

	protected XMLRPCClient newXMLRPCClient() {
		return new XMLRPCClient(getServerURL());
	}

	protected String getStringToSign(Map<String, Object> params) {
		return getMethodName();
	}

	/** Adds the parameters every call of this kind carries. */
	protected void prepareParams(Map<String, Object> params) {
	}

	/**
	 * @return <code>true</code> when the server answered with a struct, <code>false</code> when the
	 * call failed (no connection, a fault, or another answer).
	 */
	@SuppressWarnings("unchecked")
	public boolean run() {
		_result = null;
		prepareParams(_params);
		_params.put(SIGNATURE, SecurityUtils.md5(getStringToSign(_params)));
		try {
			Object result = newXMLRPCClient().call(getMethodName(), _params);
			if (result instanceof Map) {
				_result = (Map<String, Object>) result;
			}
		} catch (XMLRPCException e) {
			MightyLog.d("sync", getMethodName() + " failed: " + e.getMessage());
		}
		return _result != null;
	}

	/** The value of key in the last answer, or null. */
	public Object getObject(String key) {
		return _result == null ? null : _result.get(key);
	}

	/** The value of key in the last answer as a string, or null. */
	public String getValue(String key) {
		Object value = getObject(key);
		return value == null ? null : value.toString();
	}
}
