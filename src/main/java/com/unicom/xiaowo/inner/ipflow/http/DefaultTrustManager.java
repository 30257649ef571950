/*
 * Wraps the platform's default X509 trust manager and forwards every certificate check and issuer
 * query to it, so TLS connections built by TlsSocketFactory accept exactly the chains the system
 * trust store accepts.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 使用系统默认信任库校验证书
 */
class DefaultTrustManager implements X509TrustManager {
    final TlsSocketFactory factory;
    private final X509TrustManager systemTrustManager;

    DefaultTrustManager(TlsSocketFactory factory) throws GeneralSecurityException {
        this.factory = factory;
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory load the system default CA store rather than a
        // custom one.
        trustManagerFactory.init((KeyStore) null);
        this.systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }


    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        systemTrustManager.checkClientTrusted(chain, authType);
    }


    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A CertificateException from the delegate propagates unchanged and aborts the TLS
        // handshake.
        systemTrustManager.checkServerTrusted(chain, authType);
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return systemTrustManager.getAcceptedIssuers();
    }
}
