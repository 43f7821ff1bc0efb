/*
 * Starts one HTTPS server on the loopback address before all tests, using the key and chain from a
 * PKCS12 file, and stops it after them. Each test builds an SSLFactory from trust stores, pins and
 * inspectors, then makes a real request through get. It either expects status 200 or uses refusal
 * to pull the expected exception out of the cause chain. Some tests call CombiningX509TrustManager
 * or CertificatePin directly with the chain captured at startup, so no handshake is needed.
 * serverChain and serverKey are filled once in startServer and only read afterwards.
 */
package se.pelrabex.certificates;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import se.pelrabex.certificates.exception.PinException;
import se.pelrabex.certificates.impl.CombiningX509TrustManager;

/**
 * Jobs 1 to 5: real handshakes against an HTTPS server on 127.0.0.1 whose certificate, issued by
 * "Test Root CA", has the common name and only subject alternative name localhost.
 */
class SSLFactoryTest {

    /**
     * Message the tests expect when no trust source accepts the chain.
     */
    private static final String NO_TRUST = "No trust manager willing to accept the connection.";
    private static HttpsServer server;
    /**
     * The server's chain and its leaf's base64 public key, set in startServer; a pin built from
     * serverKey matches the server.
     */
    private static X509Certificate[] serverChain;
    private static String serverKey;

    @BeforeAll
    static void startServer() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = SSLFactoryTest.class.getResourceAsStream("/server.p12")) {
            // The same password opens the store and, below, the key entry.
            keyStore.load(in, "changeit".toCharArray());
        }
        final var chain = keyStore.getCertificateChain("server");
        serverChain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        // Base64 of the leaf's encoded public key, the form a CertificatePin takes as its expected
        // key.
        serverKey = Base64.getEncoder().encodeToString(serverChain[0].getPublicKey().getEncoded());

        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, "changeit".toCharArray());
        final SSLContext serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and random leave the JDK defaults in place for those parts.
        serverContext.init(keyManagerFactory.getKeyManagers(), null, null);
        // Port 0 takes a free port, which each request reads back through getAddress; backlog 0
        // means the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            // A length of -1 sends a response with no body, so the client only reads the status.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Builds an in-memory store holding the first certificate of each PEM resource, using the
     * resource path as alias. With no arguments the store is empty, which the tests use as a
     * source that trusts nothing.
     */
    static KeyStore store(String... pemResources) throws Exception {
        final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        for (String resource : pemResources) {
            try (InputStream in = SSLFactoryTest.class.getResourceAsStream(resource)) {
                store.setCertificateEntry(resource, CertificateUtils.listCertificates(in).get(0));
            }
        }
        return store;
    }

    /**
     * Requests the root path under the given host name, so the name checked against the
     * certificate can differ from the loopback address connected to.
     */
    private static int get(SSLFactory factory, String host) throws IOException {
        final var url = URI.create("https://" + host + ":" + server.getAddress().getPort() + "/").toURL();
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(factory.getSSLSocketFactory());
        // Timeouts make a stalled handshake fail the test instead of hanging it.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection.getResponseCode();
    }

    /** The first exception of the given type in the cause chain of what the request threw. */
    private static <T extends Throwable> T refusal(SSLFactory factory, Class<T> type) {
        // The request must throw IOException; the loop walks its causes and returns the first
        // instance of type, failing the test if there is none.
        for (Throwable cause = assertThrows(IOException.class, () -> get(factory, "localhost"));
             cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the refusal");
    }

    private static X509ExtendedTrustManager jdkTrustManager(KeyStore store) throws Exception {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        // The default algorithm's factory is expected to yield an X509ExtendedTrustManager first,
        // and the cast fails otherwise.
        return (X509ExtendedTrustManager) factory.getTrustManagers()[0];
    }

    @Test
    void trustsAStoreAndRefusesOtherChains() throws Exception {
        // A store with Test Root CA accepts the server, while a store with another CA and an empty
        // store are both refused with NO_TRUST.
        assertEquals(200, get(SSLFactory.builder().withTrustMaterial(store("/ca.pem")).build(), "localhost"));

        final CertificateException refused = refusal(
                SSLFactory.builder().withTrustMaterial(store("/other-ca.pem")).build(), CertificateException.class);
        assertEquals(NO_TRUST, refused.getMessage());
        // One suppressed exception comes from the single refusing source; the combining test below
        // expects two for two sources.
        assertEquals(1, refused.getSuppressed().length);
        assertEquals(NO_TRUST, refusal(SSLFactory.builder().withTrustMaterial(store()).build(),
                CertificateException.class).getMessage());
    }

    @Test
    void keepsTheClientsHostNameCheck() throws Exception {
        final SSLFactory factory = SSLFactory.builder().withTrustMaterial(store("/ca.pem")).build();
        assertThrows(IOException.class, () -> get(factory, "127.0.0.1"));
        final HttpClient client = HttpClient.newBuilder().sslContext(factory.getSSLContext()).build();
        final int port = server.getAddress().getPort();
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
        assertThrows(IOException.class, () -> client.send(
                HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/")).build(),
                HttpResponse.BodyHandlers.discarding()));
    }

    @Test
    void combinesTrustSourcesAndAcceptsWhenAnyOneDoes() throws Exception {
        final List<LogRecord> records = new ArrayList<>();
        // Records what the builder logs; the handler is removed in finally so later tests do not
        // add to records.
        final Logger logger = Logger.getLogger(SSLFactory.Builder.class.getName());
        final Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(handler);
        try {
            // Two sources that refuse, the JDK default, the OS store and finally Test Root CA: the
            // request succeeds because one source accepts, even though it comes last.
            final SSLFactory factory = SSLFactory.builder().withTrustMaterial(store())
                    .withTrustMaterial(store("/other-ca.pem")).withDefaultTrustMaterial().withOSTrustMaterial()
                    .withTrustMaterial(store("/ca.pem")).build();
            assertEquals(200, get(factory, "localhost"));
        } finally {
            logger.removeHandler(handler);
        }
        // The first record logged while building is at INFO level, and a builder given no trust
        // material refuses with NO_TRUST.
        assertEquals(Level.INFO, records.get(0).getLevel());
        assertEquals(NO_TRUST, refusal(SSLFactory.builder().build(), CertificateException.class).getMessage());
    }

    @Test
    void exclusiveDefaultsIgnoreStoresAndPins() throws Exception {
        final SSLFactory factory = SSLFactory.builder().withTrustMaterial(store("/ca.pem"))
                .withPin(new CertificatePin("localhost", "wrong")).withExclusiveDefaultTrustMaterial().build();
        // Exclusive defaults return the JVM default context itself, so the test store and the
        // wrong pin play no part, and the request is expected to fail without Test Root CA.
        assertSame(SSLContext.getDefault(), factory.getSSLContext());
        refusal(factory, CertificateException.class);
    }

    @Test
    void pinsThePublicKeyOfAMatchingCommonName() throws Exception {
        // The pin carries the server's actual key, so the handshake succeeds.
        assertEquals(200, get(SSLFactory.builder().withTrustMaterial(store("/ca.pem"))
                .withPin(new CertificatePin("localhost", serverKey)).build(), "localhost"));

        final PinException pin = refusal(SSLFactory.builder().withTrustMaterial(store("/ca.pem"))
                .withPin(new CertificatePin("local", "AAAA", "ask the admins")).build(), PinException.class);
        assertEquals("local", pin.getPinnedDomain());
        assertEquals("localhost", pin.getMatchedDomain());
        assertEquals("AAAA", pin.getExpectedKey());
        assertEquals(serverKey, pin.getActualKey());
        assertEquals("Test Root CA", pin.getCertificateIssuer());
        assertEquals("localhost", pin.getCertificateSubject());
        assertTrue(pin.getMessage().endsWith("issued to 'localhost'\n        ask the admins"), pin.getMessage());
    }

    @Test
    void inspectorsSeeOnlyTrustedChainsAndMayDenyThem() throws Exception {
        final List<String> seen = new ArrayList<>();
        // Records whether the check was for a server (true) together with the leaf's common name.
        final DenyInspector recorder = (server, chain, authType) ->
                seen.add(server + " " + CertificateUtils.getSubjectCommonName(chain[0]));
        final DenyInspector denier = (server, chain, authType) -> {
            throw new CertificateException("denied");
        };

        // Against an untrusted chain the recorder is never called, so inspectors only see chains
        // that a trust source accepted.
        refusal(SSLFactory.builder().withTrustMaterial(store("/other-ca.pem")).withInspector(recorder)
                .withPin(new CertificatePin("localhost", "wrong")).build(), CertificateException.class);
        assertEquals(List.of(), seen);

        // Inspectors run in the order added: recorder logs the chain, then denier's exception ends
        // the handshake with its own message.
        assertEquals("denied", refusal(SSLFactory.builder().withTrustMaterial(store("/ca.pem"))
                .withInspector(recorder).withInspector(denier).build(), CertificateException.class).getMessage());
        assertEquals(List.of("true localhost"), seen);

        // Called directly as a client check, the first argument is false, as the second entry in
        // seen shows.
        final var combining = new CombiningX509TrustManager(List.of(jdkTrustManager(store("/ca.pem"))), List.of(recorder, denier));
        assertThrows(CertificateException.class, () -> combining.checkClientTrusted(serverChain, "EC"));
        assertEquals(List.of("true localhost", "false localhost"), seen);
    }

    @Test
    void combiningManagerKeepsEachRefusalAndJoinsIssuers() throws Exception {
        final X509ExtendedTrustManager trusting = jdkTrustManager(store("/ca.pem"));
        final X509ExtendedTrustManager other = jdkTrustManager(store("/other-ca.pem"));

        // Two refusing delegates give two suppressed exceptions, one from each.
        final CertificateException refused = assertThrows(CertificateException.class,
                () -> new CombiningX509TrustManager(List.of(other, other), List.of()).checkServerTrusted(serverChain, "ECDHE_ECDSA"));
        assertEquals(2, refused.getSuppressed().length);

        // Issuers are joined in first-seen order with duplicates dropped, so trusting, other,
        // trusting gives trusting's issuer then other's.
        final X509Certificate[] issuers = new CombiningX509TrustManager(List.of(trusting, other, trusting), List.of())
                .getAcceptedIssuers();
        assertArrayEquals(new X509Certificate[]{trusting.getAcceptedIssuers()[0], other.getAcceptedIssuers()[0]}, issuers);
    }

    @Test
    void pinMatchesBySubstringAndExemptsExactNames() throws Exception {
        // Pin domain calho matches localhost as a substring, so a server check with a wrong key
        // throws; a client check (false) and an unrelated domain do not.
        final CertificatePin pin = new CertificatePin("calho", "wrong");
        assertThrows(PinException.class, () -> pin.inspect(true, serverChain, "EC"));
        assertDoesNotThrow(() -> pin.inspect(false, serverChain, "EC"));
        assertDoesNotThrow(() -> new CertificatePin("example.com", "wrong").inspect(true, serverChain, "EC"));

        // doNotPin with the pin's own substring leaves localhost pinned, and only the exact name
        // localhost exempts it.
        pin.doNotPin("calho");
        assertThrows(PinException.class, () -> pin.inspect(true, serverChain, "EC"));
        pin.doNotPin("localhost");
        assertDoesNotThrow(() -> pin.inspect(true, serverChain, "EC"));
    }

    @Test
    void pinExceptionWrapsKeysEveryHundredCharacters() {
        // 250 characters, expected to wrap into lines of 100 a's, 100 b's and 50 c's.
        final String key = "a".repeat(100) + "b".repeat(100) + "c".repeat(50);
        final String tab = "            ";
        final String message = PinException.builder("x").matchedDomain("x").actualKey(key).expectedKey("")
                .certificateIssuer("i").certificateSubject("s").build(" ").getMessage();
        // Each key sits in brackets behind the indentation, and the empty expected key shows as
        // [].
        assertTrue(message.contains(tab + "[]\n"), message);
        assertTrue(message.contains(tab + "[" + "a".repeat(100) + "\n" + tab + "b".repeat(100) + "\n" + tab + "c".repeat(50) + "]"), message);
        // With a single space passed to build, the message still ends right after the subject.
        assertTrue(message.endsWith("issued to 's'"), message);
    }
}
