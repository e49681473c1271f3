/*
 * Holds the result of checking an application's jars: a mutable set of invalid versioned jars and
 * a security error text that stays null until set. toString prints both.
 */
package com.mimerel.hub;

import java.util.HashSet;
import java.util.Set;

public class Validation {
    public final Set<ApplicationRepository.VersionedJar> invalidJars = new HashSet<>();
    private String securityError;

    public String getSecurityError() {
        return securityError;
    }

    public void setSecurityError(String securityError) {
        this.securityError = securityError;
    }

    @Override
    public String toString() {
        return "Validation (error=" + securityError + "):" + invalidJars;
    }
}
