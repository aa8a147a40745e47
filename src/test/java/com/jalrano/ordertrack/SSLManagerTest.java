/*
 * Checks that the SSLContext from SSLManager.getSSLContext, with its flag set to true, completes a
 * TLS handshake with the TrackingServer's real-time port on localhost. It also checks that the
 * server's certificate names CN=localhost.
 */
package com.jalrano.ordertrack;

import static org.junit.Assert.assertEquals;

import com.jalrano.ordertrack.util.SSLManager;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class SSLManagerTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void thePinnedContextCompletesAHandshakeWithTheBundledCertificatesServer() throws Exception {
        try (SSLSocket socket = (SSLSocket) SSLManager.getSSLContext(RuntimeEnvironment.getApplication(), true)
                .getSocketFactory().createSocket("localhost", TrackingServer.REALTIME_PORT)) {
            socket.startHandshake();
            // In JSSE the peer's own certificate comes first in getPeerCertificates(), so index 0
            // is the server's certificate.
            assertEquals("CN=localhost",
                    ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
        }
    }
}
