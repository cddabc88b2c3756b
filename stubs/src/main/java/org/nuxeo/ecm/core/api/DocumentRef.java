/*
 * Stand-in of the host's document reference (not the real one): an id (IdRef) or a path (PathRef),
 * its value given by toString().
 */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;

public interface DocumentRef extends Serializable {

    int ID = 1;

    int PATH = 2;

    int type();
}
