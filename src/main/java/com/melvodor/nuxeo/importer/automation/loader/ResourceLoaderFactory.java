/*
 * Picks the loader from the path's first folder, so paths under "S3" are read from the bucket and
 * all other paths from local disk.
 */
package com.melvodor.nuxeo.importer.automation.loader;

public class ResourceLoaderFactory {
	public static ResourceLoader getLoader(String path) {
		
		// Leading slashes are dropped first. For example, "//s3/in/a.csv" becomes "s3/in/a.csv",
		// its first folder is "s3", and AwsLoader is chosen.
		String resource = path.replaceFirst("^/+", "");  
		String firstFolder = resource.split("/", 2)[0];
		
		if("S3".equalsIgnoreCase(firstFolder)) {
			return new AwsLoader();
		}
		
		return new LocalFileLoader();
	}
}
