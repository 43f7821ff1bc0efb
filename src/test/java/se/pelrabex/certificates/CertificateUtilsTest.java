/*
 * Checks that certificates are read from joined PEM streams, from a single DER encoding and from
 * an empty stream, and that other bytes raise CertificateException. It also checks that common
 * names come back in the order of the chain.
 */
package se.pelrabex.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 6 and 7: reading certificates and their common names. */
class CertificateUtilsTest {

    private static InputStream pem(String resource) {
        return CertificateUtilsTest.class.getResourceAsStream(resource);
    }

    @Test
    void readsEveryCertificateOfAPemOrDerStream() throws Exception {
        // SequenceInputStream joins both files, so one call must read past the first certificate
        // and return two.
        final List<X509Certificate> certificates =
                CertificateUtils.listCertificates(new SequenceInputStream(pem("/ca.pem"), pem("/other-ca.pem")));
        assertEquals(2, certificates.size());
        // The returned list is unmodifiable.
        assertThrows(UnsupportedOperationException.class, () -> certificates.add(certificates.get(0)));

        // Re-encoding the second certificate and reading it back must give an equal certificate,
        // so DER input works as well as PEM.
        final byte[] der = certificates.get(1).getEncoded();
        assertEquals(List.of(certificates.get(1)),
                CertificateUtils.streamCertificates(new ByteArrayInputStream(der)).toList());
        // Empty input yields an empty list, while text that holds no certificate is an error.
        assertEquals(0, CertificateUtils.listCertificates(new ByteArrayInputStream(new byte[0])).size());
        assertThrows(CertificateException.class,
                () -> CertificateUtils.listCertificates(new ByteArrayInputStream("no certificate".getBytes())));
    }

    @Test
    void namesCertificatesInChainOrder() throws Exception {
        final X509Certificate ca = CertificateUtils.listCertificates(pem("/ca.pem")).get(0);
        final X509Certificate other = CertificateUtils.listCertificates(pem("/other-ca.pem")).get(0);
        final X509Certificate[] chain = {other, ca};

        assertEquals("Test Root CA", CertificateUtils.getSubjectCommonName(ca));
        // The other CA gives an empty string for its issuer name, and both lists keep the array's
        // order: other first, then ca.
        assertEquals("", CertificateUtils.getIssuerCommonName(other));
        assertEquals(List.of("", "Test Root CA"), CertificateUtils.listSubjectCommonNames(chain));
        assertEquals(List.of("", "Test Root CA"), CertificateUtils.listIssuerCommonNames(chain));
    }
}
