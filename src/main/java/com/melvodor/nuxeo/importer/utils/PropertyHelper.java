/*
 * Converts raw CSV cell strings into typed property values for imported documents. parseValue
 * first checks resolver constraints on anonymous types, then routes list types through
 * parseMultiValue. parseMultiValue splits bracketed content on "|||", maps the "$$$NULL$$$" token
 * to a null entry and converts each token with parseSimpleValue. Scalars become a Long, a Double,
 * a Boolean, a parsed date or the raw string, and every conversion failure surfaces as
 * PropertyConversionException. getImportTz reads the import time zone from system settings on each
 * call.
 */
package com.melvodor.nuxeo.importer.utils;

import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.transformer.bean.LineBean;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.schema.types.Type;
import org.nuxeo.ecm.core.schema.types.constraints.Constraint;
import org.nuxeo.ecm.core.schema.types.constraints.ObjectResolverConstraint;

@Slf4j
public class PropertyHelper {

    /**
     * Length of the "|||" list delimiter, 3, used to step past it while splitting.
     */
    public static final int DEL_LEN = "|||".length();

    /**
     * The same instance is returned for every empty list value, so callers must not add to it.
     */
    public static final ArrayList<Serializable> EMPTY_MULTI_VALUE = new ArrayList<Serializable>();

    public static SystemSettingsVocab systemSettings = new SystemSettingsVocab();

    /**
     * Returns null when the setting is empty; a non-empty but unknown id yields GMT, as
     * TimeZone.getTimeZone does.
     */
    public static TimeZone getImportTz() {
        String tzCode = systemSettings.getProperty("nuxeo.stream.import.timezone", ImporterConstants.VOCAB_CONFIG_DEFAULT_TIMEZONE);
        TimeZone tz = null;
        if (!StringUtils.isEmpty(tzCode)) {
            log.debug("Force timezone {}", tzCode);
            tz = TimeZone.getTimeZone(tzCode.trim());
        }
        return tz;
    }

    /**
     * Two message forms: one wraps the underlying cause and appends its message, the other appends
     * a free-text description without a cause.
     */
    public static class PropertyConversionException extends NuxeoException {
        public PropertyConversionException(String propertyName, String propertyType, String rawValue, Throwable cause) {
            super(
                    "Failed to convert value '" + rawValue + "' to property '" + propertyName + "' of type '"
                            + propertyType + "'" + (cause != null ? ": " + cause.getMessage() : ""),
                    cause);
        }

        public PropertyConversionException(String propertyName, String propertyType, String rawValue,
                String description) {
            super(
                    "Failed to convert value '" + rawValue + "' to property '" + propertyName + "' of type '"
                            + propertyType + "'. " + description);
        }
    }

    /**
     * Parses a raw string value and converts it to the property's datatype.
     * 
     * @param propertyName The property name.
     * @param type The property type. @see {@link Type#getName()}
     * @param value The value to parse. Can be null.
     * @return An instance of the matching Java type (e.g., {@code String}, {@code Long}, {@code Calendar},
     *         {@code Boolean},...), a list of such values for list types, or {@code null} if {@code value} is null
     * @throws PropertyConversionException If the conversion or the constraint validation fails
     */
    public static Serializable parseValue(String propertyName, Type type, String value)
            throws PropertyConversionException {
        if (value == null)
            return null;
        // Validation runs on the raw text before any conversion, so a constraint failure is
        // reported even when parsing would succeed.
        validateConstraints(type, propertyName, value);
        String propertyType = type.getName();
        // The list type's own name, such as "longList", is passed down, and parseSimpleValue
        // converts each token by that name.
        if (type.isListType()) {
            return (Serializable) parseMultiValue(propertyName, propertyType, value);
        }
        return parseSimpleValue(propertyName, propertyType, value);
    }

    public static void addBlob(LineBean dcm, DocumentModel docToCreate) {
        Blob blob = dcm.craftMainBlob();
        if(blob != null) {
            docToCreate.setPropertyValue("file:content", (Serializable) blob);
            // undirty this property after setting the blob
            docToCreate.getPropertyObject("file", "content").setForceDirty(false);
        }
    }

    /**
     * "dc:subjects" gives "subjects#anonymousType"; a name without a prefix is used whole.
     */
    public static String anonType(String propName) {
        int idx = propName.indexOf(':');
        if (idx < 0)
            return propName + "#anonymousType";
        return propName.substring(idx + 1) + "#anonymousType";
    }

    public static boolean isAnonType(String type) {
        return type.endsWith("#anonymousType");
    }

    public static boolean isAnonType(String propName, String type) {
        return anonType(propName).equals(type);
    }

    /**
     * Only anonymous types that belong to this property and carry ObjectResolverConstraint rules
     * are checked; everything else returns without validation.
     */
    protected static void validateConstraints(Type type, String propertyName, String value) {
        Set<Constraint> constraints = type.getConstraints();
        if (constraints.isEmpty()) {
            return;
        }
        String typeName = type.getName();
        boolean isAnon = isAnonType(propertyName, typeName);
        if (!isAnon) {
            return;
        }

        boolean isList = type.isListType();
        for (Constraint con : constraints) {
            if (con instanceof ObjectResolverConstraint conOR) {
                
                String unboxed = unbox(value);
                // Each list item comes back from parseMultiValue as a bracket-free string, because
                // parseSimpleValue returns anonymous-type tokens unconverted. So "[a|||b]" is
                // validated as "a" and then as "b".
                if (isList) {
                    List<Serializable> values = parseMultiValue(propertyName, typeName, value);
                    for (Serializable v : values) {
                        if (!conOR.validate(v)) {
                            throw new PropertyConversionException(propertyName, type.getName(), value,
                                    "Specific item '%s' is not valid by rule %s".formatted(v, conOR.getDescription()));
                        }
                    }
                } else if (!conOR.validate(unboxed)) {
                    throw new PropertyConversionException(propertyName, type.getName(), value,
                            "Not valid by rule %s".formatted(conOR.getDescription()));
                }
            }
        }
    }

    /**
     * Removes every bracket, not only the outer pair: "[x]" gives "x" and "a[b]c" gives "abc".
     */
    private static String unbox(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return value.replace("[", "").replace("]", "");
    }

	private static Serializable parseSimpleValue(String propertyName, String propertyType, String value) {
        try {
            String unboxed = unbox(value); 
            String anonType = anonType(propertyName);
            // Anonymous types skip conversion and keep the bracket-free text.
            if (anonType.equals(propertyType)) {
                return unboxed;
            }
            
            Serializable serializable; 
            switch (propertyType) {
                case "long":
                case "int":
                case "integer":
                case "intList":
                case "integerList":
                case "longList":
                    // All integer-like types widen to Long and an empty token becomes null, so
                    // "42" under "intList" gives 42L.
                    serializable = StringUtils.isEmpty(unboxed) ? null : Long.valueOf(unboxed);
                    break;
                case "double":
                case "doubleList":
                    serializable = StringUtils.isEmpty(unboxed) ? null : Double.valueOf(unboxed);
                    break;
                case "boolean":
                case "booleanList":
                    serializable = StringUtils.isEmpty(unboxed) ? null : parseStrictBoolean(propertyName, propertyType, unboxed);
                    break;
                case "date":
                case "dateList":
                    // Dates are parsed with ImporterConstants.TZ_UTC, not with the zone from
                    // getImportTz.
                    serializable = StringUtils.isEmpty(unboxed) ? null : DateUtils.parseNxqlDate(unboxed, ImporterConstants.TZ_UTC);
                    break;
                default:
                    // Unknown types keep the original value, brackets included.
                    serializable = value;
                    break;
            }
            return serializable;
        } catch (PropertyConversionException e) {
            throw e;
        } catch (Exception e) {
            throw new PropertyConversionException(propertyName, propertyType, value, e);
        }
    }

    /**
     * Parses a string into a Boolean, only accepting "true" (case-insensitive)
     * as true, and "false" (case-insensitive) as false. Throws otherwise.
     */
    private static Boolean parseStrictBoolean(String propertyName, String propertyType, String value) {
        // "TRUE" and "False" are accepted; "yes", "1" and " true" with a leading space are
        // rejected.
        if ("true".equalsIgnoreCase(value))
            return Boolean.TRUE;
        if ("false".equalsIgnoreCase(value))
            return Boolean.FALSE;
        throw new PropertyConversionException(propertyName, propertyType, value,
                new IllegalArgumentException("Expected 'true' or 'false'"));
    }

    private static List<Serializable> parseMultiValue(String propertyName, String type, String value) {

        int len = value.length();
        // Brackets are optional, so "a|||b" without them is split the same way. A value with only
        // an opening or only a closing bracket is kept as content.
        boolean isMultiValue = len >= 2 && value.charAt(0)=='[' && value.charAt(len-1)==']';
        String content = isMultiValue
                ? value.substring(1, len - 1).trim()
                : value;
        // "[]" and "[   ]" both yield the shared empty list.
        if (content.isEmpty()) {
            return EMPTY_MULTI_VALUE;
        }
        List<Serializable> result = new ArrayList<>();

        int start = 0;
        int delIdx;
        while ((delIdx = content.indexOf("|||", start)) != -1) {
            addToken(result, propertyName, type, content.substring(start, delIdx).trim());
            start = delIdx + DEL_LEN;
        }
        // The text after the last delimiter is always added. Under "longList", "[1|||]" gives [1,
        // null] and "[ 1 ||| $$$NULL$$$ ||| 2 ]" gives [1, null, 2].
        addToken(result, propertyName, type, content.substring(start).trim());
        return result;
    }

    private static void addToken(List<Serializable> result, String propertyName, String propertyType, String token) {
        // The marker must match the trimmed token exactly to become a null entry.
        if ("$$$NULL$$$".equals(token)) {
            result.add(null);
        } else {
            result.add(parseSimpleValue(propertyName, propertyType, token));
        }
    }
}
