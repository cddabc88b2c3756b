/*
 * Checked exception that carries only a text message to its caller.
 */
package com.melvodor.nuxeo.importer.validator;

public class ImportValidationException extends Exception
{
    public ImportValidationException(String msg)
    {
        super(msg);
    }

}
