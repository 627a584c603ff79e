// Part of the stub server's stand-in for the app's group server: a small XML element tree read with
// StAX from an XMPP stream and written back as text, so stanzas can be copied with a few changes.
package stubserver;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An element: its name as written, its namespace, the declarations and attributes written on it, children. */
final class Xml {
    final String name;
    final String ns;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Object> children = new ArrayList<>();

    /** An element in the stream's default namespace (no declaration written). */
    Xml(String name) {
        this(name, null);
    }

    private Xml(String name, String ns) {
        this.name = name;
        this.ns = ns;
    }

    /** An element that declares ns as its default namespace. */
    static Xml of(String name, String ns) {
        return new Xml(name, ns).attr("xmlns", ns);
    }

    /** Reads the element whose start tag the reader stands on, up to and including its end tag. */
    static Xml read(XMLStreamReader r) throws XMLStreamException {
        String prefix = r.getPrefix();
        Xml x = new Xml(prefix == null || prefix.isEmpty() ? r.getLocalName() : prefix + ":" + r.getLocalName(),
                r.getNamespaceURI());
        for (int i = 0; i < r.getNamespaceCount(); i++) {
            String p = r.getNamespacePrefix(i);
            x.attrs.put(p == null || p.isEmpty() ? "xmlns" : "xmlns:" + p, r.getNamespaceURI(i));
        }
        for (int i = 0; i < r.getAttributeCount(); i++) {
            String p = r.getAttributePrefix(i);
            x.attrs.put(p == null || p.isEmpty() ? r.getAttributeLocalName(i) : p + ":" + r.getAttributeLocalName(i),
                    r.getAttributeValue(i));
        }
        while (true) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                x.children.add(read(r));
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
                    || event == XMLStreamConstants.SPACE) {
                x.children.add(r.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                return x;
            }
        }
    }

    String local() {
        return name.substring(name.indexOf(':') + 1);
    }

    String attr(String key) {
        return attrs.get(key);
    }

    Xml attr(String key, String value) {
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value);
        }
        return this;
    }

    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    Xml text(String text) {
        children.add(text);
        return this;
    }

    /** Adds <name>text</name> unless text is null. */
    Xml add(String name, String text) {
        return text == null ? this : add(new Xml(name).text(text));
    }

    /** Replaces the child elements called name by <name>text</name>. */
    Xml set(String name, String text) {
        children.removeIf(c -> c instanceof Xml && ((Xml) c).local().equals(name));
        return add(name, text);
    }

    /** The first child element with this local name (and namespace, unless null). */
    Xml child(String local, String namespace) {
        for (Object c : children) {
            if (c instanceof Xml && ((Xml) c).local().equals(local)
                    && (namespace == null || namespace.equals(((Xml) c).ns))) {
                return (Xml) c;
            }
        }
        return null;
    }

    Xml firstChild() {
        for (Object c : children) {
            if (c instanceof Xml) {
                return (Xml) c;
            }
        }
        return null;
    }

    String text() {
        StringBuilder out = new StringBuilder();
        for (Object c : children) {
            if (c instanceof String) {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            out.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
        }
        if (children.isEmpty()) {
            return out.append("/>").toString();
        }
        out.append('>');
        for (Object c : children) {
            out.append(c instanceof Xml ? c.toString() : escape((String) c));
        }
        return out.append("</").append(name).append('>').toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
