package se.pelrabex.certificates.impl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets a plain X509TrustManager serve where an X509ExtendedTrustManager is needed. The forms with a
 * socket or an engine go to the wrapped manager's same forms when it has them, so its host name and
 * algorithm checks are kept; otherwise to its two-argument forms. A manager that trusts no
 * certificate refuses every chain with a CertificateException, where the JDK's own would throw a
 * RuntimeException that stops a combining manager from asking its other delegates.
 */
public class WrappedX509TrustManager extends X509ExtendedTrustManager {
    private final X509TrustManager trustManager;

    public WrappedX509TrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        requireTrustedCertificates();
        if (trustManager instanceof X509ExtendedTrustManager extended) {
            extended.checkServerTrusted(chain, authType, socket);
        } else {
            trustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        requireTrustedCertificates();
        if (trustManager instanceof X509ExtendedTrustManager extended) {
            extended.checkServerTrusted(chain, authType, engine);
        } else {
            trustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        requireTrustedCertificates();
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        requireTrustedCertificates();
        if (trustManager instanceof X509ExtendedTrustManager extended) {
            extended.checkClientTrusted(chain, authType, socket);
        } else {
            trustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        requireTrustedCertificates();
        if (trustManager instanceof X509ExtendedTrustManager extended) {
            extended.checkClientTrusted(chain, authType, engine);
        } else {
            trustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        requireTrustedCertificates();
        trustManager.checkClientTrusted(chain, authType);
    }

    private void requireTrustedCertificates() throws CertificateException {
        if (trustManager.getAcceptedIssuers().length == 0) {
            throw new CertificateException("The trust material holds no certificate.");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
