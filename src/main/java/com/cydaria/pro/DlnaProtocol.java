/*
 * Builds and reads the text a UPnP AVTransport control point exchanges with a renderer. device()
 * picks the first AVTransport service out of a device description, envelope() and metadata() build
 * the SOAP request and DIDL-Lite strings, xml() and text() read replies, and position() and time()
 * convert between milliseconds and H:MM:SS strings. All methods are static and keep no state.
 * Argument values, the service type and the video's title, type and address pass through escape()
 * before they enter markup.
 */
package com.cydaria.pro;

import java.io.StringReader;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** UPnP device descriptions, AVTransport SOAP bodies and the DLNA time format. */
final class DlnaProtocol {
    private DlnaProtocol() {
    }

    /**
     * One renderer found in a description; id and name fall back to parts of the location when the
     * description lacks them.
     */
    static final class Device {
        /** The device's UDN. */
        final String id;
        final String name;
        /** The absolute AVTransport control URL. */
        final URI control;
        /** The AVTransport service type as the device states it, for example version 1 or 2. */
        final String serviceType;

        Device(String id, String name, URI control, String serviceType) {
            this.id = id;
            this.name = name;
            this.control = control;
            this.serviceType = serviceType;
        }
    }

    /**
     * Returns null when the description has no AVTransport service. A relative control URL
     * resolves against the description's location.
     */
    static Device device(URI location, String description) throws Exception {
        Document document = xml(description);
        // A wildcard namespace with a local name matches service elements whatever namespace the
        // description declares, in document order, so services of embedded devices are searched
        // too and the first AVTransport service wins.
        NodeList services = document.getElementsByTagNameNS("*", "service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = child(service, "serviceType");
            String control = child(service, "controlURL");
            // The prefix test accepts any AVTransport version, so AVTransport:1 and AVTransport:2
            // both pass; services without a type or control URL are skipped.
            if (type == null || control == null
                    || !type.startsWith("urn:schemas-upnp-org:service:AVTransport:")) continue;
            // A service sits inside serviceList inside its device, so two steps up reach the
            // device that owns it; in the test description that is the inner device (uuid:tv-2,
            // Inner), not the root.
            Element device = (Element) service.getParentNode().getParentNode();
            String name = child(device, "friendlyName");
            String udn = child(device, "UDN");
            return new Device(udn == null ? location.toString() : udn,
                    name == null || name.isEmpty() ? location.getHost() : name,
                    location.resolve(control), type);
        }
        return null;
    }

    /**
     * Only direct child elements are examined, matched by local name, so the friendlyName of a
     * nested device is not taken for its parent's; the text comes back trimmed.
     */
    private static String child(Element parent, String name) {
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && name.equals(node.getLocalName()))
                return node.getTextContent().trim();
        return null;
    }

    /** The SOAP request body, arguments in the given order and values XML-escaped. */
    static String envelope(String serviceType, String action, Map<String, String> arguments) {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + escape(serviceType) + "\">");
        // Arguments are written in the map's iteration order, so a LinkedHashMap keeps the order
        // the action expects; only the values are escaped.
        for (Map.Entry<String, String> argument : arguments.entrySet())
            body.append('<').append(argument.getKey()).append('>').append(escape(argument.getValue()))
                    .append("</").append(argument.getKey()).append('>');
        return body.append("</u:").append(action).append("></s:Body></s:Envelope>").toString();
    }

    static Document xml(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets getElementsByTagNameNS and getLocalName match by local
        // name elsewhere in this class.
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    /** The text of the first element with this local name; a missing element is an error. */
    static String text(Document document, String name) throws Exception {
        // Any namespace matches, so a reply element is found whatever prefix the device uses; only
        // the first match counts.
        NodeList nodes = document.getElementsByTagNameNS("*", name);
        if (nodes.getLength() == 0) throw new IllegalStateException("Missing " + name);
        return nodes.item(0).getTextContent().trim();
    }

    /** "H+:MM:SS" with an optional fraction, in ms: "1:02:03.5" gives 3723500. */
    static long position(String relTime) {
        // Splits into hours, minutes and seconds; only the seconds part may carry a fraction.
        String[] parts = relTime.trim().split(":");
        // Texts such as NOT_IMPLEMENTED or 1:02 give the wrong number of parts and are refused.
        if (parts.length != 3) throw new IllegalArgumentException("Bad time " + relTime);
        double seconds = Double.parseDouble(parts[2]);
        if (seconds < 0 || seconds >= 60) throw new IllegalArgumentException("Bad time " + relTime);
        // A non-numeric part throws NumberFormatException, itself an IllegalArgumentException.
        // Worked: 1:02:03.5 gives (3600 + 120) × 1000 + round(3500.0) = 3723500.
        return (Long.parseLong(parts[0]) * 3600L + Long.parseLong(parts[1]) * 60L) * 1000L
                + Math.round(seconds * 1000D);
    }

    /** ms to "H:MM:SS": 3723500 gives "1:02:03". */
    static String time(long ms) {
        // Negative input clamps to zero and milliseconds are truncated: 3723999 becomes 3723 s,
        // printed 1:02:03. Hours do not wrap, and Locale.ROOT keeps the digits ASCII.
        long seconds = Math.max(0L, ms) / 1000L;
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }

    /** DIDL-Lite for CurrentURIMetaData, whose res carries the video's content type. */
    static String metadata(CastVideo video) {
        // The item uses fixed ids and the videoItem class; protocolInfo has the form
        // http-get:*:type:*, so a transport stream gives http-get:*:video/mp2t:*.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + escape(video.title) + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + escape(video.contentType) + ":*\">"
                + escape(video.address) + "</res></item></DIDL-Lite>";
    }

    private static String escape(String value) {
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
