/*
 * Tracks when cached data was last loaded and decides whether it has outlived a lifetime in
 * seconds, read once from framework properties when the object is built. Subclasses call
 * updateCacheModifiedTime after refilling their cache and check isCacheExpired before reading it.
 */
package com.melvodor.nuxeo.vocab;

import com.melvodor.nuxeo.CoreConstants;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.runtime.api.Framework;

@Slf4j
public abstract class CachedConfiguration {
	/**
	 * Zero until the first update, so the very first expiry check always reports expired.
	 */
	protected long modified;
	protected long cacheExpiration; // cache expiration, in seconds

	protected CachedConfiguration() {
		cacheExpiration = getCacheExpiration();
	}

	protected boolean isCacheExpired() {
		// Counts whole seconds by integer division: with 120, an age of 120999 ms gives 120 and is
		// not expired, while 121000 ms gives 121 and is.
		return (System.currentTimeMillis() - modified) / 1000 > cacheExpiration;
	}

	protected void updateCacheModifiedTime() {
		modified = System.currentTimeMillis();
	}

	/**
	 * Reads the cache expiration, in seconds, from the framework properties.
	 * Falls back to 120 when the property is missing or not an integer.
	 *
	 * @return the cache expiration in seconds
	 */
	protected long getCacheExpiration() {
		String configPropertyName = getCacheExpirationParamName();
		String configValue = null;
		if (Framework.getProperties() != null) {
			configValue = Framework.getProperties().getProperty(configPropertyName);
		}
		if (StringUtils.isBlank(configValue)) {
			log.warn(String.format("%s configuration property is missing", configPropertyName));
			return CoreConstants.VOCABULARY_CACHE_EXPIRATION_SECONDS_DEFAULT_VALUE;
		} else {
			try {
				long value = Long.parseLong(configValue.trim());
				if (value < 0) {
					log.error(String.format("%s configuration property should have a positive value", configPropertyName));
				}

				return value;
			} catch (NumberFormatException e) {
				log.error(String.format("%s configuration property should have an integer value", configPropertyName));

				return CoreConstants.VOCABULARY_CACHE_EXPIRATION_SECONDS_DEFAULT_VALUE;
			}
		}
	}

	protected String getCacheExpirationParamName() {
		return "limu.vocab.cache.expiration";
	}

}
