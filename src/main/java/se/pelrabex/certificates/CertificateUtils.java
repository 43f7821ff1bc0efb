/*
 * Parses X.509 certificates from a stream and extracts the common name from certificate subject
 * and issuer names. A name is rendered in RFC 2253 form and split on commas. The first part
 * containing "cn=" in any case loses its first three characters, so "CN=example.com,O=Org" yields
 * "example.com". If no part matches, an empty string is returned.
 */
package se.pelrabex.certificates;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public final class CertificateUtils {

    /**
     * Reads every certificate in the stream and casts each one to X509Certificate; Stream.toList
     * returns an unmodifiable list.
     */
    public static List<X509Certificate> listCertificates(InputStream certificateInputStream)
            throws CertificateException {
        final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        return certFactory.generateCertificates(certificateInputStream).stream()
                .map(X509Certificate.class::cast)
                .toList();
    }

    /**
     * Parsing happens inside generateCertificates, which returns a collection, so parse errors
     * surface at this call and not when the returned stream is consumed.
     */
    public static Stream<X509Certificate> streamCertificates(InputStream certificateInputStream)
            throws CertificateException {
        final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        return certFactory.generateCertificates(certificateInputStream).stream()
            .map(X509Certificate.class::cast);
    }

    public static List<String> listIssuerCommonNames(final X509Certificate[] chain) {
        return Arrays.stream(chain).map(CertificateUtils::getIssuerCommonName).toList();
    }

    public static List<String> listSubjectCommonNames(final X509Certificate[] chain) {
        return Arrays.stream(chain).map(CertificateUtils::getSubjectCommonName).toList();
    }

    public static String getIssuerCommonName(final X509Certificate x509Certificate) {
        final var rfcIssuer = x509Certificate.getIssuerX500Principal().getName("RFC2253");
        return Arrays.stream(rfcIssuer.split(",")).filter(name -> name.toLowerCase().contains("cn="))
            .map(name -> name.substring(3)).findFirst().orElse("");
    }
    
    public static String getSubjectCommonName(final X509Certificate x509Certificate) {
        final var rfcSubject = x509Certificate.getSubjectX500Principal().getName("RFC2253");
        return Arrays.stream(rfcSubject.split(",")).filter(name -> name.toLowerCase().contains("cn="))
            .map(name -> name.substring(3)).findFirst().orElse("");
    }
}
