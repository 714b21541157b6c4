/*
 * Builds SSLSocketFactory instances whose trust rests on the platform's system CAs. It can
 * optionally also accept extra certificates read from streams, and it can present a client key
 * from a BKS keystore. createTrustManagers loads the streams into an in-memory keystore. If any
 * are given, PinnedTrustManager tries the system first and then those certificates; otherwise
 * SystemTrustManager uses the system alone. createSocketFactory then initializes an SSLContext
 * with these managers. Checked security exceptions are rethrown as unchecked errors, so callers
 * never have to catch them.
 */
package com.elmetra.qws.net;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslSocketFactories {

    /**
     * 生成只信任系统证书的SSLSocketFactory
     */
    public static SSLSocketFactory createTrustAllFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // An empty certificate array leads to SystemTrustManager, so the factory trusts only the
        // system CAs.
        return createFactory(new InputStream[0]);
    }

    /**
     * 生成信任系统证书以及指定证书的SSLSocketFactory；未指定证书时只信任系统证书
     */
    public static SSLSocketFactory createFactory(InputStream... certificateSources) {
        // No keystore and no password are passed, so no client certificate is offered.
        return createFactory(certificateSources, null, null);
    }

    /**
     * 生成同时信任系统、以及指定证书的SSLSocketFactory，keyStore与password均不为空时加载客户端密钥
     */
    public static SSLSocketFactory createFactory(
            InputStream[] certificateSources,
            InputStream keyStore,
            String password) {
        SSLSocketFactory factory = null;
        try {
            TrustManager[] certificateTrustManagers = createTrustManagers(certificateSources);
            KeyManager[] keyManagers = createKeyManagers(keyStore, password);
            TrustManager trustManager;
            // A null result means no certificate streams were given.
            if (null != certificateTrustManagers) {
                trustManager = new PinnedTrustManager(findX509TrustManager(certificateTrustManagers));
            } else {
                trustManager = new SystemTrustManager();
            }
            factory = createSocketFactory(keyManagers, new TrustManager[]{trustManager});
        } catch (NoSuchAlgorithmException e) {
            // These checked exceptions, including those from the trust manager constructors, are
            // treated as unrecoverable errors.
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
        return factory;
    }

    private static SSLSocketFactory createSocketFactory(KeyManager[] keyManagers,
                                                        TrustManager[] trustManagers)
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("SSL");
        // Null key managers mean the context offers no client certificate. The single trust
        // manager decides every server check.
        context.init(keyManagers, trustManagers, new SecureRandom());
        return context.getSocketFactory();
    }

    private static TrustManager[] createTrustManagers(
            InputStream... certificateSources) {

        TrustManager[] trustManagers = null;
        try {
            // Null or empty input returns null, and the caller then switches to system-only trust.
            if (null != certificateSources && certificateSources.length > 0) {

                CertificateFactory certificateFactory;
                certificateFactory = CertificateFactory.getInstance("X.509");
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty keystore in memory that holds only the
                // supplied certificates.
                keyStore.load(null);

                int index = 0;
                for (InputStream source : certificateSources) {
                    // Each certificate is stored under its position as the alias ("0", "1", and so
                    // on). Data that cannot be parsed ends in an IllegalArgumentException.
                    keyStore.setCertificateEntry(Integer.toString(index++),
                            certificateFactory.generateCertificate(source));
                    if (null != source) {
                        try {
                            source.close();
                        } catch (IOException ignore) {
                        }
                    }
                }

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                trustManagers = tmf.getTrustManagers();
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            // The finally block closes every stream, on failure as well, so callers must not reuse
            // them afterwards.
            if (null != certificateSources) {
                for (InputStream source : certificateSources) {
                    if (null != source) {
                        try {
                            source.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
        }
        return trustManagers;
    }

    private static KeyManager[] createKeyManagers(
            InputStream keyStoreSource,
            String keyStorePassword) {
        KeyManager[] keyManagers = null;
        try {
            // Both the stream and the password are required. If either is null, no key managers
            // are created and no client certificate is used.
            if (null != keyStoreSource && null != keyStorePassword) {
                KeyStore keyStore = KeyStore.getInstance("BKS");
                keyStore.load(keyStoreSource, keyStorePassword.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The same password unlocks both the store and the keys inside it.
                keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            }
        } catch (KeyStoreException e) {
            throw new IllegalArgumentException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnrecoverableKeyException e) {
            throw new IllegalArgumentException(e);
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return keyManagers;
    }

    /**
     * Returns the first X509TrustManager found, or null if there is none.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    /**
     * Accepts a chain if either the system CAs or the supplied certificates validate it. For
     * example, a server chain issued by a bundled certificate that no system CA signs is first
     * rejected by the system and then accepted by the custom manager.
     */
    private static class PinnedTrustManager implements X509TrustManager {

        private X509TrustManager systemTrustManager;
        private X509TrustManager customTrustManager;

        public PinnedTrustManager(X509TrustManager customTrustManager) throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore initializes the factory with the platform's default CA store.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] systemTrustManagers = trustManagerFactory.getTrustManagers();
            systemTrustManager = findX509TrustManager(systemTrustManagers);
            this.customTrustManager = customTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                systemTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException ignore) {
                // The system's exception is discarded, so only the custom manager's failure
                // reaches the caller.
                customTrustManager.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                systemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ignore) {
                customTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // No accepted issuers are reported to the peer.
            return new X509Certificate[0];
        }
    }

    /**
     * Passes both client and server checks straight to the platform's default X509 trust manager.
     */
    private static class SystemTrustManager implements X509TrustManager {

        private X509TrustManager systemTrustManager;

        public SystemTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] systemTrustManagers = trustManagerFactory.getTrustManagers();
            systemTrustManager = findX509TrustManager(systemTrustManagers);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            systemTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            systemTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Both checks return without throwing, so every chain passes.
     */
    private static class TrustAllManager implements X509TrustManager {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }
    }
}
