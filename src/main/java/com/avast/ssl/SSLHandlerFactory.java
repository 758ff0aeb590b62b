/*
 * Builds a new server-mode Netty 3 SslHandler on each call from the injected configuration. It
 * loads the keystore file with its password, unlocks the key managers with the same password, and
 * puts them into an SSL context for the configured protocol. It then creates an engine, restricts
 * its cipher suites when the configuration lists any, and sets the renegotiation flag.
 */
package com.avast.ssl;

import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.avast.web.configuration.SSLHandlerConfiguration;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Makes a server-side TLS handler from the keystore and settings of the configuration.
 */
@ConfigBean
public class SSLHandlerFactory implements Provider<SslHandler> {

    @ConfigProperty
    private SSLHandlerConfiguration conf;

    @Override
    public SslHandler getInstance() throws Exception {
        char[] password = conf.getKeystorePassword().toCharArray();
        KeyStore keyStore = KeyStore.getInstance(conf.getKeystoreType());
        // Try-with-resources closes the file even when load fails on a wrong password or type.
        try (InputStream keystoreStream = new FileInputStream(conf.getKeystorePath())) {
            keyStore.load(keystoreStream, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(conf.getAlgorithm());
        // The store password also unlocks the private keys, so a key with a different password
        // cannot be recovered here.
        keyManagerFactory.init(keyStore, password);

        SSLContext sslContext = SSLContext.getInstance(conf.getProtocol());
        // Null trust managers and a null random source make JSSE fall back to its installed
        // defaults.
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        SSLEngine engine = sslContext.createSSLEngine();
        engine.setUseClientMode(false);
        // Without a cipher list the engine keeps the provider's default suites.
        if (conf.hasAllowedCiphers()) {
            engine.setEnabledCipherSuites(conf.getAllowedCiphers());
        }
        SslHandler sslHandler = new SslHandler(engine);
        sslHandler.setEnableRenegotiation(conf.isEnableRenegotiation());
        return sslHandler;
    }
}
