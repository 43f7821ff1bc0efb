/*
 * Combines several JSSE trust managers into one. A certificate chain is trusted when at least one
 * wrapped manager accepts it, and every deny inspector must then also accept it. Each check method
 * runs the trust pass first and the inspection pass second, so inspectors only see chains that
 * some manager has already accepted. Inspectors get a flag that is true for server checks and
 * false for client checks.
 */
package se.pelrabex.certificates.impl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import se.pelrabex.certificates.DenyInspector;

public class CombiningX509TrustManager extends X509ExtendedTrustManager {
    private final List<X509ExtendedTrustManager> trustManagers;
    private final List<DenyInspector> denyInspectors;
    private final X509Certificate[] acceptedIssuers;

    public CombiningX509TrustManager(List<X509ExtendedTrustManager> trustManagers,
                                     List<DenyInspector> denyInspectors) {
        // Copies the lists, so later changes to the caller's lists do not alter this manager.
        this.trustManagers = new ArrayList<>(trustManagers);
        this.denyInspectors = new ArrayList<>(denyInspectors);
        // Built once from the wrapped managers' issuers with duplicates removed. For example,
        // issuers {A, B} and {B, C} give [A, B, C].
        acceptedIssuers = trustManagers.stream()
                .map(X509TrustManager::getAcceptedIssuers)
                .flatMap(Arrays::stream)
                .distinct()
                .toArray(X509Certificate[]::new);
    }

    // Passes as soon as one trust manager accepts; otherwise throws with every rejection attached as suppressed.
    private void validateTrust(TrustManagerValidator validator)
            throws CertificateException {

        List<CertificateException> exceptions = new ArrayList<>();
        // Managers are tried in list order, and the first one that accepts ends the loop, so later
        // managers are not consulted.
        for (X509ExtendedTrustManager trustManager : trustManagers) {
            try {
                validator.validate(trustManager);
                return;
            } catch (CertificateException ex) {
                exceptions.add(ex);
            }
        }
        // Reached only if every manager rejected the chain. With an empty manager list, every
        // check ends here with no suppressed causes.
        CertificateException certificateException = new CertificateException(
                "No trust manager willing to accept the connection.");
        exceptions.forEach(certificateException::addSuppressed);
        throw certificateException;
    }

    // Every inspector must accept; the first rejection is thrown.
    private void validateInspection(InspectorValidator inspectorValidator)
            throws CertificateException {
        // With no inspectors, any chain that passed the trust pass is accepted. An inspector's
        // exception propagates at once and skips the remaining inspectors.
        for (DenyInspector inspector : denyInspectors) {
            inspectorValidator.validate(inspector);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        validateTrust(trustManager -> trustManager.checkServerTrusted(chain, authType, socket));
        // The true flag marks a server-certificate check. The inspection pass runs only when
        // validateTrust did not throw.
        validateInspection(inspector -> inspector.inspect(true, chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        validateTrust(trustManager -> trustManager.checkServerTrusted(chain, authType, engine));
        validateInspection(inspector -> inspector.inspect(true, chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        validateTrust(trustManager -> trustManager.checkServerTrusted(chain, authType));
        validateInspection(inspector -> inspector.inspect(true, chain, authType));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        validateTrust(trustManager -> trustManager.checkClientTrusted(chain, authType, socket));
        // The false flag marks a client-certificate check.
        validateInspection(inspector -> inspector.inspect(false, chain, authType));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        validateTrust(trustManager -> trustManager.checkClientTrusted(chain, authType, engine));
        validateInspection(inspector -> inspector.inspect(false, chain, authType));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        validateTrust(trustManager -> trustManager.checkClientTrusted(chain, authType));
        validateInspection(inspector -> inspector.inspect(false, chain, authType));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    /**
     * Lets each overload pass its own call as a lambda that can throw the checked
     * CertificateException.
     */
    private interface TrustManagerValidator {
        void validate(X509ExtendedTrustManager trustManager) throws CertificateException;
    }

    /**
     * Plays the same role for the inspection pass.
     */
    private interface InspectorValidator {
        void validate(DenyInspector inspector) throws CertificateException;
    }
}
