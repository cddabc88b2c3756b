/*
 * Stand-in of the host's search index handle (not the real one): an index name over a repository.
 */
package org.nuxeo.ecm.core.search;

public record SearchIndex(String name, String repository) {
}
