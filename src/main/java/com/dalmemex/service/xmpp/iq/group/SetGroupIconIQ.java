/*
 * Builds the custom XMPP IQ that sets a group's image and thumbnail URLs, and parses replies to
 * it. The three-argument constructor makes a SET request whose payload is a JSON object holding
 * both URLs, and getChildElementXML writes that JSON as escaped text inside a query element in the
 * cz_group#icon namespace. Any other type is written as an empty query element followed by
 * buildResultTag(). Provider goes the other way: it stores query text through setQueryString and
 * hands a result element to DalmemexPacketParserUtils.parseResultTag.
 */
package com.dalmemex.service.xmpp.iq.group;

import com.dalmemex.service.util.DalmemexJsonHelper;
import com.dalmemex.service.util.JsonObjectBuilder;
import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.dalmemex.service.xmpp.iq.utils.DalmemexPacketParserUtils;
import com.dalmemex.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetGroupIconIQ extends DalmemexBaseIQ {
	public static final String NAME_SPACE = "cz_group#icon";
	private JSONObject payload;

	public SetGroupIconIQ() {
	}

	/**
	 * The SET type chosen here is what makes getChildElementXML send the URL payload instead of a
	 * result tag.
	 */
	public SetGroupIconIQ(String to, String groupImageUrl, String groupThumbnailUrl) {
		setTo(to);
		setType(IQ.Type.SET);
		JsonObjectBuilder builder = new JsonObjectBuilder();
		builder.putString("group_image_url", groupImageUrl);
		builder.putString("group_thumbnail_url", groupThumbnailUrl);
		this.payload = builder.build();
	}

	@Override
	public String getNameSpace() {
		return NAME_SPACE;
	}

	@Override
	public String getChildElementXML() {

		StringBuilder builder = new StringBuilder();

		if (getType() == IQ.Type.SET) {
			builder.append("<query xmlns=\"" + getNameSpace() + "\">");
			// Escaping turns the JSON's quotes and any &, < or > in the URLs into entities, so the
			// payload stays text inside query and does not become markup.
			builder.append(StringUtils.escapeForXML(payload.toString()));
			builder.append("</query>");
		}
		else {
			builder.append("<query xmlns=\"" + getNameSpace() + "\"/>");
			builder.append(buildResultTag());
		}

		return builder.toString();
	}

	@Override
	public void setQueryString(String input) {
		this.payload = DalmemexJsonHelper.stringToJSONObject(input);
	}

	public static class Provider implements IQProvider {

		@Override
		public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {

			SetGroupIconIQ iq = new SetGroupIconIQ();

			// elementName starts as the element the parser sits on when called, so text that comes
			// directly inside that element is matched before any nested start tag is seen; for
			// query, that text becomes the payload.
			String elementName = parser.getName();
			boolean done = false;

			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					Log.v("SetGroupIconIQ", "XmlPullParser.START_TAG");
					elementName = parser.getName();
					Log.v("SetGroupIconIQ", "elementName = ", elementName);

					if (elementName.equals("result")) {
						DalmemexPacketParserUtils.parseResultTag("SetGroupIconIQ", iq, parser);
					}
				}
				else if (eventType == XmlPullParser.TEXT) {
					if (elementName.equals("query")) {
						iq.setQueryString(parser.getText());
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					Log.v("SetGroupIconIQ", "XmlPullParser.END_TAG , element name = ", parser.getName());

					// Parsing ends at the first closing result or error tag, and the partly filled
					// IQ is returned then.
					if (parser.getName().equals("result") || parser.getName().equals("error")) {
						done = true;
					}
				}
			}

			return iq;
		}
	}
}
