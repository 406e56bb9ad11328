/*
 * Appends to a caller's StringBuilder the records of one exception file that a predicate selects,
 * under a header giving their count and the file path. Each with-method returns this, so calls
 * chain: withExceptionsFile, withFilter, optionally includeDumpIds, then createAndAppendTo. The
 * exception file must be set first, because createAndAppendTo dereferences it.
 */
package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;

import java.util.List;

/**
 * Builds a failure message to include a list of exception records
 */
public class FailureMessageBuilder {

    private APIDiffFile _exceptionFile;
    private Predicate<APIDiff> _filter;
    /**
     * Defaults to false, so only feature lines are listed unless includeDumpIds(true) is called.
     */
    private boolean _includeDumpIds;

    public FailureMessageBuilder withExceptionsFile(APIDiffFile exceptionFile) {
        _exceptionFile = exceptionFile;
        return this;
    }

    public FailureMessageBuilder withFilter(Predicate<APIDiff> filter) {
        _filter = filter;
        return this;
    }

    public FailureMessageBuilder includeDumpIds(boolean include) {
        _includeDumpIds = include;
        return this;
    }

    public void createAndAppendTo(StringBuilder sb) {

        List<APIDiff> exceptionRecords = _exceptionFile.getApiDiffs(_filter);

        // With no matching records nothing is appended, not even the header. Two matches give "**
        // 2 invalid record(s) in " plus the path, followed by two feature lines.
        if (exceptionRecords.size() > 0) {
            sb.append("** " + exceptionRecords.size() + " invalid record(s) in ").append(_exceptionFile.getSourceFile().path()).append("\n");
            for (APIDiff record : exceptionRecords) {
                sb.append(record.getFullFeatureLine()).append("\n");
                if(_includeDumpIds) {
                    sb.append(record.getAssociatedDumpString()).append("\n\n");
                }
            }
        }
    }
}
