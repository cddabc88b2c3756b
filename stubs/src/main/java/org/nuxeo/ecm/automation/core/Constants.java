/*
 * Stand-in of the host's automation constants (not the real ones): the operation categories the
 * plug-in names.
 */
package org.nuxeo.ecm.automation.core;

public final class Constants {

    public static final String CAT_SERVICES = "Services";

    private Constants() {
    }
}
