/*
 * Apache SSLSocketFactory subclass whose sockets come from its own TLS SSLContext, initialised
 * with DefaultTrustManager and no client key, so certificate checks use the system trust store
 * instead of the keystore passed to super.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    SSLContext sslContext;

    public TlsSocketFactory(KeyStore truststore) throws GeneralSecurityException {
        super(truststore);
        this.sslContext = SSLContext.getInstance("TLS");
        TrustManager[] trustManagers = new TrustManager[]{new DefaultTrustManager(this)};
        // Null key managers mean no client certificate is offered; a null SecureRandom uses the
        // platform default.
        this.sslContext.init(null, trustManagers, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // layered sockets do not pass through connectSocket, so the host is checked here
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return this.sslContext.getSocketFactory().createSocket();
    }
}
