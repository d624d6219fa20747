/*
 * Unit tests for DlnaProtocol: finding the AVTransport device in a description, building SOAP and
 * DIDL-Lite strings that read back through xml() and text(), and converting times in both
 * directions.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class DlnaProtocolTest {
    /**
     * The root device holds an embedded device whose second service is AVTransport:2 with a
     * relative control URL, so the inner device must be chosen and the URL resolved.
     */
    private static final String DESCRIPTION = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
            + "<friendlyName>Salon</friendlyName><UDN>uuid:tv-1</UDN><deviceList><device><friendlyName>Inner"
            + "</friendlyName><UDN>uuid:tv-2</UDN><serviceList><service>"
            + "<serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/rc</controlURL>"
            + "</service><service><serviceType>urn:schemas-upnp-org:service:AVTransport:2</serviceType>"
            + "<controlURL>control/av</controlURL></service></serviceList></device></deviceList></device></root>";

    @Test
    public void descriptionsGiveTheAvTransportDevice() throws Exception {
        DlnaProtocol.Device device = DlnaProtocol.device(URI.create("http://10.0.0.5:49152/dev/desc.xml"), DESCRIPTION);
        assertEquals("uuid:tv-2", device.id);
        assertEquals("Inner", device.name);
        // control/av resolves against the /dev/ directory of the description URL.
        assertEquals(URI.create("http://10.0.0.5:49152/dev/control/av"), device.control);
        assertEquals("urn:schemas-upnp-org:service:AVTransport:2", device.serviceType);
        // Once the AVTransport service is renamed, device() gives null.
        assertNull(DlnaProtocol.device(URI.create("http://10.0.0.5/d.xml"),
                DESCRIPTION.replace("AVTransport", "ConnectionManager")));
    }

    @Test
    public void envelopesKeepOrderAndEscapeAndRepliesAreRead() throws Exception {
        // A LinkedHashMap keeps InstanceID before CurrentURI.
        Map<String, String> arguments = new LinkedHashMap<>();
        arguments.put("InstanceID", "0");
        arguments.put("CurrentURI", "http://h/a?x=1&y=<2>");
        String body = DlnaProtocol.envelope("urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", arguments);
        // The &, < and > in the value come out escaped, and reading back with text() restores
        // them.
        assertTrue(body, body.contains("<InstanceID>0</InstanceID><CurrentURI>http://h/a?x=1&amp;y=&lt;2&gt;</CurrentURI>"));
        assertEquals("http://h/a?x=1&y=<2>", DlnaProtocol.text(DlnaProtocol.xml(body), "CurrentURI"));
        // An absent reply element makes text() throw.
        assertThrows(Exception.class, () -> DlnaProtocol.text(DlnaProtocol.xml(body), "CurrentTransportState"));
        String metadata = DlnaProtocol.metadata(new CastVideo("http://h/a.ts", "Tom & Jerry", null, false, 0));
        // text() matches by local name, so dc:title is found as title, and the escaped ampersand
        // reads back plain.
        assertEquals("Tom & Jerry", DlnaProtocol.text(DlnaProtocol.xml(metadata), "title"));
        // With no supplied type, a .ts address gives video/mp2t in protocolInfo.
        assertTrue(metadata.contains("protocolInfo=\"http-get:*:video/mp2t:*\""));
        assertEquals("object.item.videoItem", DlnaProtocol.text(DlnaProtocol.xml(metadata), "class"));
    }

    @Test
    public void timesConvertBothWays() {
        assertEquals(3_723_500, DlnaProtocol.position("1:02:03.5"));
        assertEquals(45_296_000, DlnaProtocol.position("12:34:56"));
        // Milliseconds are truncated, not rounded: 3723999 still prints 1:02:03.
        assertEquals("1:02:03", DlnaProtocol.time(3_723_999));
        assertEquals("0:00:00", DlnaProtocol.time(-5));
        // A wrong part count and 75 seconds are each refused.
        for (String bad : new String[]{"NOT_IMPLEMENTED", "1:02", "0:00:75"})
            assertThrows(bad, IllegalArgumentException.class, () -> DlnaProtocol.position(bad));
    }
}
