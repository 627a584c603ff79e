/*
 * Accepts a packet only when it is a Message whose type equals one of the two types given to the
 * constructor; every other packet is rejected.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MessageTypeFilter2 implements PacketFilter {

    private final Message.Type firstType;
    private final Message.Type secondType;

    /**
     * Passing the same type for both arguments makes the filter match that single type.
     */
    public MessageTypeFilter2(Message.Type type1, Message.Type type2) {
        this.firstType = type1;
        this.secondType = type2;
    }

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof Message
                ? ((Message) packet).getType().equals(firstType)
                || ((Message) packet).getType().equals(secondType)
                : false;
    }
}
