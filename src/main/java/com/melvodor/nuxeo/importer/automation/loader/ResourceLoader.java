/*
 * Abstraction that turns an import path into a readable input stream.
 */
package com.melvodor.nuxeo.importer.automation.loader;

import java.io.InputStream;

public interface ResourceLoader {

	InputStream getStream(String path) throws Exception;
	
}
