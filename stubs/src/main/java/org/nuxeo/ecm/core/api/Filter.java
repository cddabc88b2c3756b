/*
 * Stand-in of the host's document filter for queries (not the real one): only the type of the
 * query parameter; the stand-in's queries take no filter.
 */
package org.nuxeo.ecm.core.api;

public interface Filter {
}
