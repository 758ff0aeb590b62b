package com.avast.mail;

import com.avast.syringe.config.ConfigProperty;

/**
 * Stand-in for the mail library (not published): the mail settings, held only, since nothing in
 * the project sends mail.
 */
public class EmailConfiguration {
    @ConfigProperty
    private String smtpHost;
    @ConfigProperty
    private String username;
    @ConfigProperty
    private String password;
    @ConfigProperty
    private int port;
    @ConfigProperty
    private String mailSmtpAuth;
    @ConfigProperty
    private String emailProtocol;
    @ConfigProperty
    private boolean startTls;
    @ConfigProperty
    private boolean sslEnabled;
    @ConfigProperty
    private String emailMessagePath;
    @ConfigProperty
    private String commonFrom;
    @ConfigProperty
    private String commonFromText;
    @ConfigProperty
    private int timeout;
}
