/*
 * Holds only string constants: values in prefix:field form, which is how Nuxeo writes qualified
 * property names, bare names with no colon, and a few type and facet names. Nothing here computes
 * anything or holds state. Each value is an exact string, so case and spelling matter wherever
 * these are compared or looked up.
 */
package com.melvodor.nuxeo;

/**
 * Only static final fields and a private constructor, so the class serves purely as a namespace.
 */
public class StudioConstant {
  /**
   * Leading-letter case differs between these names (LimuImportStatus versus limuImportReport).
   * Any exact comparison must use the casing as written here.
   */
  public static final String LIMU_IMPORT_STATUS_DOC_TYPE = "LimuImportStatus";
  public static final String IMPORT_STAT_SNAPSHOT_DOC_TYPE = "ImportStatSnapshot";
  public static final String LIMU_IMPORT_REPORT_DOC_TYPE = "limuImportReport";
  public static final String LIMU_IMPORT_REPORT_ERROR_DOC_TYPE = "limuImportReportError";
  /**
   * Five fields under the limuImported prefix. LIMU_IMPORTED_FACET at the end of the class holds
   * LimuImported, the same word with a capital first letter, so the two are not interchangeable.
   */
  public static final String LIMU_IMPORTED_SCHEMA_IMPORTED_PROPERTY = "limuImported:imported";
  public static final String LIMU_IMPORTED_SCHEMA_LINE_NUMBER_PROPERTY = "limuImported:lineNumber";
  public static final String LIMU_IMPORTED_SCHEMA_NODE_ID_PROPERTY = "limuImported:nodeId";
  public static final String LIMU_IMPORTED_SCHEMA_REPORT_ID_PROPERTY = "limuImported:reportId";
  public static final String LIMU_IMPORTED_SCHEMA_SOURCE_FILE_NAME_PROPERTY = "limuImported:sourceFileName";
  /**
   * These constant names begin with LIMUIMPORTREPORT_SCHEMA, but every value uses the ir prefix;
   * for example LIMUIMPORTREPORT_SCHEMA_TOTAL_LINES_PROPERTY holds ir:totalLines. A text search
   * for the stored property must use ir:, not the constant name.
   */
  public static final String LIMUIMPORTREPORT_SCHEMA_CREATE_NODE_ID_PROPERTY = "ir:createNodeId";
  public static final String LIMUIMPORTREPORT_SCHEMA_CREATION_ERRORS_PROPERTY = "ir:creationErrors";
  public static final String LIMUIMPORTREPORT_SCHEMA_FAILURE_MESSAGE_PROPERTY = "ir:failureMessage";
  public static final String LIMUIMPORTREPORT_SCHEMA_FILE_EXISTS_PROPERTY = "ir:fileExists";
  public static final String LIMUIMPORTREPORT_SCHEMA_FINALIZED_PROPERTY = "ir:finalized";
  public static final String LIMUIMPORTREPORT_SCHEMA_IMPORT_DESTINATION_PROPERTY = "ir:importDestination";
  public static final String LIMUIMPORTREPORT_SCHEMA_IMPORTED_BEFORE_PROPERTY = "ir:importedBefore";
  public static final String LIMUIMPORTREPORT_SCHEMA_LAST_RECONCILE_DATE_PROPERTY = "ir:lastReconcileDate";
  public static final String LIMUIMPORTREPORT_SCHEMA_NOTES_PROPERTY = "ir:notes";
  public static final String LIMUIMPORTREPORT_SCHEMA_OPERATION_RUN_ID_PROPERTY = "ir:operationRunId";
  public static final String LIMUIMPORTREPORT_SCHEMA_PARENT_EXISTS_PROPERTY = "ir:parentExists";
  public static final String LIMUIMPORTREPORT_SCHEMA_PARSING_ERRORS_PROPERTY = "ir:parsingErrors";
  public static final String LIMUIMPORTREPORT_SCHEMA_PARSING_THROUGHPUT_PROPERTY = "ir:parsingThroughput";
  public static final String LIMUIMPORTREPORT_SCHEMA_PARSING_TIME_PROPERTY = "ir:parsingTime";
  public static final String LIMUIMPORTREPORT_SCHEMA_RETRY_COUNT_PROPERTY = "ir:retryCount";
  public static final String LIMUIMPORTREPORT_SCHEMA_RUN_NODE_ID_PROPERTY = "ir:runNodeId";
  public static final String LIMUIMPORTREPORT_SCHEMA_SOURCE_FILE_NAME_PROPERTY = "ir:sourceFileName";
  public static final String LIMUIMPORTREPORT_SCHEMA_SOURCE_FILE_PATH_PROPERTY = "ir:sourceFilePath";
  public static final String LIMUIMPORTREPORT_SCHEMA_STATE_PROPERTY = "ir:state";
  /**
   * Within each prefix the fields are in alphabetical order of field name, which is why
   * submitEndTime comes before submitStartTime.
   */
  public static final String LIMUIMPORTREPORT_SCHEMA_SUBMIT_END_TIME_PROPERTY = "ir:submitEndTime";
  public static final String LIMUIMPORTREPORT_SCHEMA_SUBMIT_START_TIME_PROPERTY = "ir:submitStartTime";
  public static final String LIMUIMPORTREPORT_SCHEMA_TOTAL_ERRORS_PROPERTY = "ir:totalErrors";
  public static final String LIMUIMPORTREPORT_SCHEMA_TOTAL_LINES_PROPERTY = "ir:totalLines";
  public static final String LIMUIMPORTREPORT_SCHEMA_TOTAL_MISSING_PROPERTY = "ir:totalMissing";
  public static final String LIMUIMPORTREPORT_SCHEMA_TOTAL_SUBMITTED_PROPERTY = "ir:totalSubmitted";
  public static final String LIMUIMPORTREPORT_SCHEMA_TOTAL_SUCCESSFUL_PROPERTY = "ir:totalSuccessful";
  public static final String LIMUIMPORTREPORT_SCHEMA_VALIDATION_CHECK_PROPERTY = "ir:validationCheck";
  /**
   * A bare name with no colon, unlike the prefixed constants that follow it. Each of the five
   * listener names below has exactly three fields, ending in Error, LastUpdate and Status.
   */
  public static final String LIMUIMPORTSTATUS_SCHEMA = "limuimportstatus";
  /**
   * Field names after this colon start with an uppercase letter, unlike the camelCase fields of
   * the other prefixes; for example limuimportstatus:NotifyListenerStatus. The value must keep
   * that case.
   */
  public static final String LIMUIMPORTSTATUS_SCHEMA_CAPTURE_IMPORT_STAT_SNAPSHOT_LISTENER_ERROR_PROPERTY = "limuimportstatus:CaptureImportStatSnapshotListenerError";
  public static final String LIMUIMPORTSTATUS_SCHEMA_CAPTURE_IMPORT_STAT_SNAPSHOT_LISTENER_LAST_UPDATE_PROPERTY = "limuimportstatus:CaptureImportStatSnapshotListenerLastUpdate";
  public static final String LIMUIMPORTSTATUS_SCHEMA_CAPTURE_IMPORT_STAT_SNAPSHOT_LISTENER_STATUS_PROPERTY = "limuimportstatus:CaptureImportStatSnapshotListenerStatus";
  public static final String LIMUIMPORTSTATUS_SCHEMA_NOTIFY_LISTENER_ERROR_PROPERTY = "limuimportstatus:NotifyListenerError";
  public static final String LIMUIMPORTSTATUS_SCHEMA_NOTIFY_LISTENER_LAST_UPDATE_PROPERTY = "limuimportstatus:NotifyListenerLastUpdate";
  public static final String LIMUIMPORTSTATUS_SCHEMA_NOTIFY_LISTENER_STATUS_PROPERTY = "limuimportstatus:NotifyListenerStatus";
  public static final String LIMUIMPORTSTATUS_SCHEMA_PENDING_IMPORT_SCHEDULER_LISTENER_ERROR_PROPERTY = "limuimportstatus:PendingImportSchedulerListenerError";
  public static final String LIMUIMPORTSTATUS_SCHEMA_PENDING_IMPORT_SCHEDULER_LISTENER_LAST_UPDATE_PROPERTY = "limuimportstatus:PendingImportSchedulerListenerLastUpdate";
  public static final String LIMUIMPORTSTATUS_SCHEMA_PENDING_IMPORT_SCHEDULER_LISTENER_STATUS_PROPERTY = "limuimportstatus:PendingImportSchedulerListenerStatus";
  public static final String LIMUIMPORTSTATUS_SCHEMA_RECONCILE_CSV_IMPORT_LISTENER_ERROR_PROPERTY = "limuimportstatus:ReconcileCsvImportListenerError";
  public static final String LIMUIMPORTSTATUS_SCHEMA_RECONCILE_CSV_IMPORT_LISTENER_LAST_UPDATE_PROPERTY = "limuimportstatus:ReconcileCsvImportListenerLastUpdate";
  public static final String LIMUIMPORTSTATUS_SCHEMA_RECONCILE_CSV_IMPORT_LISTENER_STATUS_PROPERTY = "limuimportstatus:ReconcileCsvImportListenerStatus";
  public static final String LIMUIMPORTSTATUS_SCHEMA_SCAN_IMPORT_BUCKET_LISTENER_ERROR_PROPERTY = "limuimportstatus:ScanImportBucketListenerError";
  public static final String LIMUIMPORTSTATUS_SCHEMA_SCAN_IMPORT_BUCKET_LISTENER_LAST_UPDATE_PROPERTY = "limuimportstatus:ScanImportBucketListenerLastUpdate";
  public static final String LIMUIMPORTSTATUS_SCHEMA_SCAN_IMPORT_BUCKET_LISTENER_STATUS_PROPERTY = "limuimportstatus:ScanImportBucketListenerStatus";
  /**
   * The ire fields share several field words with the ir and limuImported sets, such as
   * lineNumber, reportId and importDestination. They are still distinct names because the prefix
   * differs: ire:lineNumber is not limuImported:lineNumber.
   */
  public static final String IRE_SCHEMA = "ire";
  public static final String IRE_SCHEMA_ERROR_CATEGORY_PROPERTY = "ire:errorCategory";
  public static final String IRE_SCHEMA_ERROR_MESSAGE_PROPERTY = "ire:errorMessage";
  public static final String IRE_SCHEMA_IMPORT_DESTINATION_PROPERTY = "ire:importDestination";
  public static final String IRE_SCHEMA_LINE_NUMBER_PROPERTY = "ire:lineNumber";
  public static final String IRE_SCHEMA_LINE_SOURCE_PROPERTY = "ire:lineSource";
  public static final String IRE_SCHEMA_NODE_ID_PROPERTY = "ire:nodeId";
  public static final String IRE_SCHEMA_REPORT_ID_PROPERTY = "ire:reportId";
  public static final String IRE_SCHEMA_SOURCE_FILE_PATH_PROPERTY = "ire:sourceFilePath";
  /**
   * The stat fields follow the same alphabetical order as the other prefixes.
   */
  public static final String STAT_SCHEMA = "stat";
  public static final String STAT_SCHEMA_AGGREGATED_FROM_COUNT_PROPERTY = "stat:aggregatedFromCount";
  public static final String STAT_SCHEMA_CALC_MODE_PROPERTY = "stat:calcMode";
  public static final String STAT_SCHEMA_COMPUTED_AT_PROPERTY = "stat:computedAt";
  public static final String STAT_SCHEMA_DOC_RATE_PROPERTY = "stat:docRate";
  public static final String STAT_SCHEMA_DOCS_CREATED_PROPERTY = "stat:docsCreated";
  public static final String STAT_SCHEMA_DOCS_ERRORED_PROPERTY = "stat:docsErrored";
  public static final String STAT_SCHEMA_ERROR_CATEGORIES_PROPERTY = "stat:errorCategories";
  public static final String STAT_SCHEMA_GRANULARITY_PROPERTY = "stat:granularity";
  public static final String STAT_SCHEMA_IMPORTS_FINISHED_PROPERTY = "stat:importsFinished";
  public static final String STAT_SCHEMA_IMPORTS_STARTED_PROPERTY = "stat:importsStarted";
  /**
   * periodEnd comes before periodStart only because of alphabetical order.
   */
  public static final String STAT_SCHEMA_PERIOD_END_PROPERTY = "stat:periodEnd";
  public static final String STAT_SCHEMA_PERIOD_ORDER_PROPERTY = "stat:periodOrder";
  public static final String STAT_SCHEMA_PERIOD_START_PROPERTY = "stat:periodStart";
  public static final String STAT_SCHEMA_STATUS_PROPERTY = "stat:status";
  /**
   * Each value kind (bool, date, double, int, str, vocab) appears twice, once as a single field
   * and once as a Multi field, which gives twelve names.
   */
  public static final String TEST_SCHEMA = "test";
  public static final String TEST_SCHEMA_BOOL_FIELD_PROPERTY = "test:boolField";
  public static final String TEST_SCHEMA_BOOL_MULTI_FIELD_PROPERTY = "test:boolMultiField";
  public static final String TEST_SCHEMA_DATE_FIELD_PROPERTY = "test:dateField";
  public static final String TEST_SCHEMA_DATE_MULTI_FIELD_PROPERTY = "test:dateMultiField";
  public static final String TEST_SCHEMA_DOUBLE_FIELD_PROPERTY = "test:doubleField";
  public static final String TEST_SCHEMA_DOUBLE_MULTI_FIELD_PROPERTY = "test:doubleMultiField";
  public static final String TEST_SCHEMA_INT_FIELD_PROPERTY = "test:intField";
  public static final String TEST_SCHEMA_INT_MULTI_FIELD_PROPERTY = "test:intMultiField";
  public static final String TEST_SCHEMA_STR_FIELD_PROPERTY = "test:strField";
  public static final String TEST_SCHEMA_STR_MULTI_FIELD_PROPERTY = "test:strMultiField";
  public static final String TEST_SCHEMA_VOCAB_FIELD_PROPERTY = "test:vocabField";
  public static final String TEST_SCHEMA_VOCAB_MULTI_FIELD_PROPERTY = "test:vocabMultiField";
  /**
   * A bare name with no prefix or colon, unlike the property names above.
   */
  public static final String LIMU_IMPORTED_FACET = "LimuImported";

  /**
   * Private and empty, so the class cannot be instantiated; the constants are reached statically,
   * for example StudioConstant.STAT_SCHEMA.
   */
  private StudioConstant() {
  }
}
