/*
 * Opens an import resource held in the S3 bucket named by the "nuxeo.s3storage.bucket" framework
 * property. The incoming path, S3/<key>, gives the S3 key once its root folder is dropped, and the
 * object is opened as a StreamFromS3Bucket.
 */
package com.melvodor.nuxeo.importer.automation.loader;

import com.melvodor.nuxeo.importer.s3.StreamFromS3Bucket;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;

import java.io.InputStream;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.runtime.api.Framework;

@Log4j2
public class AwsLoader implements ResourceLoader {
	
	@Override
	public InputStream getStream(String path) {

		String s3BucketName = Framework.getProperty("nuxeo.s3storage.bucket");
		// throws an exception if not configured
		if (s3BucketName == null) {
			// A missing property fails fast with a NuxeoException that names the property, before
			// any S3 access.
			throw new NuxeoException(("Bucket name %s is not defined")
                .formatted("nuxeo.s3storage.bucket"));
		}
		

		String resource = path.replaceFirst("^/*[^/]*/", "");
		log.debug("Getting S3 import of resource [{}] from bucket=[{}]", 
				resource,
				s3BucketName);

		// Retrieve stream from S3
		return getS3Stream(s3BucketName, resource);
	}


	/**
	 * Each call allocates a fresh byte array and hands it to the stream. Any failure while opening
	 * the object is rethrown as a NuxeoException carrying the key, the bucket and the cause.
	 */
	InputStream getS3Stream(String clientBucketName, String resource){
		InputStream ris;
		if (clientBucketName != null) {
			try {
				ris = new StreamFromS3Bucket(clientBucketName, 
						resource,
						new byte[16777216]);
			}catch(Exception e) {
				throw new NuxeoException(
						String.format("Could not get S3 object [%s] from bucket [%s] [%s]", 
								resource, 
								clientBucketName, 
								ImporterUtils.toBriefString(e)), 
						e);
			}
			return ris;
		}
		// Reached only when the bucket name is null, which getStream already rules out.
		throw new NuxeoException("Empty S3 Bucket value");		
	}
}
