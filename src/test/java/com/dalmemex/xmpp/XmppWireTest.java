package com.dalmemex.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmemex.xmpp.extension.DalmemexPacketExtension;
import com.dalmemex.xmpp.extension.DalmemexPacketExtensionProvider;
import com.dalmemex.xmpp.packet.MUCGroupInfo;
import com.dalmemex.xmpp.provider.DalmemexProviderManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Date;

/**
 * Stanzas as the app's Smack reads them off the wire.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppWireTest {

    private static XmlPullParser parserAt(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.newXmppParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        return parser;
    }

    private static Message roundTrip(Message message) throws Exception {
        return PacketParserUtils.parseMessage(parserAt(message.toXML().toString()));
    }

    @Test
    public void appMessageTypesAndFieldsSurviveTheWire() throws Exception {
        for (Message.Type type : new Message.Type[] {Message.Type.serverReply, Message.Type.clientReply, Message.Type.read}) {
            Message ack = new Message("a@example.org", type);
            ack.setPacketID("id-1");
            Message back = roundTrip(ack);
            assertEquals(type, back.getType());
            assertEquals("id-1", back.getPacketID());
            assertNull(back.getUpdateType());
            assertEquals(-99, back.getSecretTime());
        }

        ProviderManager.addExtensionProvider("cz", "cz:ext", new DalmemexPacketExtensionProvider());
        Message group = new Message("me@example.org", Message.Type.chat);
        group.setBody("hi <all> & you");
        group.setSender("+15550100");
        group.setSecretTime(30);
        group.setTimeStamp(new Date(1420070400123L));
        group.setUpdate(Message.UpdateType.subject, "u7", "New name", new Date(1420070400456L));
        DalmemexPacketExtension cz = new DalmemexPacketExtension("cz", "cz:ext", "image");
        cz.setValue("url", "http://h/p.jpg");
        group.addExtension(cz);

        Message back = roundTrip(group);
        assertEquals(Message.Type.chat, back.getType());
        assertEquals("hi <all> & you", back.getBody());
        assertEquals("+15550100", back.getSender());
        assertEquals(30, back.getSecretTime());
        assertEquals(1420070400123L, back.getTimeStamp().getTime());
        assertEquals(Message.UpdateType.subject, back.getUpdateType());
        assertEquals("u7", back.getUpdateUser());
        assertEquals("New name", back.getUpdateBody());
        assertEquals(1420070400456L, back.getUpdateTimeStamp().getTime());
        DalmemexPacketExtension ext = back.getExtension("cz", "cz:ext");
        assertEquals(2, ext.getType());
        assertEquals("http://h/p.jpg", ext.getValue("url"));
        assertNull(back.getExtension("fields", "cz:msg"));
    }

    @Test
    public void unknownTypeIsNormalAndUpdateWithoutOwnTimeTakesTheMessageTime() throws Exception {
        Message m = PacketParserUtils.parseMessage(parserAt("<message from='grp-1@g.example.org' type='bogus'>"
                + "<fields xmlns='cz:msg'><ts>5000</ts><update>leave</update><updateuser>u2</updateuser></fields></message>"));
        assertEquals(Message.Type.normal, m.getType());
        assertEquals(Message.UpdateType.leave, m.getUpdateType());
        assertEquals(5000L, m.getUpdateTimeStamp().getTime());
    }

    @Test
    public void groupInfoReplyParsesIntoMucGroupInfo() throws Exception {
        DalmemexProviderManager.initDalmemexCustomProvider();
        IQ iq = PacketParserUtils.parseIQ(parserAt("<iq type='result' id='g1' from='grp-1@g.example.org'>"
                + "<query xmlns='http://jabber.org/protocol/muc#groupinfo'><subject>Team</subject>"
                + "<icon>http://h/i.png</icon><members><m>x</m></members><thumbnail>http://h/t.png</thumbnail>"
                + "<timestamp>2015-01-01T00:00:00.000Z</timestamp></query></iq>"), null);
        assertTrue(iq instanceof MUCGroupInfo);
        MUCGroupInfo info = (MUCGroupInfo) iq;
        assertEquals("grp-1@g.example.org", info.getFrom());
        assertEquals("Team", info.getSubject());
        assertEquals("http://h/i.png", info.getIcon());
        assertEquals("http://h/t.png", info.getThumbnail());
        assertEquals(1420070400000L, info.getTimestamp().getTime());
    }
}
