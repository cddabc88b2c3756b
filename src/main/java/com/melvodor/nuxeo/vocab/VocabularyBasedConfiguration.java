/*
 * Loads a directory vocabulary named after the subclass into a key-to-label map and a list of
 * VocabEntry objects, and serves them as typed configuration values. Lookups go through
 * getProperty, which drops the map once the inherited cache lifetime has passed; getVocabMap then
 * rebuilds it through retrieveConfigurationProperties, and keys the vocabulary lacks are looked up
 * in framework properties. Writes through addEntry, set and setBoolean go to the directory and
 * then call reload, so the next read sees them. Hierarchical vocabularies key child entries as
 * parent/id and link each child to its parent entry, found by its id at the end of its key.
 */
package com.melvodor.nuxeo.vocab;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.directory.Directory;
import org.nuxeo.ecm.directory.Session;
import org.nuxeo.ecm.directory.api.DirectoryService;
import org.nuxeo.runtime.api.Framework;

@Slf4j
@SuppressWarnings("rawtypes")
public abstract class VocabularyBasedConfiguration extends CachedConfiguration {
  protected Map<String, String> vocab_map;
  protected List<VocabEntry> vocab_entries;

  /**
   * Derives the directory name from the runtime class: SystemSettingsVocab gives
   * VOC_SystemSettings. A simple name without "Vocab" makes indexOf return -1, and substring then
   * throws.
   */
  protected String getVocabularyName() {
    String name = this.getClass().getSimpleName();
    return "VOC_" + name.substring(0, name.indexOf("Vocab"));
  }

  protected VocabularyBasedConfiguration() {
  }

  public void addEntry(String k, String v) {
    String vocab = getVocabularyName();
    DirectoryService ds = Framework.getService(DirectoryService.class);
    Directory directory = ds.getDirectory(vocab);

    // getProperty also consults framework properties, so a key defined there is never created
    // here, and an existing key keeps its label, unlike with set.
    if (getProperty(k) == null) {
      log.debug("creating vocab [{}] value [{}] for key [{}]", vocab, v, k);
      Map props = ImmutableMap.of("id", k, "label", v);
      try (Session dirSession = directory.getSession()) {
        dirSession.createEntry(props);
      }
      reload();
    }
  }

  /**
   * A missing value, or anything other than "true" (ignoring case and surrounding spaces), gives
   * false.
   */
  public boolean getBooleanPropertyValue(String propertyName) {
    return "true".equalsIgnoreCase(StringUtils.trim(getProperty(propertyName)));
  }

  public boolean getBooleanPropertyValue(String propertyName, Boolean def) {
    String prop = getProperty(propertyName);
    // def is returned only when the key is absent from both sources; a present value other than
    // "true" gives false, not def.
    if (prop == null) {
      return def;
    }
    return "true".equalsIgnoreCase(StringUtils.trim(prop));
  }

  /**
   * Blank and unparsable values both yield defaultValue without logging; for example " 12 " parses
   * to 12 after trimming, while "12.5" returns the default.
   */
  public int getIntegerPropertyValue(String propertyName, int defaultValue) throws NuxeoException {
    String configValue = getProperty(propertyName);
    if (StringUtils.isBlank(configValue)) {
      return defaultValue;
    } else {
      try {
        return Integer.parseInt(configValue.trim());
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
  }

  /**
   * Strict variant: a missing or non-integer value is logged and raised as a NuxeoException
   * instead of falling back to a default.
   */
  public int getIntegerPropertyValue(String propertyName) throws NuxeoException {
    String configValue = getProperty(propertyName);
    if (StringUtils.isBlank(configValue)) {
      log.error(String.format("%s configuration property is missing", propertyName));
      throw new NuxeoException(String.format("%s configuration property is missing", propertyName));
    } else {
      try {
        return Integer.parseInt(configValue.trim());
      } catch (NumberFormatException e) {
        log.error(String.format("%s configuration property should have an integer value", propertyName));
        throw new NuxeoException(
            String.format("%s configuration property should have an integer value", propertyName));
      }
    }
  }

  /**
   * Both bounds are inclusive: with 1 and 10, the values 1 and 10 pass and 11 throws.
   */
  public int getIntegerPropertyValue(String propertyName, int minValue, int maxValue) throws NuxeoException {
    String configValue = getProperty(propertyName);
    if (StringUtils.isBlank(configValue)) {
      log.error(String.format("%s configuration property is missing", propertyName));
      throw new NuxeoException(String.format("%s configuration property is missing", propertyName));
    } else {
      int value;
      try {
        value = Integer.parseInt(configValue.trim());
      } catch (NumberFormatException e) {
        log.error(String.format("%s configuration property should have an integer value", propertyName));
        throw new NuxeoException(
            String.format("%s configuration property should have an integer value", propertyName));
      }
      if (value < minValue || value > maxValue) {
        log.error(String.format("%s configuration property should have a value within %d and %d range", propertyName,
            minValue, maxValue));
        throw new NuxeoException(String.format("%s configuration property should have a value within %d and %d range",
            propertyName, minValue, maxValue));
      } else {
        return value;
      }
    }
  }

  /**
   * A null name returns null rather than def.
   */
  public String getProperty(String propertyName, String def) {
    if (propertyName == null) {
      return null;
    }

    // Clearing the map makes getVocabMap reload it, so a stale entry survives at most about one
    // cache lifetime. Clearing and reading hold the lock, so another thread cannot clear the map
    // between load and read.
    String value;
    synchronized (this) {
      if (isCacheExpired()) {
        vocab_map = null;
      }

      // 1st from vocabulary
      value = getVocabMap().get(propertyName);
    }

    // 2nd from Framework
    if (value == null) {
      value = Framework.getProperty(propertyName);
    }

    if (value == null) {
      return def;
    } else {
      return value;
    }
  }

  /**
   * A vocabulary value wins over a framework property with the same name; null is returned when
   * neither source has the key.
   */
  public String getProperty(String propertyName) {
    if (propertyName == null) {
      return null;
    }

    String value;
    synchronized (this) {
      if (isCacheExpired()) {
        vocab_map = null;
      }

      // 1st from vocabulary
      value = getVocabMap().get(propertyName);
    }

    // 2nd from Framework
    if (value == null) {
      value = Framework.getProperty(propertyName);
    }
    return value;
  }

  /**
   * Loads lazily on first use or after the map was cleared, and returns the cached map itself.
   */
  public synchronized Map<String, String> getVocabMap() {
    if (vocab_map == null) {
      retrieveConfigurationProperties();
    }
    return vocab_map;
  }

  public synchronized List<VocabEntry> getVocabEntries() {
    // Checks vocab_map rather than vocab_entries because both fields are assigned together at the
    // end of a load.
    if (vocab_map == null) {
      retrieveConfigurationProperties();
    }

    return vocab_entries;
  }

  public synchronized String getFirstKey() {
    if (vocab_map == null) {
      retrieveConfigurationProperties();
    }

    // Returns whichever key the HashMap iterates first, which need not follow vocabulary order; an
    // empty vocabulary makes next() throw NoSuchElementException.
    return vocab_map.keySet().iterator().next();
  }

  public synchronized void reload() {
    // Clearing first matters because retrieveConfigurationProperties does nothing while the map is
    // set.
    vocab_map = null;
    retrieveConfigurationProperties();
  }

  /**
   * The null check inside the synchronized method makes threads that all saw a null map run a
   * single load. The results are built in locals and published together with the timestamp only
   * after the query loop finishes, so a failed load leaves the fields unchanged.
   */
  protected synchronized void retrieveConfigurationProperties() {
    if (vocab_map == null) {
      Map<String, String> map = new HashMap<String, String>();
      List<VocabEntry> vocabEntries = new LinkedList<VocabEntry>();
      DirectoryService ds = Framework.getService(DirectoryService.class);
      String vocabName = getVocabularyName();

      try (Session session = ds.open(vocabName)) {
        // obsolete = 0
        Map<String, Serializable> filter = new HashMap<String, Serializable>();
        filter.put("obsolete", 0);
        DocumentModelList entries = session.query(filter);
        int i = 0;
        if (!entries.isEmpty()) {
          // The schema of the first entry decides whether the whole vocabulary is treated as
          // hierarchical.
          boolean isHierarchical = entries.get(0).hasSchema("xvocabulary");

          if (isHierarchical) {
            // All roots
            addParents(entries, vocabEntries, map);
          }

          for (i = 0; i < entries.size(); i++) {
            DocumentModel entry = entries.get(i);
            String id = getEntryId(entry);
            String value = (String) entry.getPropertyValue("label");
            String parent;
            if (isHierarchical) {
              parent = (String) entry.getPropertyValue("parent");
            } else {
              parent = null;
            }
            // Entries with a blank label are skipped entirely and appear in neither the map nor
            // the list.
            if (StringUtils.isNotBlank(value)) {
              if (isHierarchical && !ObjectUtils.isEmpty(parent)) {
                // An entry with id b under parent a is stored under key a/b, so equal ids under
                // different parents stay distinct.
                String childId = parent + "/" + id;
                // we can use a unique key based on childId == parent+id
                map.put(childId, value.trim());
                // the parent must already be known (roots are added first); a parent that is itself
                // a child is keyed .../parent
                VocabEntry p = vocabEntries.stream().filter(x -> x.key.equals(parent) || x.key.endsWith("/" + parent))
                    .findAny().orElse(null);
                if (p == null) {
                  // A parent id that matches no entry already in the list aborts the whole load.
                  throw new RuntimeException("Wrong parent value for entry " + i + " in vocabulary " + vocabName
                      + ", expected parent " + parent + ", value " + value);
                }
                VocabEntry child = new VocabEntry(childId, value.trim(), p);
                p.children.add(child);
                vocabEntries.add(child);
              } else if (!isHierarchical) {
                // roots of a hierarchical vocabulary were already added by addParents
                map.put(id, value.trim());
                VocabEntry e = new VocabEntry(id, value.trim(), null);
                vocabEntries.add(e);
              }
            } // end if
          } // end for
        }
      }

      this.vocab_map = map;
      this.vocab_entries = vocabEntries;
      updateCacheModifiedTime();
    }
  }

  /**
   * Collects only the entries that carry the xvocabulary schema, have a non-blank label and an
   * empty parent, keyed by their plain id.
   */
  protected void addParents(DocumentModelList entries, List<VocabEntry> vocabEntries, Map<String, String> map) {
    for (DocumentModel entry : entries) {
      String id = getEntryId(entry);
      if (entry.hasSchema("xvocabulary")) {
        String value = (String) entry.getPropertyValue("label");
        if (StringUtils.isNotBlank(value) && ObjectUtils.isEmpty(entry.getPropertyValue("parent"))) {
          vocabEntries.add(new VocabEntry(id, value.trim()));
          map.put(id, value.trim());
        }
      }
    }
  }

  public synchronized VocabEntry entry(String key) {
    if (vocab_map == null) {
      retrieveConfigurationProperties();
    }

    // Matches keys ignoring case, unlike map lookups, so child entries must be asked for by their
    // parent/id key; returns null when nothing matches.
    return vocab_entries.stream().filter(x -> x.key.equalsIgnoreCase(key)).findAny().orElse(null);
  }

  public void setBoolean(String key, Boolean value) {
    set(key, value != null ? value.toString() : null);
  }

  public void set(String key, Object value) {
    DirectoryService ds = Framework.getService(DirectoryService.class);
    String vocabName = getVocabularyName();
    // Writes against the directory rather than the cache, updating the label of an existing entry
    // or creating a new one. The reload afterwards makes later reads reflect the change.
    try (Session session = ds.open(vocabName)) {
      DocumentModel entry = session.getEntry(key);
      if (entry != null) {
        entry.setProperty("vocabulary", "label", value);
        session.updateEntry(entry);
      } else {
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("id", key);
        fieldMap.put("label", value);
        session.createEntry(fieldMap);
      }
    }
    reload();
  }

  protected String getEntryId(final DocumentModel entry) {
    // The load loop and addParents both use this method for entry keys, so an override changes
    // both consistently.
    return entry.getId();
  };
}
