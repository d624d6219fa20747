/*
 * Checks LiveStreamDataSource at two levels. In a launched PlayerActivity, a live feed on the
 * shared WebStandIn must keep being reopened while the live badge stays visible. Read directly
 * against a local HttpServer, a first response cut short followed by a second that repeats earlier
 * frames must come out as one unbroken stream. The first test counts server connections, and the
 * second compares raw bytes, so both the reconnect and the dropped repeat must be invisible to the
 * reader.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;

import com.cydaria.pro.stubs.PlayerLauncher;
import com.cydaria.pro.stubs.WebStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamDataSourceTest {
    @Test
    public void aLiveFeedThatClosesIsReopenedWhileLiveShows() throws Exception {
        WebStandIn web = PlayerHarness.web();
        // liveConnections belongs to the cached WebStandIn and so carries counts from other tests;
        // only connections made after this point are counted.
        int before = web.liveConnections.get();
        PlayerActivity activity = PlayerHarness.launch("stream_url", "http://127.0.0.1:" + web.httpPort + "/live/feed",
                "stream_live", true, "ui_language", "en");
        assertTrue(PlayerHarness.shows(activity, "● LIVE", 10_000));
        boolean[] live = {true};
        // Polls for up to 25 s, AND-ing in each time whether the badge is shown, so one pass
        // without it fails the final assertion; the loop ends once three more connections have
        // been made.
        assertTrue(PlayerLauncher.runUntil(25_000, () -> {
            live[0] &= PlayerLauncher.texts(activity).contains("● LIVE");
            return web.liveConnections.get() - before >= 3;
        }));
        assertTrue(live[0]);
    }

    @Test
    public void aReconnectThatReplaysDeliversEachPacketOnce() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> {
            // The first connection ends after frame 9; the next starts again at frame 5.
            byte[] body = connections.getAndIncrement() == 0
                    ? WebStandIn.transportStream(0, 10) : WebStandIn.transportStream(5, 15);
            // A fixed Content-Length ends each connection once its body is sent, so the source
            // must reopen to get more data.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            LiveStreamDataSource source = (LiveStreamDataSource) new LiveStreamDataSource.Factory(
                    new DefaultHttpDataSource.Factory()).createDataSource();
            Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            // LENGTH_UNSET means the source reports no known length for the feed.
            assertEquals(C.LENGTH_UNSET, source.open(new DataSpec(uri)));
            // The server sends frames 0 to 9 and then 5 to 19, and the reader must see frames 0 to
            // 19 exactly once.
            byte[] expected = WebStandIn.transportStream(0, 20), buffer = new byte[1000];
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            while (received.size() < expected.length) {
                int read = source.read(buffer, 0, Math.min(buffer.length, expected.length - received.size()));
                received.write(buffer, 0, read);
            }
            source.close();
            assertArrayEquals(expected, received.toByteArray());
            // Exactly two connections: the second body already reaches frame 19, so no third open
            // is expected.
            assertEquals(2, connections.get());
        } finally {
            server.stop(0);
        }
    }
}
