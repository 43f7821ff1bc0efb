package se.pelrabex.certificates;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import se.pelrabex.certificates.exception.PinException;

/**
 * Enables you to add a certificate pin to your http client.
 *
 * <p>
 * Register the pin on an {@link SSLFactory} builder and hand the resulting SSLContext or SSLSocketFactory
 * to your http client.
 * </p>
 */
public final class CertificatePin implements DenyInspector {

    private final String message;
    /**
     * Exact common names exempted by doNotPin. Adding the same name twice has no further effect,
     * since this is a set.
     */
    private final Set<String> commonNamesNotToPin = new HashSet<>();
    private final String commonName;
    private final String publicKey;

    public CertificatePin(final String commonNameToPin, final String base64encodedPublicKey) {
        this(commonNameToPin, base64encodedPublicKey, "");
    }

    public CertificatePin(final String commonNameToPin, final String base64encodedPublicKey, final String additionalMessageInException) {
        this.commonName = commonNameToPin;
        this.publicKey = base64encodedPublicKey;
        // A null extra message becomes empty, because PinException calls isBlank on it.
        this.message = additionalMessageInException == null ? "" : additionalMessageInException;
    }

    @Override
    public void inspect(final boolean server, final X509Certificate[] certificateChain, final String authType) throws CertificateException {
        // Only server chains are checked. Client chains and empty chains pass without inspection.
        if (server && certificateChain.length > 0) {
            final var subject = certificateChain[0].getSubjectX500Principal().getName("RFC2253");
            // Takes the first RDN containing "cn=" and strips its three-character prefix. When no
            // RDN matches, the whole subject string is compared instead.
            final var commonName = Arrays.stream(subject.split(",")).filter(name -> name.toLowerCase().contains("cn="))
                    .map(name -> name.substring(3)).findFirst().orElse(subject);

            // Matching is by substring, so a pin for "example.com" also covers "api.example.com".
            // Exemptions need the exact extracted name.
            if (commonName.contains(this.commonName) && !commonNamesNotToPin.contains(commonName)) {
                // The pin must be the standard Base64 of the leaf's encoded public key, with
                // padding and no line breaks.
                final String base64publicKey = Base64.getEncoder().encodeToString(certificateChain[0].getPublicKey().getEncoded());
                if (!base64publicKey.equals(this.publicKey)) {
                    throw PinException.builder(this.commonName)
                            .matchedDomain(commonName)
                            .actualKey(base64publicKey)
                            .expectedKey(this.publicKey)
                            .certificateIssuer(CertificateUtils.getIssuerCommonName(certificateChain[0]))
                            .certificateSubject(CertificateUtils.getSubjectCommonName(certificateChain[0]))
                            .build(message);
                }
            }
        }
    }

    /**
     * This call to the certificate pin will overrule any pin matches against the provided <code>commonName</code>.
     * Meaning that the pin will not match with subjects with the provided <code>commonName</code> of the certificate.
     *
     * @param commonName
     *     the certificates subject common name that you always want this pin to allow no matter the pinned public key.
     */
    public void doNotPin(final String commonName) {
        this.commonNamesNotToPin.add(commonName);
    }
}
