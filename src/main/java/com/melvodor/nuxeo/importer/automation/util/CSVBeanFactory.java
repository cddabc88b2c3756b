/*
 * Turns the CSV rows of an import into LineBean objects carrying target path, type, name,
 * properties and blob descriptions. setHeaders must run first: it fixes the header line prefixed
 * to each row's text copy and the index arrays that createBean reads by position. createBean then
 * sends each column either into the plain property map or into the main or extra blobs, whose JSON
 * is parsed by shared static Jackson readers and checked by CsvBlobValidator. Finally it makes
 * sure a name and dc:title exist. The report id, source file name and destination come from the
 * adapter given to the constructor.
 */
package com.melvodor.nuxeo.importer.automation.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.collect.ImmutableSet;
import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.transformer.bean.LineBean;
import com.melvodor.nuxeo.importer.transformer.bean.blob.BlobInfo;
import com.melvodor.nuxeo.importer.utils.CsvBlobValidator;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.core.api.NuxeoException;

@Log4j2
public class CSVBeanFactory {
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String PATH = "path";
    /**
     * These columns feed fixed LineBean fields, so they are dropped from the property loop.
     */
    private static final Set<String> IGNORED_HEADERS = ImmutableSet.of(TYPE, NAME, ID, PATH);
    private Set<String> headerNames;
    private int headersSize;
    private final String reportId;
    private final String sourceFileName;
    private final String targetFolderPath;
    private String headerLine;
    private int[] columnIndexes;    // for csv_source
    private int[] propertyIndexes;  // for doc properties
    /**
     * Initial StringBuilder capacity for csvToString: header line length plus 32 characters per
     * column, e.g. a 40-character header with 5 columns gives 200.
     */
    private int CSV2STR_CAP;
    private boolean filesHeaderPresent;
    private boolean fileHeaderPresent;
    private boolean digestHeaderPresent;

    public CSVBeanFactory(LimuImportReportAdapter reportAdapter) {
        this.reportId = reportAdapter.getId();
        this.sourceFileName = reportAdapter.getSourceFileName();
        this.targetFolderPath = reportAdapter.getImportDestination();
    }

    /** initialization: set headers
     *
     * @param headers map of header name to column index
     */
    public void setHeaders(Map<String, Integer> headers) {
        // This changes the caller's map; headerNames is that map's key set view, so the removals
        // below change it too.
        headers.remove("Annotations");
        headerNames = headers.keySet();
        // headerLine and columnIndexes are built before the ignored headers are removed, so
        // csvToString writes every column, including type, name, id and path.
        headerLine = String.join(",", headerNames) + "\n";
        columnIndexes = headerNames.stream().mapToInt(headers::get).toArray();
        CSV2STR_CAP = headerLine.length() + columnIndexes.length * 32;
        headerNames.removeAll(IGNORED_HEADERS);
        filesHeaderPresent = headerNames.contains("files:files");
        fileHeaderPresent = headerNames.contains("file:content");
        digestHeaderPresent = headerNames.contains("file:content/digest");
        // Built from the same set that createBean iterates, so position i here matches the i-th
        // header in that loop.
        propertyIndexes = headerNames.stream().mapToInt(headers::get).toArray();
        headersSize = headerNames.size();
    }

    /** create a line bean using a row from CSV file.
     *
     * @param line CSV file line number
     * @param csvRecord next row from CSV file
     * @return line bean built from the row
     */
    public LineBean createBean(long line, CSVRecord csvRecord) {
        final LineBean lineBean = new LineBean(line, csvRecord.get(NAME));
        // When the record has no path column mapped, the report's import destination is used.
        String path = csvRecord.isMapped(PATH) ? csvRecord.get(PATH) : targetFolderPath;
        lineBean.setTargetFolderPath(path);
        lineBean.setCsvSource(csvToString(csvRecord, line));
        lineBean.setSourceFileName(sourceFileName);
        lineBean.setReportDocId(reportId);
        lineBean.setType(csvRecord.get(TYPE));

        // Sized so every property fits without resizing at the default 0.75 load factor, e.g. 9
        // headers give a capacity of 13.
        Map<String, String> properties = new HashMap<>((int) (headersSize / 0.75f) + 1);
        int headerIdx = 0;
        String[] values = csvRecord.values();

        for (String headerName : headerNames) {
            String value = values[propertyIndexes[headerIdx++]];
            // A cell holding either marker is skipped entirely, so it neither sets a property nor
            // touches a blob.
            if ("$$$IGNORE$$$".equals(value) || "$$$NULL$$$".equals(value)) {
                continue;
            }
            if (fileHeaderPresent && headerName.equalsIgnoreCase("file:content")) {
                // can be Blob info ONLY
                if (StringUtils.isNotBlank(value)) {
                    // The main blob column must hold JSON blob info; a blank cell leaves the main
                    // blob unset.
                    setMainBlob(lineBean, value);
                }
            } else if (digestHeaderPresent && headerName.startsWith("file:content")) {
                // single property of the main blob
                if (StringUtils.isNotBlank(value)) {
                    // Reached for any other column starting with file:content, such as
                    // file:content/length, and only when the digest column exists in the header.
                    setFileContent(lineBean, headerName, value);
                }
            } else if (filesHeaderPresent && "files:files".equalsIgnoreCase(headerName)) { // additional blobs
                if (StringUtils.isNotBlank(value)) {
                    // Additional blobs come as a JSON array; a blank cell is skipped.
                    setOtherBlobs(lineBean, value);
                }
            } else {
                // All remaining columns, blank values included, are kept as string properties.
                properties.put(headerName, value);
            }
        }
        lineBean.setProperties(properties);
        // Runs after the properties are set so dc:title can be used to derive a missing name.
        validateNameAndTitle(lineBean);
        return lineBean;
    }

    /** ensure that bean has name and title.
     */
    protected void validateNameAndTitle(LineBean lineBean) {
        Map<String, String> beanProps = lineBean.getProperties();
        String title = beanProps.get("dc:title");
        String name = lineBean.getName();
        // Name fallback order: the name column, then the cleaned dc:title, then the main blob's
        // file name, which also becomes the title; with none of these the row fails.
        if (StringUtils.isEmpty(name) ) {
            if (!StringUtils.isEmpty(title)) {
                lineBean.setName(CoreUtils.cleanDocName(title));
            } else {
                BlobInfo blobInfo = lineBean.getMainBlob();
                String fileName = blobInfo == null ? null : blobInfo.getFilename();
                if (fileName == null) {
                    throw new NuxeoException("Bean %s:%d does not have name %s".formatted(sourceFileName,
                                            lineBean.getLineNumber(), lineBean.getCsvSource()));
                }
                lineBean.setName(CoreUtils.cleanDocName(fileName));
                beanProps.put("dc:title", fileName);
            }
        }
        // Cleaning a title or file name can still yield an empty name, so it is checked again.
        if (StringUtils.isEmpty(lineBean.getName())) {
            throw new NuxeoException("Empty name for %s:%d".formatted(sourceFileName, lineBean.getLineNumber()));
        }
        // A still-empty title takes the final name, e.g. a row named report-1 without a title gets
        // dc:title report-1.
        if (StringUtils.isEmpty(beanProps.get("dc:title"))) {
            beanProps.put("dc:title", lineBean.getName());
        }
    }

    protected void setFileContent(LineBean lineBean, String headerName, String columnValue) {
        // The first sub-column seen creates an empty main blob that later sub-columns fill in.
        BlobInfo mainBlob = lineBean.getMainBlob();
        if (mainBlob == null) {
            mainBlob = new BlobInfo();
            lineBean.setMainBlob(mainBlob);
        }
        switch (headerName) {
        // A non-numeric length throws NumberFormatException out of createBean.
        case "file:content/length" -> mainBlob.setLength(Long.parseLong(columnValue));
        case "file:content/digest" -> mainBlob.setDigest(columnValue);
        case "file:content/name" -> mainBlob.setFilename(columnValue);
        case "file:content/encoding" -> mainBlob.setEncoding(columnValue);
        case "file:content/mime-type" -> mainBlob.setMimeType(columnValue);
        // Unknown sub-paths are only logged and the row is still built.
        default -> log.warn("This path is not known yet for blob [{}] [{}]", headerName, columnValue);
        }
    }

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    static {
        // if JSON is malformed and has single quotes
        OBJECT_MAPPER.configure(JsonReadFeature.ALLOW_SINGLE_QUOTES.mappedFeature(), true);
    }
    /**
     * Readers are built once and shared by all instances.
     */
    private static final ObjectReader BLOB_READER = OBJECT_MAPPER.readerFor(BlobInfo.class);
    private static final ObjectReader BLOB_LIST_READER = OBJECT_MAPPER.readerFor(new TypeReference<List<BlobInfo>>() {
    });

    protected static void setMainBlob(LineBean lineBean, String columnValue) {
        try {
            // The value returned by CsvBlobValidator is what gets stored as the main blob.
            lineBean.setMainBlob(CsvBlobValidator.validateBlob(BLOB_READER.readValue(columnValue)));
        } catch (JsonProcessingException e) {
            throw new NuxeoException("failed to parse main blob JSON %s".formatted(columnValue)
                    + ImporterUtils.toBriefString(e));
        }
    }

    private void setOtherBlobs(LineBean lineBean, String columnValue) {
        try {
            List<BlobInfo> blobs = BLOB_LIST_READER.readValue(columnValue);
            for (BlobInfo blobInfo : blobs) {
                CsvBlobValidator.validateBlob(blobInfo);
            }
            // Every element has gone through the validator before the list is stored on the bean.
            lineBean.setOtherBlobs(blobs);
        } catch (JsonProcessingException e) {
            throw new NuxeoException("Cannot parse json for files:files: " + columnValue, e);
        }
    }

    public String csvToString(CSVRecord csvRecord, long line) {
        try {
            // Output is the header line, then the row's values joined by commas in header order
            // without quoting, e.g. header "name,type\n" with values a and File gives
            // "name,type\na,File".
            StringBuilder sb = new StringBuilder(CSV2STR_CAP);
            sb.append(headerLine);
            for (int i=0; i < columnIndexes.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(csvRecord.get(columnIndexes[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            log.error("Can not serialize csv to string for {}:{} ", sourceFileName, line, e);
            return Arrays.toString(csvRecord.values());
        }
    }

}
