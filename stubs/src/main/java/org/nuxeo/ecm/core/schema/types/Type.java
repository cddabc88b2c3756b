/*
 * Stand-in of the host's schema field type (not the real one), built by org.nuxeo.standin.Schemas
 * from the XSDs: a simple type (primitive "string", "long", "double", "boolean" or "date", possibly a
 * named or anonymous restriction), a blob ("content"), a list (of simple items: values are typed
 * arrays; of complex items: lists of maps) or a complex type (maps of fields). Anonymous types are
 * named "<field>#anonymousType".
 */
package org.nuxeo.ecm.core.schema.types;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.nuxeo.ecm.core.schema.types.constraints.Constraint;

public class Type implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Kind {
        SIMPLE, BLOB, LIST, COMPLEX
    }

    private final String name;

    private final Kind kind;

    private final String primitive;

    private final Type itemType;

    private final Map<String, Type> fields = new LinkedHashMap<>();

    private final Set<Constraint> constraints = new LinkedHashSet<>();

    public Type(String name, Kind kind, String primitive, Type itemType) {
        this.name = name;
        this.kind = kind;
        this.primitive = primitive;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public boolean isListType() {
        return kind == Kind.LIST;
    }

    /** The constraints (filled while the XSD is being read). */
    public Set<Constraint> getConstraints() {
        return constraints;
    }

    // ---- stand-in machinery (used by org.nuxeo.standin.Schemas and the document model)

    public Kind kind() {
        return kind;
    }

    /** The primitive of a simple type: string, long, double, boolean or date. */
    public String primitive() {
        return primitive;
    }

    /** The item type of a list type. */
    public Type itemType() {
        return itemType;
    }

    /** The fields of a complex type (mutable while the XSD is being read). */
    public Map<String, Type> fields() {
        return fields;
    }

    @Override
    public String toString() {
        return name;
    }
}
