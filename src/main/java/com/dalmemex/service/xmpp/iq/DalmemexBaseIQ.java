/*
 * Shared base for the app's custom Smack IQ packets. Subclasses supply the namespace and build the
 * child XML. This class holds the reply state that providers fill and serializers read back. The
 * status code lives in mStatusCode and the text in mAlertMsg. The deprecated accessors and the
 * result accessors both read and write those same two fields, so either pair sees the other's
 * writes. buildResultTag turns that state into a result element, and processResultStr loads it
 * from a JSON string instead.
 */
package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

import com.dalmemex.service.util.DalmemexJsonHelper;
import com.dalmemex.service.xmpp.ChatServer;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public abstract class DalmemexBaseIQ extends IQ {

	public static final String RESULT_ATTRIBUTE_CODE = "code";
	public static final String RESULT_ATTRIBUTE_TEXT = "text";
	public static final String TAG_RESULT = "result";
	public static final String TAG_QUERY  = "query";
	/**
	 * Stays -1 until something sets it, so a result tag written before any code is set carries
	 * code="-1".
	 */
	protected int mStatusCode = -1;
	protected final String DOMAIN = ChatServer.DOMAIN;
	
	public String mResultBody = "";
	protected String mQueryStr ="";
	protected String mResultStr = "";
	protected String XML_NS = " xmlns=";
	
	@Deprecated
	protected final String KEY_ALERT = "alert";
	@Deprecated
	protected static final String KEY_RESPONSE_CODE = "resp";
	protected String mAlertMsg = "";
	
	public abstract String getNameSpace();
	
	public int getStatusCode() {
		return mStatusCode;
	}
	
	@Deprecated
	protected final void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}

	@Deprecated
	public String getAlertMessage() {
		return mAlertMsg;
	}
	
	@Deprecated
	protected final void setAlertMessage(String alertMsg) {
		mAlertMsg = alertMsg;
	}
	
	public String getResultBody(){
		return mResultBody;
	}
	
	public final void setResultBody(String resultBody){
		mResultBody = resultBody;
	}
	
	public String getQueryString(){
		return mQueryStr;
	}
	
	public void setQueryString(String queryStr){
		mQueryStr = queryStr;
	}
	
	public void setResultCode(int resultCode){
		mStatusCode = resultCode;
	}
	
	public int getResultCode(){
		return mStatusCode;
	}
	
	public void setResultText(String resultText){
		mAlertMsg = resultText;
	}
	
	public String getResultText(){
		return mAlertMsg;
	}
	/**
	 * Keys missing from the JSON leave the current code and text unchanged; for example
	 * {"resp":200} updates only the code.
	 */
	public void processResultStr(String str){
		JSONObject jo = DalmemexJsonHelper.stringToJSONObject(str);
		if(jo.has(KEY_RESPONSE_CODE)) mStatusCode = DalmemexJsonHelper.getInt(jo, KEY_RESPONSE_CODE);
		if(jo.has(KEY_ALERT)) mAlertMsg = DalmemexJsonHelper.getString(jo, KEY_ALERT);
	}
	
	/**
	 * The tag always self-closes and never includes mResultBody. The text attribute is
	 * HTML-encoded and dropped when empty, so code 200 with text a&b gives <result code="200"
	 * text="a&amp;b"/>.
	 */
	public String buildResultTag(){
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(DalmemexBaseIQ.TAG_RESULT).append(" ").append(DalmemexBaseIQ.RESULT_ATTRIBUTE_CODE);
		sb.append("=\""+getResultCode()+"\"");
		if(TextUtils.isEmpty(getResultText())){
			sb.append("/>");
		}else{
			sb.append(" ").append(DalmemexBaseIQ.RESULT_ATTRIBUTE_TEXT).append("=\"");
			sb.append(TextUtils.htmlEncode(getResultText())).append("\"/>");
		}
		return sb.toString();
	}
}
