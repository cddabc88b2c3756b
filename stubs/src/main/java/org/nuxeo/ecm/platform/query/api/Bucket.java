/*
 * Stand-in of the host's aggregate bucket (not the real one): a key and a metric value.
 */
package org.nuxeo.ecm.platform.query.api;

public interface Bucket {

    String getKey();

    double getValue();
}
