package se.pelrabex.certificates;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Enables you to deny certificates by inspection.
 * <p>
 * The <code>inspect</code> method throws a CertificateException if inspection is unsuccessful.
 */
public interface DenyInspector {

    /**
     * server is true for a server's chain. Throwing CertificateException rejects the chain.
     */
    void inspect(boolean server, X509Certificate[] certificateChain, String authType)
            throws CertificateException;
}
