package com.melvodor.nuxeo.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvodor.nuxeo.HostTestBase;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;

/** Count and aggregates, and NuxeoUtils.waitForIndexing. */
class GetFieldAggregatesTest extends HostTestBase {

    @Test
    void countsAndAggregatesOnceIndexed() throws Exception {
        DocumentModel report = register("gfa-1.csv", "type,name,dc:title\nFile,gfa-1,A\nFile,gfa-2,B\nFile,gfa-3,C\nFile,gfa-4,D\n");
        run("StreamImporter.ProcessPendingImportOperation", report);
        // no awaitIdle: the wait for indexing must cover the documents being written in the background
        NuxeoUtils.waitForIndexing(session);
        String q = "SELECT * FROM Document WHERE limuImported:reportId = '" + report.getId() + "'";

        var res = (GetFieldAggregates.AggRes) run("Document.GetFieldAggregates", null, "query", q, "properties",
                "limuImported:lineNumber, dc:title");
        assertEquals(4L, res.getCount());
        // line numbers 1..4; avg 2.5 rounds half up at the default precision 0
        assertEquals(Map.of("sum", 10L, "min", 1L, "max", 4L, "avg", 3L), res.getProperties().get("limuImported:lineNumber"));
        // a non-numeric field has no values to aggregate
        assertEquals(0L, res.getProperties().get("dc:title").get("sum"));

        res = (GetFieldAggregates.AggRes) run("Search.Aggregates", null, "query", q, "properties",
                "limuImported:lineNumber", "precision", 1);
        assertEquals(new BigDecimal("2.5"), res.getProperties().get("limuImported:lineNumber").get("avg"));

        res = (GetFieldAggregates.AggRes) run("Search.Count", null, "query", q);
        assertEquals(4L, res.getCount());
        assertTrue(res.getProperties().isEmpty());
    }
}
