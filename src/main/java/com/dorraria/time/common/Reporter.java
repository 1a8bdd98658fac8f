/*
 * Receives warning messages as text, such as unknown hosts reported by resolveInterfaces.
 */
package com.dorraria.time.common;

public interface Reporter {

    public void report(String message);
}
