/*
 * Fetches one URL over HTTPS with a socket factory whose only trust is the certificates read from
 * a PEM file, loaded into an empty in-memory key store. With four arguments, a pin built from a
 * common name and a base64 public key is added to the builder. The response code is printed, then
 * the subject and issuer common names of the server chain. On an IOException it prints the message
 * of the first PinException in the cause chain, or else the exception's own message, and exits
 * with 1.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import se.pelrabex.certificates.CertificatePin;
import se.pelrabex.certificates.CertificateUtils;
import se.pelrabex.certificates.SSLFactory;
import se.pelrabex.certificates.exception.PinException;

/**
 * Fetches an https URL trusting the certificates of a PEM file, optionally pinning a public key.
 */
public class PinnedGet {

    public static void main(String[] args) throws Exception {
        // Two arguments give trust only and four add a pin. Any other count prints usage and exits
        // with 2, so a name without its key never reaches CertificatePin.
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java -cp target/classes example/PinnedGet.java URL TRUST_PEM [COMMON_NAME BASE64_PUBLIC_KEY]");
            System.exit(2);
        }
        final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store, and a key store must be loaded before
        // setCertificateEntry accepts entries.
        trustStore.load(null, null);
        try (var in = new FileInputStream(args[1])) {
            final List<X509Certificate> certificates = CertificateUtils.listCertificates(in);
            for (int i = 0; i < certificates.size(); i++) {
                // Numbered aliases keep each certificate as its own entry, since a repeated alias
                // would replace the earlier one.
                trustStore.setCertificateEntry("trusted-" + i, certificates.get(i));
            }
        }
        final SSLFactory.Builder builder = SSLFactory.builder().withTrustMaterial(trustStore);
        if (args.length == 4) {
            builder.withPin(new CertificatePin(args[2], args[3]));
        }

        final HttpsURLConnection connection = (HttpsURLConnection) new URL(args[0]).openConnection();
        // getResponseCode below opens the connection, so the factory must be set before it to
        // govern the handshake.
        connection.setSSLSocketFactory(builder.build().getSSLSocketFactory());
        try {
            System.out.println(connection.getResponseCode());
        } catch (IOException ex) {
            Throwable cause = ex;
            // Stops at the first PinException, or at the deepest cause when there is none.
            while (!(cause instanceof PinException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            System.out.println(cause instanceof PinException ? cause.getMessage() : ex.getMessage());
            System.exit(1);
        }
        final var serverCertificates = connection.getServerCertificates();
        // Converts the Certificate array into the X509Certificate array that the name helpers
        // take.
        final X509Certificate[] chain = Arrays.copyOf(serverCertificates, serverCertificates.length, X509Certificate[].class);
        System.out.println(CertificateUtils.listSubjectCommonNames(chain));
        System.out.println(CertificateUtils.listIssuerCommonNames(chain));
    }
}
