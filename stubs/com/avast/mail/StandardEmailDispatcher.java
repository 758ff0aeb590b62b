package com.avast.mail;

import com.avast.syringe.config.ConfigProperty;

/**
 * Stand-in for the mail library (not published): nothing in the project sends mail, so the
 * dispatcher only holds its configuration.
 */
public class StandardEmailDispatcher {
    @ConfigProperty
    private EmailConfiguration emailConfiguration;
}
