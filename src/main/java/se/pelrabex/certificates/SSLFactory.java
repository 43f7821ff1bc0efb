/*
 * Builds a TLS SSLContext for http clients. A Builder collects trust managers and deny inspectors,
 * which build combines into one CombiningX509TrustManager and passes to SSLContext.init. Each
 * trust source goes through a TrustManagerFactory using the platform default algorithm, and its
 * first X509 manager is wrapped in a WrappedX509TrustManager. With exclusive defaults, the JVM
 * default context is used as is, and the registered trust managers and inspectors are not applied
 * to it. Checked JCA exceptions are rethrown as the unchecked WrappingSecurityException.
 */
package se.pelrabex.certificates;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import se.pelrabex.certificates.exception.WrappingSecurityException;
import se.pelrabex.certificates.impl.CombiningX509TrustManager;
import se.pelrabex.certificates.impl.WrappedX509TrustManager;

public class SSLFactory {

    /**
     * Looked up once when the class loads, so every factory built with exclusive defaults shares
     * this same context instance.
     */
    private static final SSLContext DEFAULT_SSL_CONTEXT;

    static {
        try {
            DEFAULT_SSL_CONTEXT = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("", ex);
        }
    }

    private final SSLContext context;

    /**
     * build passes null key managers and a null random, so SSLContext.init falls back to the
     * installed provider defaults for both.
     */
    private SSLFactory(X509ExtendedKeyManager[] keyManagers, X509ExtendedTrustManager[] trustManagers,
                       SecureRandom random, boolean defaults) {
        try {
            if (defaults) {
                this.context = DEFAULT_SSL_CONTEXT;
            } else {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // init must run before the context can hand out socket factories; a
                // KeyManagementException thrown here is wrapped below.
                sslContext.init(keyManagers, trustManagers, random);
                this.context = sslContext;
            }
        } catch (KeyManagementException | NoSuchAlgorithmException ex) {
            throw new WrappingSecurityException(ex);
        }
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return context.getSocketFactory();
    }

    public SSLContext getSSLContext() {
        return context;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Managers are kept in call order and duplicates are not removed, so calling
         * withDefaultTrustMaterial twice adds two managers.
         */
        private final List<X509ExtendedTrustManager> trustManagers;
        private final List<DenyInspector> denyInspectors;
        private boolean defaults;

        public Builder() {
            trustManagers = new ArrayList<>();
            denyInspectors = new ArrayList<>();
            this.defaults = false;
        }

        /**
         * Only sets a flag; it takes effect in the SSLFactory constructor, where the JVM default
         * context replaces the combined trust manager.
         */
        public Builder withExclusiveDefaultTrustMaterial() {
            this.defaults = true;
            return this;
        }

        /**
         * Each call creates its own factory, initialises it with the given store and adds one
         * wrapped manager; a null store makes TrustManagerFactory.init load the JDK default trust
         * store.
         */
        public Builder withTrustMaterial(KeyStore trustStore) {
            try {
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.add(createTrustManager(trustStore, trustManagerFactory));
                return this;
            } catch (NoSuchAlgorithmException ex) {
                throw new WrappingSecurityException(ex);
            }
        }

        /**
         * Relies on the null-store behaviour of TrustManagerFactory.init to pick up the JDK
         * default trust store.
         */
        public Builder withDefaultTrustMaterial() {
            return withTrustMaterial(null);
        }

        public Builder withOSTrustMaterial() {
            try {
                KeyStore trustStore;
                // The os.name check ignores case: a name containing "windows" selects the Windows
                // root store, and one containing "mac" selects the keychain store; any other name
                // falls through to the JDK defaults.
                if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                    trustStore = KeyStore.getInstance("Windows-ROOT");
                    // A KeyStore must be loaded before use; these system-backed store types take
                    // no stream or password.
                    trustStore.load(null, null);
                } else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                    trustStore = KeyStore.getInstance("KeychainStore");
                    trustStore.load(null, null);
                } else {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, "Trying to set OS trust material on non " +
                                    "supported OS. Using JDK defaults.");
                    // withTrustMaterial handles this null exactly as withDefaultTrustMaterial
                    // does.
                    trustStore = null;
                }
                return withTrustMaterial(trustStore);
            } catch (KeyStoreException | NoSuchAlgorithmException |
                     IOException | CertificateException ex) {
                throw new WrappingSecurityException(ex);
            }
        }

        public Builder withInspector(DenyInspector inspector) {
            this.denyInspectors.add(inspector);
            return this;
        }

        /**
         * Same effect as withInspector; pins and other inspectors share one list, kept in
         * registration order, and go to the combining manager together.
         */
        public Builder withPin(CertificatePin certificatePin){
            this.denyInspectors.add(certificatePin);
            return this;
        }

        /**
         * Each call makes a new factory from the lists as they stand; if no trust material was
         * added, the combining manager receives an empty list.
         */
        public SSLFactory build() {
            return new SSLFactory(null, new X509ExtendedTrustManager[]{
                    new CombiningX509TrustManager(trustManagers, denyInspectors)
            }, null, defaults);
        }

        private X509ExtendedTrustManager createTrustManager(KeyStore trustStore,
                                                            TrustManagerFactory trustManagerFactory) {
            try {
                trustManagerFactory.init(trustStore);
                return findX509Manager(trustManagerFactory);
            } catch (KeyStoreException ex) {
                throw new WrappingSecurityException(ex);
            }
        }

        /**
         * Takes the first X509TrustManager the factory produced, casts it and wraps it; if there
         * is none, NoSuchElementException ends the builder call.
         */
        private X509ExtendedTrustManager findX509Manager(TrustManagerFactory trustManagerFactory) {
            return Arrays.stream(trustManagerFactory.getTrustManagers())
                    .filter(m -> m instanceof X509TrustManager)
                    .map(m -> (X509TrustManager) m)
                    .findFirst()
                    .map(WrappedX509TrustManager::new)
                    .orElseThrow(() -> new NoSuchElementException(
                            "Could not find a default X509TrustManager."
                    ));
        }
    }
}
