/*
 * Builds one shared S3 client from Nuxeo framework properties on first use and records the simple
 * class name of the credentials provider chosen for it. get() reads a static field of a nested
 * holder class, so createClient runs only once, when that class is first initialized, and the JVM
 * serializes that step across threads. Until then providerType keeps its initial "NULL" value.
 */
package com.melvodor.nuxeo.importer.s3;

import java.net.URI;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.blob.s3.S3Utils;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.aws.NuxeoAWSRegionProvider;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/**
 * Provides a lazily created S3 client and the type of the credentials provider it uses.
 */
@Log4j2
public final class LimuS3ClientProvider {

    /**
     * Assigned inside createClient, so it reads "NULL" until the first get() call has looked up
     * the credentials.
     */
    @Getter
    private static String providerType = "NULL";

    private LimuS3ClientProvider() {
    }

    /**
     * Creates a new minimal client and stores it in a static member. A new client is created only one time.
     *
     * @return the singleton instance
     */
    public static S3Client get() {
        return LazyHolder.S3;
    }

    private static S3Client createClient() {
        String regionName = Framework.getProperty("nuxeo.s3storage.region");
        String endpoint = Framework.getProperty("nuxeo.s3storage.endpoint");
        AwsCredentialsProvider credentialsProvider = S3Utils.getAwsCredentialsProvider(
                Framework.getProperty("nuxeo.s3storage.awsid"), //
                Framework.getProperty("nuxeo.s3storage.awssecret"), //
                Framework.getProperty("nuxeo.s3storage.awstoken")
        );
        // The simple class name is all that is kept, for logging by callers.
        providerType = credentialsProvider.getClass().getSimpleName();


        // A blank region property falls back to the region reported by NuxeoAWSRegionProvider.
        Region region = StringUtils.isNotBlank(regionName) ? Region.of(regionName)
                : NuxeoAWSRegionProvider.getInstance().getRegion();

        log.debug("Init S3 client with provider:{}, region:{}, endpoint:{}", providerType, region, endpoint);

        S3ClientBuilder s3ClientBuilder = S3Client.builder()
                .credentialsProvider(credentialsProvider)
                .region(region);

        // A null or empty endpoint leaves the SDK's default endpoint and addressing in place.
        if (StringUtils.isNotEmpty(endpoint)) {
            // custom endpoint: use path-style bucket addressing
            s3ClientBuilder.endpointOverride(URI.create(endpoint)).forcePathStyle(true);
        }

        return s3ClientBuilder.build();
    }

    @SuppressWarnings("PMD.AbstractClassWithoutAbstractMethod")
    private static class LazyHolder {
        /**
         * Runs on the first access of S3. If it throws, the holder class fails to initialize, and
         * every later get() call fails with NoClassDefFoundError.
         */
        static final S3Client S3 = createClient();
    }

}
