/*
 * Checks that SystemSettingsVocab reads an entry of the VOC_SystemSettings directory ahead of the
 * Framework property of the same name. When the entry is absent, it falls back to that property or
 * to a default. set and setBoolean overwrite an entry's label, while addEntry keeps the first
 * value, and each new instance sees the written values. Setting null in finally drops the
 * override: mail.from then equals the config again, and ssvt.count falls back to the default 5.
 */
package com.melvodor.nuxeo.vocab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvodor.nuxeo.HostTestBase;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.directory.Session;
import org.nuxeo.ecm.directory.api.DirectoryService;
import org.nuxeo.runtime.api.Framework;

/** VOC_SystemSettings read before the config properties; set/setBoolean/addEntry write the vocabulary. */
class SystemSettingsVocabTest extends HostTestBase {

    /**
     * Reads the label column straight from the directory, bypassing the class, so writes are
     * checked where they are stored; gives null when there is no entry.
     */
    static Object label(String key) {
        try (Session s = Framework.getService(DirectoryService.class).open("VOC_SystemSettings")) {
            var entry = s.getEntry(key);
            return entry == null ? null : entry.getPropertyValue("label");
        }
    }

    @Test
    void vocabularyWinsOverConfigAndWritesGoToTheVocabulary() {
        SystemSettingsVocab settings = new SystemSettingsVocab();
        String conf = Framework.getProperty("mail.from");
        assertEquals(conf, settings.getProperty("mail.from", "def"));
        try {
            settings.set("mail.from", "ssvt@example.com");
            assertEquals("ssvt@example.com", label("mail.from"));
            assertEquals("ssvt@example.com", settings.getProperty("mail.from"));
            // A fresh instance shows the value came from the vocabulary, not from state held by
            // the instance that wrote it.
            assertEquals("ssvt@example.com", new SystemSettingsVocab().getProperty("mail.from", "def"));

            settings.setBoolean("ssvt.flag", true);
            assertEquals("true", label("ssvt.flag"));
            assertTrue(new SystemSettingsVocab().getBooleanPropertyValue("ssvt.flag"));
            settings.setBoolean("ssvt.flag", false);
            // The default true is ignored because the entry now holds false.
            assertFalse(new SystemSettingsVocab().getBooleanPropertyValue("ssvt.flag", true));

            settings.addEntry("ssvt.count", "7");
            assertEquals("7", label("ssvt.count"));
            settings.addEntry("ssvt.count", "8");
            // The second addEntry does not overwrite: the label stays "7", parsed to 7, not 8.
            assertEquals(7, new SystemSettingsVocab().getIntegerPropertyValue("ssvt.count", 1));
        } finally {
            settings.set("mail.from", null);
            settings.set("ssvt.flag", null);
            settings.set("ssvt.count", null);
        }
        assertEquals(conf, new SystemSettingsVocab().getProperty("mail.from"));
        assertEquals(5, new SystemSettingsVocab().getIntegerPropertyValue("ssvt.count", 5));
    }
}
