/*
 * Checked exception for proxy settings that cannot be loaded, keeping the cause.
 */
package com.mimerel.desk.proxy;

public class ProxyConfigException extends Exception {

    public ProxyConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
