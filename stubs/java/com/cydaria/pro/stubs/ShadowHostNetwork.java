/*
 * Stand-in for the host: under Robolectric, Network.openConnection(URL) fails (the sandbox lacks
 * InetAddress.getAllByNameOnNet). This shadow hands the request to the JVM's own connection, so
 * DlnaClient reaches a TV on this machine. Registered in src/test/resources/robolectric.properties
 * for the tests and PlayerLauncher.
 */
package com.cydaria.pro.stubs;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
