/*
 * Runs an NXQL query through the default search index and returns the hit count plus, for each
 * requested numeric field, its sum, min, max and average rounded to a chosen number of fraction
 * digits. run resolves the precision and registers four aggregate definitions per field on the
 * query builder. It then executes one search and reads each returned aggregate back into the
 * per-field map prepared beforehand. When no properties are given, only the total count is filled
 * in. Every value goes through formatValue, so all numbers in the result share the same scale.
 */
package com.melvodor.nuxeo.operation;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Data;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.search.SearchQuery;
import org.nuxeo.ecm.core.search.SearchResponse;
import org.nuxeo.ecm.core.search.SearchService;
import org.nuxeo.ecm.platform.query.api.Aggregate;
import org.nuxeo.ecm.platform.query.api.AggregateDefinition;
import org.nuxeo.ecm.platform.query.api.Bucket;
import org.nuxeo.ecm.platform.query.core.AggregateAvg;
import org.nuxeo.ecm.platform.query.core.AggregateDescriptor;
import org.nuxeo.ecm.platform.query.core.AggregateMax;
import org.nuxeo.ecm.platform.query.core.AggregateMin;
import org.nuxeo.ecm.platform.query.core.AggregateSum;

@Log4j2
@Operation(id = GetFieldAggregates.ID, category = "Fetch", aliases = {
        "Search.Count", "Search.Aggregates"
}, label = "Get Field aggregates(sum,min,max,avg) and count of documents found", description =
        "Runs the given query and returns SUM,AVG,MIN,MAX aggregates for selected fields " +
                "and count of documents")
public class GetFieldAggregates {
    public static final String ID = "Document.GetFieldAggregates";

    // Zero fraction digits means aggregate values come back as Long rather than BigDecimal.
    private static final int DEFAULT_PRECISION = 0;

    @Context
    protected CoreSession session;

    @Param(name = "query", description = "Query to run")
    protected String nxql;

    @Param(name = "properties", required = false, description =
            "Comma separated properties (integer or double) to aggregate (SUM,AVG,MIN,MAX) " +
                    "e.g schema1:totalAmount,schema1:adjustmentAmount,schema2:qty etc. " +
                    "If not provided then total number of documents is returned")
    protected String properties;

    @Param(name = "precision", required = false, description =
            "Precision for aggregated fields. Default 0 (no fraction digits).")
    protected Integer precision;

    @Context
    protected SearchService searchService;

    // Null search document passed to each aggregate constructor; the aggregates are built from
    // their definitions alone.
    private static final DocumentModel NO_SEARCH_DOC = null;

    // Result payload: the query echoed back, the total hit count, and per field a map from
    // aggregate type to its value. Both maps are TreeMaps, so keys come out sorted, e.g. avg, max,
    // min, sum.
    @Data
    public static class AggRes {
        @NonNull
        String query;

        Long count;

        Map<String, Map<String, Number>> properties = new TreeMap<>();

        public AggRes(@NonNull String query) {
            this.query = query;
        }
    }


    @OperationMethod
    public AggRes run() throws IOException, OperationException {
        if (searchService == null) {
            throw new OperationException("Search service is not available");
        }
        // Resolved once up front so a negative precision is clamped a single time and the same
        // scale is reused for every value.
        final int scale = resolvePrecision();
        AggRes res = new AggRes(nxql);
        // Null or empty properties switch to count-only mode: no aggregates are requested and
        // fieldList stays null.
        final boolean countOnly = StringUtils.isEmpty(properties);
        // Entries are trimmed, so "a:x, b:y" yields a:x and b:y.
        final List<String> fieldList = countOnly ? null :
                Arrays.stream(properties.split(",")).map(String::trim).toList();

        var builder = SearchQuery.builder(nxql)
                .searchIndex(searchService.getSearchIndex(searchService.getDefaultIndexName()));

        if (!countOnly) {
            for (String f : fieldList) {
                // The empty per-field map is created before the search so the response loop can
                // look it up by field name and fill it.
                res.getProperties().put(f, new TreeMap<>());
                // Each definition gets the id field_type, e.g. schema1:qty_sum, and the field as
                // its document field, so a single search computes all four statistics per field.
                builder.addAggregates(ImmutableList.of(
                        new AggregateSum(getAggregateDefinition(f, "sum"), NO_SEARCH_DOC),
                        new AggregateMin(getAggregateDefinition(f, "min"), NO_SEARCH_DOC),
                        new AggregateMax(getAggregateDefinition(f, "max"), NO_SEARCH_DOC),
                        new AggregateAvg(getAggregateDefinition(f, "avg"), NO_SEARCH_DOC)));
            }
        }

        SearchResponse response = searchService.search(builder.build());
        // Set in both modes; this is the number of matching documents, not the number of
        // aggregated values.
        res.setCount(response.getTotal());
        if (!countOnly) {
            for (Aggregate<? extends Bucket> agg : response.getAggregates()) {
                String f = agg.getField();
                // Relies on the aggregate's field equalling the string registered at setup, which
                // holds because getAggregateDefinition stores f unchanged as the document field.
                Map<String, Number> map = res.getProperties().get(f);
                var type = agg.getType();
                // Read as a double whatever the field's type, then rounded by formatValue.
                double raw = agg.getBucket(type).getValue();
                map.put(type, formatValue(raw, scale));
            }
        }
        if (res.count > 0) {
            log.debug("aggregated from {} using query [{}]", res.count, nxql);
        }
        return res;
    }

    private static AggregateDefinition getAggregateDefinition(String f, String type) {
        AggregateDefinition definition = new AggregateDescriptor();
        definition.setType(type);
        definition.setId(f + '_' + type);
        definition.setDocumentField(f);
        return definition;
    }

    private int resolvePrecision() {
        // Null falls back to DEFAULT_PRECISION; a request of -2 is logged and becomes 0.
        int p = precision == null ? DEFAULT_PRECISION : precision;
        if (p < 0) {
            log.warn("Negative precision {} requested, clamping to 0", p);
            return 0;
        }
        return p;
    }

    // NaN or infinite input becomes zero at the requested scale. Otherwise the value is rounded
    // half-up: 12.345 with scale 2 gives 12.35, and 2.5 with scale 0 gives the Long 3.
    // longValueExact throws ArithmeticException if the rounded value falls outside the long range.
    private static Number formatValue(double raw, int scale) {
        if (Double.isNaN(raw) || Double.isInfinite(raw)) {
            return scale == 0 ? (Number) 0L : BigDecimal.ZERO.setScale(scale, RoundingMode.FLOOR);
        }
        BigDecimal bd = BigDecimal.valueOf(raw).setScale(scale, RoundingMode.HALF_UP);
        return scale == 0 ? (Number) bd.longValueExact() : bd;
    }

}
