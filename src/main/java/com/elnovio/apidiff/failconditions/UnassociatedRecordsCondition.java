/*
 * Fails a stage when any record in the given exception files has no associated dumps.
 * isFailureNeeded treats all files as one concatenated sequence and stops at the first such
 * record. genFailureMessage writes the steps to resolve the problem, then lists the unassociated
 * records file by file through FailureMessageBuilder. Both methods share one predicate, so
 * detection and listing agree, and no application name is involved.
 */
package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;

/**
 * Make sure we are not bloating the exceptions file by having any unassociated records
 */
public class UnassociatedRecordsCondition extends FailCondition {

    private final APIDiffFile[] _apiDiffFiles;

    /**
     * With no files passed, the varargs array is empty and the condition never fails.
     */
    public UnassociatedRecordsCondition(APIDiffFile ... apiDiffFiles) {

        _apiDiffFiles = apiDiffFiles;
    }

    private boolean recordMatches(APIDiff record) {
        // A record counts as unassociated only when its dump collection is empty. A single dump
        // from any product keeps it.
        return record.getAssociatedDumps().size() == 0;
    }

    @Override
    public boolean isFailureNeeded() {
        // Iterables.concat links the files lazily, so the scan stops at the first unassociated
        // record in any file.
        return Iterables.any(Iterables.concat(_apiDiffFiles), _recordStateFilter);
    }

    @Override
    public String genFailureMessage() {

        StringBuilder sb = new StringBuilder();
        sb.append("In the apidiffs.txt file(s), there are unused records.\n")
                .append("To resolve this problem: \n")
                .append("  1 - Fix all other problems with this APIBreakTest.testAPIBreakage() EXCEPT these unused records.\n")
                .append("  2 - Run APIBreakTest.testAPIBreakage() tests for all products in your branch (BC,PC,AB,CC) until they only have this problem.\n")
                .append("  3 - Either remove these records by hand or run APIBreakTest.testAPIBreakage() tests for any product with JVM argument \"-DapiBreakTest.fix=true\"\n")
                .append("*** START INVALID RECORDS ****\n");

        // Each file gets its own section with its path and count. Files with no unassociated
        // records add nothing.
        for (APIDiffFile apiDiffFile : _apiDiffFiles) {
            new FailureMessageBuilder()
                    .withExceptionsFile(apiDiffFile)
                    .withFilter(_recordStateFilter)
                    .createAndAppendTo(sb);
        }

        return sb
                .append("*** END INVALID RECORDS ***")
                .toString();
    }

    // record state filter predicate
    private final Predicate<APIDiff> _recordStateFilter = new Predicate<APIDiff>() {
        public boolean apply(final APIDiff record) {
            return recordMatches(record);
        }
    };
}
