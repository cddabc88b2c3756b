/*
 * Shared helpers of the importer's enums: a case-insensitive name check and the list of all names,
 * in declaration order, joined by commas.
 */
package com.melvodor.nuxeo.importer.object.enums;

import java.util.Arrays;
import java.util.stream.Collectors;

public interface BaseEnum {

    static <E extends Enum<E>> boolean isValid(Class<E> enumClass, String value) {
        return value != null && Arrays.stream(enumClass.getEnumConstants()).anyMatch(e -> e.name().equalsIgnoreCase(value));
    }

    static <E extends Enum<E>> String allValues(Class<E> enumClass) {
        return Arrays.stream(enumClass.getEnumConstants()).map(Enum::name).collect(Collectors.joining(","));
    }
}
