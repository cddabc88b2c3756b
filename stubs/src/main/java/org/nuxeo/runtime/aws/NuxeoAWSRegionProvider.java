/*
 * Stand-in of the host's AWS region provider (not the real one): the region of the config property
 * nuxeo.aws.region, else the AWS SDK's default chain (AWS_REGION, profile...), else us-east-1.
 */
package org.nuxeo.runtime.aws;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.standin.Host;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.AwsRegionProvider;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;

public class NuxeoAWSRegionProvider implements AwsRegionProvider {

    private static final NuxeoAWSRegionProvider INSTANCE = new NuxeoAWSRegionProvider();

    public static NuxeoAWSRegionProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public Region getRegion() {
        String region = Host.properties().getProperty("nuxeo.aws.region");
        if (StringUtils.isNotBlank(region)) {
            return Region.of(region.trim());
        }
        try {
            return new DefaultAwsRegionProviderChain().getRegion();
        } catch (SdkClientException e) {
            return Region.US_EAST_1;
        }
    }
}
