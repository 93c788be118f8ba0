/*
 * Checks ExportControl.checkCipherSuites on four targets. The runtime's default client socket
 * factory, default server socket factory and a default SSLEngine are each expected to be refused.
 * A socket factory offering no cipher suites at all is expected to pass. The outcome therefore
 * depends on the suites the runtime's default context offers.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest {

    @Test
    void refusesTheRuntimesFactoriesAndEngine() throws Exception {
        SSLSocketFactory sockets = (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLServerSocketFactory servers = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        // assertThrows accepts any RuntimeException subtype, so it does not pin down which
        // exception the check uses to refuse.
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(sockets));
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(servers));
        assertThrows(RuntimeException.class,
                () -> ExportControl.checkCipherSuites(SSLContext.getDefault().createSSLEngine()));
    }

    @Test
    void passesAFactoryThatOffersNoSuites() {
        // With both suite lists empty, there is no suite for the check to refuse.
        assertDoesNotThrow(() -> ExportControl.checkCipherSuites(new NoSuitesFactory()));
    }

    /**
     * Only the two suite lists carry meaning here. Every createSocket throws, so if the check
     * tried to open a connection, assertDoesNotThrow would fail.
     */
    private static final class NoSuitesFactory extends SSLSocketFactory {
        @Override
        public String[] getDefaultCipherSuites() {
            return new String[0];
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return new String[0];
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(String host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
            throw new UnsupportedOperationException();
        }
    }
}
