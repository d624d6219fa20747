/*
 * Exercises QualityResolver.resolve against the shared WebStandIn's HTTPS resolve path, whose JSON
 * answer carries the url to return. Failures must come in two kinds a caller can tell apart:
 * QualityResolver.Unreachable when nothing answers on the port, and any other IOException when a
 * server answers but the result cannot be used, or when the call was cancelled.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

public class QualityResolverTest {
    @Test
    public void resolvesOverHttpsOnlyAndTellsUnreachableFromFailed() throws Exception {
        PlayerHarness.web();
        assertEquals(PlayerHarness.media("clip.ts"), new QualityResolver().resolve(PlayerHarness.resolver("clip.ts")));
        // A body of more than 32 KiB must be refused even though it holds a valid url.
        Files.writeString(PlayerHarness.folder.resolve("big.json"), "{\"url\":\"" + PlayerHarness.media("clip.ts") + "\",\"pad\":\""
                + "x".repeat(32_768) + "\"}");
        // A JSON object with no url field must fail.
        Files.writeString(PlayerHarness.folder.resolve("nourl.json"), "{\"link\":\"" + PlayerHarness.media("clip.ts") + "\"}");
        String https = "https://127.0.0.1:" + PlayerHarness.web.httpsPort + "/";
        // Each of these reaches a server, so it must fail as a plain IOException; the last is the
        // working resolver path over plain HTTP.
        for (String failed : new String[]{PlayerHarness.resolver("missing.ts"), https + "big.json", https + "nourl.json",
                PlayerHarness.resolver("clip.ts").replace("https:", "http:")}) {
            Exception e = assertThrows(failed, IOException.class, () -> new QualityResolver().resolve(failed));
            assertFalse(failed, e instanceof QualityResolver.Unreachable);
        }
        int closed;
        // Binding port 0 and closing the socket yields a port number that nothing listens on, so a
        // connection there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String unreachable = "https://127.0.0.1:" + closed + "/resolve/clip.ts";
        assertThrows(QualityResolver.Unreachable.class, () -> new QualityResolver().resolve(unreachable));
        QualityResolver cancelled = new QualityResolver();
        // cancel before resolve must make resolve fail, and not as Unreachable.
        cancelled.cancel();
        Exception e = assertThrows(IOException.class, () -> cancelled.resolve(PlayerHarness.resolver("clip.ts")));
        assertTrue(e.getMessage(), !(e instanceof QualityResolver.Unreachable));
    }
}
