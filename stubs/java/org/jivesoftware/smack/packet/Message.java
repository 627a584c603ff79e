// Stand-in for smack-core 4.0.7's org.jivesoftware.smack.packet.Message (not the library's code),
// with the app's changes to it: the types serverReply, clientReply and read, and the fields below.
// The fields travel in one child <fields xmlns="cz:msg"> of flat elements (dates in epoch ms);
// smack's stock parser hands that child to addExtension as a DefaultPacketExtension, read here.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Message extends Packet {

    public static final String FIELDS_ELEMENT = "fields";
    public static final String FIELDS_NAMESPACE = "cz:msg";

    private Type type = Type.normal;
    private String thread;
    private String language;
    private final Map<String, Subject> subjects = new LinkedHashMap<>();
    private final Map<String, Body> bodies = new LinkedHashMap<>();

    private String sender;
    private String phone;
    private int secretTime = -99;
    private Date timeStamp;
    private String toUuid;
    private String fromUuid;
    private String author;
    private String roomName;
    private String roomIcon;
    private String roomThumbnail;
    private Map<String, String> affiliatedPhones;
    private UpdateType updateType;
    private String updateUser;
    private String updateBody;
    private Date updateTimeStamp;

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        this(to);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null.");
        }
        this.type = type;
    }

    public String getSubject() {
        return getSubject(null);
    }

    public String getSubject(String language) {
        Subject subject = subjects.get(determineLanguage(language));
        return subject == null ? null : subject.subject;
    }

    public void setSubject(String subject) {
        if (subject == null) {
            subjects.remove(determineLanguage(null));
        } else {
            addSubject(null, subject);
        }
    }

    public Subject addSubject(String language, String subject) {
        Subject s = new Subject(determineLanguage(language), subject);
        subjects.put(s.language, s);
        return s;
    }

    public String getBody() {
        return getBody(null);
    }

    public String getBody(String language) {
        Body body = bodies.get(determineLanguage(language));
        return body == null ? null : body.message;
    }

    public void setBody(String body) {
        if (body == null) {
            bodies.remove(determineLanguage(null));
        } else {
            addBody(null, body);
        }
    }

    public Body addBody(String language, String body) {
        Body b = new Body(determineLanguage(language), body);
        bodies.put(b.language, b);
        return b;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    private String determineLanguage(String language) {
        if (language != null && !language.isEmpty()) {
            return language;
        }
        return this.language != null ? this.language : DEFAULT_LANGUAGE;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** -99 while no secret time is set. */
    public int getSecretTime() {
        return secretTime;
    }

    public void setSecretTime(int secretTime) {
        this.secretTime = secretTime;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getToUuid() {
        return toUuid;
    }

    public void setToUuid(String uuid) {
        toUuid = uuid;
    }

    public String getFromUuid() {
        return fromUuid;
    }

    public void setFromUuid(String uuid) {
        fromUuid = uuid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String jid) {
        author = jid;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String name) {
        roomName = name;
    }

    public String getRoomIcon() {
        return roomIcon;
    }

    public void setRoomIcon(String icon) {
        roomIcon = icon;
    }

    public String getRoomThumbnail() {
        return roomThumbnail;
    }

    public void setRoomThumbnail(String thumbnail) {
        roomThumbnail = thumbnail;
    }

    public synchronized String getAffiliatedPhone(String uuid) {
        return affiliatedPhones == null ? null : affiliatedPhones.get(uuid);
    }

    public synchronized void addAffiliatedPhone(String uuid, String phone) {
        if (affiliatedPhones == null) {
            affiliatedPhones = new LinkedHashMap<>();
        }
        affiliatedPhones.put(uuid, phone);
    }

    /** What a group update notice (a message from the group JID) reports; null for other messages. */
    public UpdateType getUpdateType() {
        return updateType;
    }

    public void setUpdate(UpdateType type, String user, String body, Date timeStamp) {
        updateType = type;
        updateUser = user;
        updateBody = body;
        updateTimeStamp = timeStamp;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public String getUpdateBody() {
        return updateBody;
    }

    /** The update's own time, else the message's. */
    public Date getUpdateTimeStamp() {
        return updateTimeStamp != null ? updateTimeStamp : getTimeStamp();
    }

    /** Takes the app's fields out of their child element; other extensions are kept as usual. */
    @Override
    public void addExtension(PacketExtension extension) {
        if (extension instanceof DefaultPacketExtension && FIELDS_ELEMENT.equals(extension.getElementName())
                && FIELDS_NAMESPACE.equals(extension.getNamespace())) {
            readFields((DefaultPacketExtension) extension);
        } else {
            super.addExtension(extension);
        }
    }

    private void readFields(DefaultPacketExtension f) {
        setSender(f.getValue("sender"));
        setPhone(f.getValue("phone"));
        setSecretTime(toInt(f.getValue("stime"), getSecretTime()));
        setTimeStamp(toDate(f.getValue("ts")));
        setToUuid(f.getValue("touuid"));
        setFromUuid(f.getValue("fromuuid"));
        setAuthor(f.getValue("author"));
        setRoomName(f.getValue("roomname"));
        setRoomIcon(f.getValue("roomicon"));
        setRoomThumbnail(f.getValue("roomthumb"));
        String phones = f.getValue("aphones");
        if (phones != null) {
            for (String pair : phones.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    addAffiliatedPhone(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        String update = f.getValue("update");
        if (update != null) {
            try {
                setUpdate(UpdateType.valueOf(update), f.getValue("updateuser"), f.getValue("updatebody"),
                        toDate(f.getValue("updatets")));
            } catch (IllegalArgumentException unknownUpdate) {
                // an update this version does not know is not an update
            }
        }
    }

    private static int toInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Date toDate(String ms) {
        try {
            return ms == null ? null : new Date(Long.parseLong(ms.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private XmlStringBuilder fieldsXML() {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("sender", getSender());
        f.put("phone", getPhone());
        f.put("stime", getSecretTime() == -99 ? null : Integer.toString(getSecretTime()));
        f.put("ts", getTimeStamp() == null ? null : Long.toString(getTimeStamp().getTime()));
        f.put("touuid", getToUuid());
        f.put("fromuuid", getFromUuid());
        f.put("author", getAuthor());
        f.put("roomname", getRoomName());
        f.put("roomicon", getRoomIcon());
        f.put("roomthumb", getRoomThumbnail());
        if (affiliatedPhones != null) {
            StringBuilder phones = new StringBuilder();
            for (Map.Entry<String, String> e : new HashMap<>(affiliatedPhones).entrySet()) {
                phones.append(phones.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(e.getValue());
            }
            f.put("aphones", phones.toString());
        }
        if (getUpdateType() != null) {
            f.put("update", getUpdateType().name());
            f.put("updateuser", getUpdateUser());
            f.put("updatebody", getUpdateBody());
            f.put("updatets", updateTimeStamp == null ? null : Long.toString(updateTimeStamp.getTime()));
        }
        XmlStringBuilder xml = new XmlStringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            xml.optElement(e.getKey(), e.getValue());
        }
        if (xml.length() == 0) {
            return xml;
        }
        return new XmlStringBuilder().halfOpenElement(FIELDS_ELEMENT).xmlnsAttribute(FIELDS_NAMESPACE)
                .rightAngelBracket().append(xml).closeElement(FIELDS_ELEMENT);
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("message").xmlnsAttribute(getXmlns()).xmllangAttribute(getLanguage());
        addCommonAttributes(xml);
        if (type != Type.normal) {
            xml.attribute("type", type.name());
        }
        xml.rightAngelBracket();
        String defaultLanguage = determineLanguage(null);
        for (Subject s : subjects.values()) {
            xml.halfOpenElement("subject").xmllangAttribute(s.language.equals(defaultLanguage) ? null : s.language)
                    .rightAngelBracket().escape(s.subject).closeElement("subject");
        }
        for (Body b : bodies.values()) {
            xml.halfOpenElement("body").xmllangAttribute(b.language.equals(defaultLanguage) ? null : b.language)
                    .rightAngelBracket().escape(b.message).closeElement("body");
        }
        xml.optElement("thread", thread);
        if (getError() != null) {
            xml.append(getError().toXML());
        }
        xml.append(getExtensionsXML());
        xml.append(fieldsXML());
        xml.closeElement("message");
        return xml;
    }

    public enum Type {
        normal, chat, groupchat, headline, error,
        /** The server's ack of a message the client sent, under the same id. */
        serverReply,
        /** The client's ack of a message it received, under the same id. */
        clientReply,
        /** The peer has read the message with this id. */
        read;

        /** Null or an unknown name give normal; case is ignored where no name matches exactly. */
        public static Type fromString(String name) {
            if (name == null) {
                return normal;
            }
            for (Type t : values()) {
                if (t.name().equals(name)) {
                    return t;
                }
            }
            for (Type t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return normal;
        }
    }

    public enum UpdateType {
        leave, join, subject, icon, admin
    }

    public static class Subject {
        private final String language;
        private final String subject;

        private Subject(String language, String subject) {
            this.language = language;
            this.subject = subject;
        }

        public String getLanguage() {
            return language;
        }

        public String getSubject() {
            return subject;
        }
    }

    public static class Body {
        private final String language;
        private final String message;

        private Body(String language, String message) {
            this.language = language;
            this.message = message;
        }

        public String getLanguage() {
            return language;
        }

        public String getMessage() {
            return message;
        }
    }
}
