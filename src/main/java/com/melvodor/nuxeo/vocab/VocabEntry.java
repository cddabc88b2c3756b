/*
 * One entry of a vocabulary as VocabularyBasedConfiguration loads it: its key (parent/id for a
 * child of a hierarchical vocabulary), its label, its parent entry if any, and its children.
 */
package com.melvodor.nuxeo.vocab;

import java.util.ArrayList;
import java.util.List;

public class VocabEntry {

    public final String key;

    public final String label;

    public final VocabEntry parent;

    public final List<VocabEntry> children = new ArrayList<>();

    public VocabEntry(String key, String label, VocabEntry parent) {
        this.key = key;
        this.label = label;
        this.parent = parent;
    }

    public VocabEntry(String key, String label) {
        this(key, label, null);
    }
}
