/*
 * Fails a stage when removal records that apply to this application have no public description.
 * One predicate built on recordMatches does two jobs. It finds the failure through getApiDiffs,
 * and it lists the offending records, with their dump IDs, through FailureMessageBuilder. Records
 * marked FIX_ME or IGNORE, and removals that count as renames or display keys, are left out.
 */
package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.file.APIDiffUtil;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.records.ApiDiffAnnotation;
import com.elnovio.apidiff.records.RemoveAPIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;

/**
 * Make sure non-display key removal records have a public description
 */
public class RemovalsHaveNoDescriptionCondition extends FailCondition {

    private final APIDiffFile _exceptionsFile;
    private final String _appName;

    public RemovalsHaveNoDescriptionCondition(String appName, APIDiffFile exceptionsFile) {
        _appName = appName;
        _exceptionsFile = exceptionsFile;
    }

    @Override
    public boolean isFailureNeeded() {
        // Builds the full list of matching records and fails if the list is not empty.
        return !_exceptionsFile.getApiDiffs(_recordStateFilter).isEmpty();
    }

    @Override
    public String genFailureMessage() {

        StringBuilder sb = new StringBuilder();
        sb.append("In the exception file(s) there were non-display key removal records that are missing a public description.\n")
                .append("To resolve this problem either change these to renames, or add a description that answers the question for the upgrading customer \"What should I use instead?\"\n")
                .append("*** START INVALID RECORDS ****\n");

        new FailureMessageBuilder()
                .withExceptionsFile(_exceptionsFile)
                .withFilter(_recordStateFilter)
                .includeDumpIds(true)
                .createAndAppendTo(sb);

        return sb
                .append("*** END INVALID RECORDS ***")
                .toString();
    }

    private boolean recordMatches(APIDiff record) {
        // Every test must hold: the record is a RemoveAPIDiff; it has no public description;
        // APIDiffUtil does not treat it as a rename or display key; it has a dump for _appName;
        // and it has neither the FIX_ME nor the IGNORE annotation. A removal that lacks a
        // description and belongs to this application, but is marked IGNORE, does not match. The
        // && chain stops at the first false test.
        return record instanceof RemoveAPIDiff &&
                record.getPublicDescription() == null &&
                !APIDiffUtil.apidiffIsRenameRecordOrDisplayKey(record) &&
                record.getAssociatedDump(_appName) != null &&
                //If the record is a fix me OR an ignore record, it doesn't matter if it has a description
                !ApiDiffAnnotation.FIX_ME.has().apply(record) &&
                !ApiDiffAnnotation.IGNORE.has().apply(record);
    }

    // record state filter predicate
    private final Predicate<APIDiff> _recordStateFilter = new Predicate<APIDiff>() {
        // Delegates to recordMatches so the failure check and the listing select the same records.
        public boolean apply(final APIDiff record) {
            return recordMatches(record);
        }
    };
}
