package com.melvodor.nuxeo.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvodor.nuxeo.HostTestBase;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;

class SmokeTest extends HostTestBase {

    @Test
    void registers() throws Exception {
        String path = csv("smoke.csv", "type,name,dc:title\nFile,s1,S1\nFile,s2,S2\n");
        DocumentModel report = (DocumentModel) run("StreamImporter.CreatePendingImportOperation", null, "csvFilePath", path,
                "parentPath", "/default-domain/workspaces");
        assertEquals("PENDING", report.getPropertyValue("ir:state"));
        assertEquals(2L, report.getPropertyValue("ir:totalLines"));
    }
}
