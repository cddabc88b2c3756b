/*
 * Checks import inputs before they are used. validateBlob rejects blob metadata that lacks a
 * digest, filename or mime type, or has no positive length. validateImportBlob unzips zip blobs
 * and hands the stream to validateCsv, which reads the header row through CsvParserBuilder and
 * reports duplicate and missing mandatory columns in a fresh CsvFileInfo. It can also read the
 * rest of the stream to count records.
 */
package com.melvodor.nuxeo.importer.utils;

import com.melvodor.nuxeo.importer.transformer.bean.blob.BlobInfo;
import com.melvodor.nuxeo.utils.BlobZipUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.SneakyThrows;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.NuxeoException;

public class CsvBlobValidator {

    /**
     * Checks run in a fixed order and the first one that fails throws, so a blob with both an
     * empty digest and zero length reports only the digest; the same instance is returned so the
     * call can wrap an expression.
     */
    public static BlobInfo validateBlob(BlobInfo blobInfo) throws NuxeoException {
        if (StringUtils.isEmpty(blobInfo.digest))
            throw new NuxeoException("Blob Digest is empty " + blobInfo);
        if (StringUtils.isEmpty(blobInfo.filename))
            throw new NuxeoException("Blob Filename is empty " + blobInfo);
        if (StringUtils.isEmpty(blobInfo.mimeType))
            throw new NuxeoException("Blob mime type is empty " + blobInfo);
        if (blobInfo.length == null || blobInfo.length <= 0)
            throw new NuxeoException("Blob Length is empty " + blobInfo);
        return blobInfo;
    }

    /**
     * validHeader stays false unless validateCsv finds the header complete, so a blob skipped as
     * empty also reads as invalid.
     */
    @Data
    public static class CsvFileInfo {
        /**
         * Stays 0 unless a recount is requested; it counts data records after the header, not
         * physical lines.
         */
        long linesCount = 0;
        boolean validHeader = false;
        String errorMessage;
        Set<String> missingHeaders = new HashSet<>();
        Set<String> duplicateHeaders = new HashSet<>();
        Set<String> actualHeaders = new HashSet<>();
    }

    public static CsvFileInfo validateImportBlob(Blob blob, boolean withRecount) throws IOException {
        CsvFileInfo csvFileInfo = new CsvFileInfo();
        // A null or zero-length blob returns the default result without reading anything: no error
        // message and validHeader false.
        if (blob == null || blob.getLength() == 0) return csvFileInfo;
        if ("application/zip".equalsIgnoreCase(blob.getMimeType())) {
            blob = BlobZipUtils.unzipBlob(blob);
        }
        return validateCsvBlob(blob, withRecount);
    }

    @SneakyThrows
    public static CsvFileInfo validateCsvBlob(Blob blob, boolean withRecount) {
        // The stream is closed here after parsing; @SneakyThrows lets an IOException from
        // getStream or close escape unchecked.
        try(InputStream blobStream = blob.getStream()) {
            return validateCsv(blobStream, withRecount);
        }
    }

    private static final Set<String> EXPECTED_HEADERS = Set.of("type", "name", "dc:title");

    public static boolean WITH_RECOUNT = true;
    public static boolean NO_RECOUNT = false;

    public static CsvFileInfo validateCsv(InputStream is, boolean withRecount) throws IOException {
        CsvFileInfo csvFileInfo = new CsvFileInfo();
        try (CSVParser parser = CsvParserBuilder.getImporterParser(is)) {
            List<String> rawHeaderNames = parser.getHeaderNames();
            // The set drops repeats, so duplicates are taken from the raw list: headers
            // type,name,type group to {type=2, name=1} and yield {type}, while dc:title is
            // reported missing.
            Set<String> actualHeaders = new HashSet<>(rawHeaderNames);

            // check duplicates
            csvFileInfo.duplicateHeaders = rawHeaderNames.stream()
                    .collect(Collectors.groupingBy(h -> h, Collectors.counting()))
                    .entrySet().stream()
                    .filter(e -> e.getValue() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());

            // check missing mandatory headers
            csvFileInfo.missingHeaders = EXPECTED_HEADERS.stream()
                    .filter(h -> !actualHeaders.contains(h))
                    .collect(Collectors.toSet());
            csvFileInfo.validHeader = csvFileInfo.missingHeaders.isEmpty() && csvFileInfo.duplicateHeaders.isEmpty();
            csvFileInfo.actualHeaders = actualHeaders;
            // Streaming the parser consumes the remaining records, so this comes after the header
            // checks; the count is taken whether or not the header is valid.
            if (withRecount) csvFileInfo.linesCount = parser.stream().count();
            if (!csvFileInfo.validHeader) {
                csvFileInfo.errorMessage = "Missing headers %s, Duplicate headers %s, headers present %s"
                        .formatted(csvFileInfo.getMissingHeaders(), csvFileInfo.duplicateHeaders, csvFileInfo.getActualHeaders());
            }

            return csvFileInfo;
        } catch (IllegalArgumentException e) {
            // Header problems the parser reports as IllegalArgumentException end here: every
            // expected header is listed as missing, validHeader stays false and actualHeaders
            // stays empty.
            csvFileInfo.errorMessage = ImporterUtils.toBriefString(e);
            csvFileInfo.missingHeaders = new HashSet<>(EXPECTED_HEADERS);
            csvFileInfo.duplicateHeaders = new HashSet<>();
            return csvFileInfo;
        }
    }
}
