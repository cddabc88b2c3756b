/*
 * Opens a CSV import file from the local file system, treating the given path string as a plain
 * file path. The caller owns the returned stream and must close it.
 */
package com.melvodor.nuxeo.importer.automation.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;

import org.nuxeo.ecm.automation.OperationException;

public class LocalFileLoader implements ResourceLoader {

	@Override
	public InputStream getStream(String path) throws Exception {
		Path csvPath = Path.of(path);
		return getCsvStream(csvPath);
	}


	/**
	 * Opening can still fail with FileNotFoundException if the path exists but names a directory
	 * or an unreadable file.
	 */
	protected InputStream getCsvStream(Path path) throws Exception {
		String csvFilePath = path.toString();

		File csvFile = getCsvFile(csvFilePath);

		InputStream is = null;
		if (csvFile != null) {
			is = new FileInputStream(csvFile);
		} else {
			throw new OperationException(
					"Operation not initialized properly, please check this CSV file: " + csvFilePath);
		}

		return is;
	}

	protected File getCsvFile(String filePath) throws OperationException {
		File csvFile = new File(filePath);

		// Only existence is checked here, so a missing file fails early with an OperationException
		// that quotes the path.
		if (!csvFile.exists()) {
			throw new OperationException("CSV file does not exist '" + filePath + "'");
		}

		return csvFile;
	}

}
