/*
 * Stand-in of the host's object resolver constraint (not the real one): read from the XSD attributes
 * resolver="directoryResolver" directory="X" of a restriction; a value is valid when it is the id
 * of an entry of directory X.
 */
package org.nuxeo.ecm.core.schema.types.constraints;

import org.nuxeo.ecm.directory.api.DirectoryService;
import org.nuxeo.runtime.api.Framework;

public class ObjectResolverConstraint implements Constraint {

    private static final long serialVersionUID = 1L;

    private final String resolver;

    private final String directory;

    public ObjectResolverConstraint(String resolver, String directory) {
        this.resolver = resolver;
        this.directory = directory;
    }

    @Override
    public boolean validate(Object object) {
        if (object == null) {
            return true;
        }
        if (!"directoryResolver".equals(resolver) || directory == null) {
            return false;
        }
        var dir = Framework.getService(DirectoryService.class).getDirectory(directory);
        return dir != null && dir.getSession().getEntry(object.toString()) != null;
    }

    @Override
    public String getDescription() {
        return resolver + "{directory=" + directory + "}";
    }
}
