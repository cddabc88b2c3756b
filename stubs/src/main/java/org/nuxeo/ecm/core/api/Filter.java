/*
 * Stand-in of the host's document filter for queries (not the real one).
 */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;

public interface Filter extends Serializable {

    boolean accept(DocumentModel doc);
}
