/*
 * Pairs an optional line number with a message. toString adds the prefix "Line: n, " only when the
 * number is set, and the one-argument constructor leaves it null.
 */
package com.melvodor.nuxeo.importer.validator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ValidationError 
{
    private Long lineNumber;

    private String message;

    public ValidationError( String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        String buffer = "";

        if( lineNumber != null )
            buffer +="Line: " + lineNumber + ", ";

        buffer += message;
        return buffer;
    }
}
