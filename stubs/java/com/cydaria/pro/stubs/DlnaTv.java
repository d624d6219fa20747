/*
 * Stand-in for a DLNA TV (a UPnP MediaRenderer), a device this machine lacks. It plays nothing:
 * it answers SSDP searches for MediaRenderer with its LOCATION, serves its description, and keeps
 * real AVTransport state for SetAVTransportURI, Play, Pause, Stop, Seek, GetTransportInfo and
 * GetPositionInfo; the position moves while PLAYING, and a command it cannot take gets a SOAP
 * fault. stubs/tv.sh starts it inside a network namespace:
 *   java stubs/java/com/cydaria/pro/stubs/DlnaTv.java ADDRESS PORT NAME
 */
package com.cydaria.pro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class DlnaTv {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final String address, name, udn;
    private final int port;
    private String uri = "", state = "NO_MEDIA_PRESENT";
    /** The position in ms when the clock last stopped or started, and when it started. */
    private long positionMs, playingSince;

    public static void main(String[] args) throws Exception {
        DlnaTv tv = new DlnaTv(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : "Stand-in TV");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(tv.address), tv.port), 0);
        http.createContext("/description.xml", tv::description);
        http.createContext("/AVTransport/control", tv::control);
        http.start();
        System.out.println("TV " + tv.name + " at http://" + tv.address + ":" + tv.port + "/description.xml");
        tv.answerSearches();
    }

    private DlnaTv(String address, int port, String name) {
        this.address = address;
        this.port = port;
        this.name = name;
        udn = "uuid:" + java.util.UUID.nameUUIDFromBytes((address + port).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A real UPnP device also announces itself with periodic NOTIFY messages; this stub only
     * answers M-SEARCH requests.
     */
    private void answerSearches() throws IOException {
        InetAddress group = InetAddress.getByName("239.255.255.250");
        try (MulticastSocket socket = new MulticastSocket(1900)) {
            socket.joinGroup(new InetSocketAddress(group, 1900),
                    NetworkInterface.getByInetAddress(InetAddress.getByName(address)));
            byte[] buffer = new byte[8192];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!request.startsWith("M-SEARCH")) continue;
                String target = header(request, "ST");
                // A real UPnP device also answers searches for its own uuid and its service types,
                // and replies to ssdp:all with one message per type, each carrying that type as
                // ST; this stub answers only these three targets, once each, echoing the search
                // target.
                if (!RENDERER.equals(target) && !"ssdp:all".equals(target) && !"upnp:rootdevice".equals(target)) continue;
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://" + address + ":" + port + "/description.xml\r\n"
                        + "SERVER: Linux UPnP/1.0 StandIn/1.0\r\nST: " + target + "\r\n"
                        + "USN: " + udn + "::" + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                try (java.net.DatagramSocket out = new java.net.DatagramSocket(0, InetAddress.getByName(address))) {
                    out.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n"))
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        return null;
    }

    private void description(HttpExchange exchange) throws IOException {
        // The description advertises SCPDURL and eventSubURL, but only the description and control
        // paths are served, so requests for either get HttpServer's 404, unlike a real renderer.
        reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + RENDERER + "</deviceType><friendlyName>" + name + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>DLNA TV</modelName><UDN>" + udn + "</UDN>"
                + "<serviceList><service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                + "<controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL>"
                + "</service></serviceList></device></root>");
    }

    private synchronized void control(HttpExchange exchange) throws IOException {
        Document request;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
        } catch (Exception e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        org.w3c.dom.Node call = request.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
        while (call != null && call.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) call = call.getNextSibling();
        String action = call == null ? "" : call.getLocalName();
        long now = System.nanoTime() / 1_000_000L;
        String result = "";
        switch (action) {
            case "SetAVTransportURI":
                String next = argument(request, "CurrentURI");
                if (next.isEmpty()) {
                    fault(exchange, 402, "Invalid Args");
                    return;
                }
                uri = next;
                state = "STOPPED";
                positionMs = 0;
                break;
            case "Play":
                if (uri.isEmpty()) {
                    fault(exchange, 701, "Transition not available");
                    return;
                }
                if (!state.equals("PLAYING")) playingSince = now;
                state = "PLAYING";
                break;
            case "Pause":
                if (!state.equals("PLAYING")) {
                    fault(exchange, 701, "Transition not available");
                    return;
                }
                positionMs = position(now);
                state = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                if (!uri.isEmpty()) state = "STOPPED";
                positionMs = 0;
                break;
            case "Seek":
                String[] time = argument(request, "Target").split(":");
                // Only REL_TIME targets in H:MM:SS form are accepted; the other seek units that
                // AVTransport defines get fault 710 here.
                if (uri.isEmpty() || !"REL_TIME".equals(argument(request, "Unit")) || time.length != 3) {
                    fault(exchange, 710, "Seek mode not supported");
                    return;
                }
                positionMs = Math.round((Long.parseLong(time[0]) * 3600 + Long.parseLong(time[1]) * 60
                        + Double.parseDouble(time[2])) * 1000);
                playingSince = now;
                break;
            case "GetTransportInfo":
                result = "<CurrentTransportState>" + state + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                break;
            case "GetPositionInfo":
                String rel = time(position(now));
                // TrackDuration is always 0:00:00 here, where a real renderer reports the length
                // of the media.
                result = "<Track>" + (uri.isEmpty() ? 0 : 1) + "</Track><TrackDuration>0:00:00</TrackDuration>"
                        + "<TrackMetaData></TrackMetaData><TrackURI>" + escape(uri) + "</TrackURI>"
                        + "<RelTime>" + rel + "</RelTime><AbsTime>" + rel + "</AbsTime>"
                        + "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
                break;
            default:
                fault(exchange, 401, "Invalid Action");
                return;
        }
        reply(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\">" + result
                + "</u:" + action + "Response>"));
    }

    private long position(long now) {
        return state.equals("PLAYING") ? positionMs + now - playingSince : positionMs;
    }

    private static String argument(Document request, String name) {
        NodeList nodes = request.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                + "</s:Body></s:Envelope>";
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
