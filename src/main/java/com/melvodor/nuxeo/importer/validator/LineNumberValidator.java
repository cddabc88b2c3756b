/*
 * Checks the line numbers recorded on an import report. validateImport reads the successful
 * records first and then the error records. It puts every non-null line number from both passes
 * into one sorted set and notes duplicates, numbers outside 1..totalLines, null numbers and more
 * rows than expected. Each problem becomes a ValidationError. validateImport must run before the
 * query methods, because it creates the list and set they read. Until then validationErrorList is
 * null, so hasValidationErrors or hasNoErrors would throw a NullPointerException.
 */
package com.melvodor.nuxeo.importer.validator;

import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.core.api.IterableQueryResult;

@Log4j2
public class LineNumberValidator extends ImportValidator
{
    /**
     * Shared by both passes, so an error row on a line that already has a successful doc counts as
     * a duplicate error.
     */
    @Getter
    private TreeSet<Long> lineSet = new TreeSet<Long>();
    @Getter 
    private List<ValidationError> validationErrorList;

    /**
     * The counters are reset or recomputed by each validateImport call. The actual counts include
     * duplicate and null rows, while the unique counts come from lineSet.
     */
    @Getter @Setter
    private long
        actualLineCount,
        totalLines,
        actualDocCount,
        actualErrorCount,
        uniqueDocCount,
        uniqueErrorCount,
        excessCount;

    @Getter @Setter
    private List<Long> 
        duplicateErrors    = new ArrayList<>(),
        duplicateDocs      = new ArrayList<>(),
        unknownLineErrors  = new ArrayList<>(),
        unknownLineDocs    = new ArrayList<>();

    public boolean validateImport(final LimuImportReportAdapter importReportAdapter)
    {
        // New collections on every call, so one validator can check several reports without
        // carrying over earlier results.
        lineSet = new TreeSet<Long>();
        validationErrorList = new LinkedList<ValidationError>();

        totalLines = importReportAdapter.getTotalLines();
        actualLineCount = 0;
        actualDocCount = 0;
        actualErrorCount = 0;
        uniqueDocCount = 0;
        uniqueErrorCount = 0;
        excessCount = 0;

        long 
            nullDocCount = 0, 
            nullErrCount = 0;

        duplicateErrors = new ArrayList<Long>();
        duplicateDocs = new ArrayList<Long>();
        unknownLineDocs = new ArrayList<Long>();
        unknownLineErrors = new ArrayList<Long>();

        // An empty import passes at once with no errors and an empty set, so fullyCompleted and
        // isCompleted are true because 0 equals 0.
        if( totalLines == 0 )
            return true;

        // The try-with-resources closes the query result once the loop ends or throws.
        try ( IterableQueryResult result = importReportAdapter.getSuccessfulLines())
        {
            for( var rec : result )
            {
                actualLineCount++;
                actualDocCount++;
                Long line = (Long)rec.get("limuImported:lineNumber");
                if( null != line )
                {
                    // add returns false when the number was already seen, which marks a duplicate.
                    // The first occurrence stays counted as unique.
                    if( ! lineSet.add(line))
                        duplicateDocs.add(line);

                    if( line <= 0 || line > totalLines )
                        unknownLineDocs.add(line);
                }
                else
                    nullDocCount++;
            }
        }

        // At this point the set holds only doc lines, so its size is the number of distinct
        // successful lines.
        uniqueDocCount = lineSet.size();

        try ( IterableQueryResult result = importReportAdapter.getErrorLines())
        {
            for( var rec : result )
            {
                actualLineCount++;
                actualErrorCount++;
                // Error records keep their line number under a different property than successful
                // docs.
                Long line = (Long)rec.get("ire:lineNumber");
                if( null != line )
                {
                    if( ! lineSet.add(line))
                        duplicateErrors.add(line);

                    if( line <= 0 || line > totalLines )
                        unknownLineErrors.add(line);
                }
                else
                    nullErrCount++;
            }
        }
        // Distinct error lines not already taken by a doc. For example, docs {1,2,3} and errors
        // {3,4} give a set of 4 and a uniqueErrorCount of 1, while 3 goes to duplicateErrors.
        uniqueErrorCount = lineSet.size() - uniqueDocCount;

        // The checks append messages in a fixed order: out-of-range lines, duplicates, nulls, then
        // excess.
        if( ! unknownLineDocs.isEmpty())
            validationErrorList.add(new ValidationError("There are %d docs with line number greater than total %d or lesser than 1. Lines %s".formatted(unknownLineDocs.size(), totalLines, CoreUtils.list2str(unknownLineDocs, 10))));

        if( ! unknownLineErrors.isEmpty())
            validationErrorList.add(new ValidationError("There are %d errors with line number greater than total %d or lesser than 1. Lines %s".formatted(unknownLineErrors.size(), totalLines, CoreUtils.list2str(unknownLineErrors, 10))));

        if( ! duplicateDocs.isEmpty())
            validationErrorList.add(new ValidationError("There are %d duplicate docs. Lines %s".formatted(duplicateDocs.size(), CoreUtils.list2str(duplicateDocs, 10))));

        if( ! duplicateErrors.isEmpty())
            validationErrorList.add(new ValidationError("There are %d duplicate errors. Lines %s".formatted(duplicateErrors.size(), CoreUtils.list2str(duplicateErrors, 10))));

        if( nullDocCount > 0 )
            validationErrorList.add(new ValidationError("There are %s null doc line number of total %d actual processed lines. Total lines %d".formatted(nullDocCount, actualLineCount, totalLines)));

        if( nullErrCount > 0 )
            validationErrorList.add(new ValidationError("There are %s null error line number of total %d actual processed lines. Total lines %d".formatted(nullErrCount, actualLineCount, totalLines)));

        // Every record read counts, including duplicates and nulls. For example, 8 docs plus 3
        // errors against 10 total lines gives an excess of 1. A negative value, meaning lines are
        // missing, adds no error.
        excessCount = actualLineCount - totalLines;
        if( excessCount > 0 )
            validationErrorList.add(new ValidationError("There are %d more processed lines than total lines in import %d. Total actual lines found %d".formatted(excessCount, totalLines, actualLineCount )));

        // Missing lines alone do not fail validation; only the checks above add errors.
        return validationErrorList.isEmpty();
    }

    public boolean hasValidationErrors()
    {
        return ! validationErrorList.isEmpty();
    }

    public boolean hasNoErrors()
    {
        return validationErrorList.isEmpty();
    }
    
    public long getUniqueLineCount()
    {
        return lineSet.size();
    }

    /**
     * Errors are written at debug level only, so they stay invisible unless that level is enabled.
     */
    public void printErrors()
    {
        for( ValidationError err:  getValidationErrorList())
        {
            log.debug(err);
        }
    }

    //Done Processing and is intact
    public boolean fullyCompleted()
    {
        // Out-of-range numbers are reported as errors, so with no errors a unique count equal to
        // totalLines means every line from 1 to totalLines is present.
        return hasNoErrors() && getUniqueLineCount() == getTotalLines(); 
    }

    public boolean partiallyCompleted()
    {
        // No errors, but some expected lines have neither a doc nor an error record.
        return hasNoErrors() && getUniqueLineCount() < getTotalLines(); 
    }

    public long getDupDocsCount()
    {
        return duplicateDocs.size();
    }

    public long getUnknownDocsCount()
    {
        return unknownLineDocs.size();
    }

    public long getUnknownErrCount()
    {
        return unknownLineErrors.size();
    }

    public long getDupErrorsCount()
    {
        return duplicateErrors.size();
    }

    /**
     * True for any number that appeared in neither pass, including null-free gaps in the
     * 1..totalLines range.
     */
    public boolean notSubmitted(long lineNumber)
    {
        return ! lineSet.contains(lineNumber);
    }

    public long getTotalSubmitted()
    {
        // Raw row count, so duplicates and null-numbered rows are included.
        return getActualDocCount() + getActualErrorCount(); 
    }

    public long getTotalMissing()
    {
        // Turns negative when more rows were read than totalLines.
        return totalLines - getTotalSubmitted();
    }

    public boolean isCompleted()
    {
        // Same condition as fullyCompleted, written through hasValidationErrors.
        return ! hasValidationErrors() && getUniqueLineCount() == totalLines;
    }
}
