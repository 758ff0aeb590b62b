/*
 * Holds keystore, protocol and cipher settings for an SSL handler, filled in from configuration.
 * After injection, the PostConstruct init turns the optional cipher list into an array plus a
 * flag, so readers should call hasAllowedCiphers before getAllowedCiphers. When they are not
 * configured, keystoreType falls back to JKS and algorithm to SunX509.
 */
package com.avast.web.configuration;

import com.avast.syringe.config.ConfigProperty;

import java.util.List;

import javax.annotation.PostConstruct;

public class SSLHandlerConfiguration {
    @ConfigProperty
    private String keystorePath;
    @ConfigProperty
    private String keystorePassword;
    @ConfigProperty
    private String protocol;
    @ConfigProperty(optional = true)
    private String keystoreType = "JKS";
    @ConfigProperty
    private boolean enableRenegotiation;
    @ConfigProperty(optional = true)
    private List<String> ciphers;
    @ConfigProperty(optional = true)
    private String algorithm = "SunX509";
    /**
     * Derived in init rather than configured. It stays null, and the flag stays false, when
     * ciphers is null or empty; for example, a list of two names becomes a two-element array and
     * sets the flag.
     */
    private String[] allowedCiphers;
    private boolean hasAllowedCiphers = false;


    /**
     * Must run after the configured fields are injected, since it reads ciphers. Nothing else in
     * the class recomputes the two derived fields.
     */
    @PostConstruct
    public void init() throws Exception {
        if (ciphers != null && ciphers.size() > 0) {
            allowedCiphers = ciphers.toArray(new String[ciphers.size()]);
            hasAllowedCiphers = true;
        }
    }

    public final String getAlgorithm() {
        return algorithm;
    }

    public final void setAlgorithm(final String algorithm) {
        this.algorithm = algorithm;
    }

    public final String getKeystorePath() {
        return keystorePath;
    }

    public final void setKeystorePath(final String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public final String getKeystorePassword() {
        return keystorePassword;
    }

    public final void setKeystorePassword(final String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public final String getProtocol() {
        return protocol;
    }

    public final void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public boolean isEnableRenegotiation() {
        return this.enableRenegotiation;
    }

    public void setEnableRenegotiation(boolean enableRenegotiation) {
        this.enableRenegotiation = enableRenegotiation;
    }

    public boolean hasAllowedCiphers() {
        return this.hasAllowedCiphers;
    }

    public String[] getAllowedCiphers() {
        return this.allowedCiphers;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }
}
