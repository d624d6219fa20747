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
        Jobs.web();
        assertEquals(Jobs.media("clip.ts"), new QualityResolver().resolve(Jobs.resolver("clip.ts")));
        Files.writeString(Jobs.folder.resolve("big.json"), "{\"url\":\"" + Jobs.media("clip.ts") + "\",\"pad\":\""
                + "x".repeat(32_768) + "\"}");
        Files.writeString(Jobs.folder.resolve("nourl.json"), "{\"link\":\"" + Jobs.media("clip.ts") + "\"}");
        String https = "https://127.0.0.1:" + Jobs.web.httpsPort + "/";
        for (String failed : new String[]{Jobs.resolver("missing.ts"), https + "big.json", https + "nourl.json",
                Jobs.resolver("clip.ts").replace("https:", "http:")}) {
            Exception e = assertThrows(failed, IOException.class, () -> new QualityResolver().resolve(failed));
            assertFalse(failed, e instanceof QualityResolver.Unreachable);
        }
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String unreachable = "https://127.0.0.1:" + closed + "/resolve/clip.ts";
        assertThrows(QualityResolver.Unreachable.class, () -> new QualityResolver().resolve(unreachable));
        QualityResolver cancelled = new QualityResolver();
        cancelled.cancel();
        Exception e = assertThrows(IOException.class, () -> cancelled.resolve(Jobs.resolver("clip.ts")));
        assertTrue(e.getMessage(), !(e instanceof QualityResolver.Unreachable));
    }
}
