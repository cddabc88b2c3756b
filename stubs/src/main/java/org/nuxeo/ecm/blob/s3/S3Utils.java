/*
 * Stand-in of the host's S3 helpers (not the real one): the AWS credentials provider of an access
 * key id, secret and optional session token, or the SDK's default chain when the id is blank.
 */
package org.nuxeo.ecm.blob.s3;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

public class S3Utils {

    private S3Utils() {
    }

    public static AwsCredentialsProvider getAwsCredentialsProvider(String accessKeyId, String secretKey,
            String sessionToken) {
        if (StringUtils.isBlank(accessKeyId)) {
            return DefaultCredentialsProvider.builder().build();
        }
        return StaticCredentialsProvider.create(StringUtils.isBlank(sessionToken)
                ? AwsBasicCredentials.create(accessKeyId, secretKey)
                : AwsSessionCredentials.create(accessKeyId, secretKey, sessionToken));
    }
}
