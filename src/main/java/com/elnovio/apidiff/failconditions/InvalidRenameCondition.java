/*
 * Fails a stage when any of several exception files holds a rename record whose match state gives
 * an invalid reason. isFailureNeeded scans all files as one sequence. The message runs
 * FailureMessageBuilder once per file with the same predicate and includes associated dump IDs, so
 * each bad destination can be traced to its product version.
 */
package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.records.RenameAPIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;

public class InvalidRenameCondition extends FailCondition {

    private final String _appName;
    private final APIDiffFile[] _apiDiffFiles;

    public InvalidRenameCondition(String appName, APIDiffFile... apiDiffFiles) {
        _appName = appName;
        _apiDiffFiles = apiDiffFiles;
    }

    @Override
    public boolean isFailureNeeded() {
        // Iterables.concat chains the files' records lazily, so the scan stops at the first
        // invalid rename in any file without copying lists.
        return Iterables.any(Iterables.concat(_apiDiffFiles), _recordStateFilter);
    }

    @Override
    public String genFailureMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("In an apidiffs.txt file, you have rename records with invalid destinations!\n")
                .append("Destinations for rename records must exist in the API of the associated product version\n")
                .append("*** START INVALID RENAME RECORDS ****\n");

        // Files without invalid renames add nothing, so only the files at fault get a section
        // between the markers.
        for (APIDiffFile apiDiffFile : _apiDiffFiles) {
            new FailureMessageBuilder()
                    .withExceptionsFile(apiDiffFile)
                    .withFilter(_recordStateFilter)
                    .includeDumpIds(true)
                    .createAndAppendTo(sb);
        }

        return sb
                .append("*** END INVALID RENAME RECORDS ***")
                .toString();
    }

    private boolean recordMatches(APIDiff record) {
        // Records other than renames never match, whatever their match state. For a rename, a
        // non-null invalid reason is the whole test.
        if (record instanceof RenameAPIDiff) {
            return record.getMatchState().getInvalidReason() != null;
        } else {
            return false;
        }

    }

    // record state filter predicate
    private final Predicate<APIDiff> _recordStateFilter = new Predicate<APIDiff>() {
        // Delegates to recordMatches, so detection and listing always use the same rule.
        public boolean apply(final APIDiff record) {
            return recordMatches(record);
        }
    };
}
