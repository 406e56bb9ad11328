/*
 * Enforces the opposite of RemovalsHaveNoDescriptionCondition. It fails when rename or display-key
 * records that apply to this application do carry a public description. The same predicate drives
 * the short-circuit scan in isFailureNeeded and the listing in genFailureMessage, which shows
 * feature lines without dump IDs.
 */
package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.file.APIDiffUtil;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;

public class RenamesAndDisplayKeysHaveDescriptionCondition extends FailCondition {

    private final APIDiffFile _exceptionsFile;
    private final String _appName;

    public RenamesAndDisplayKeysHaveDescriptionCondition(String appName, APIDiffFile exceptionsFile) {
        _appName = appName;
        _exceptionsFile = exceptionsFile;
    }

    @Override
    public boolean isFailureNeeded() {
        // Stops at the first matching record in the file.
        return Iterables.any(_exceptionsFile, _recordStateFilter);
    }

    private boolean recordMatches(APIDiff record) {
        // All three tests must hold. A rename with a description but no dump for _appName does not
        // match, so records tied only to other applications are not reported here.
        return APIDiffUtil.apidiffIsRenameRecordOrDisplayKey(record) && record.getPublicDescription() != null
                && (record.getAssociatedDump(_appName) != null);
    }

    @Override
    public String genFailureMessage() {

        StringBuilder sb = new StringBuilder();
        sb.append("In the exception file(s) there are display key removal records and/or renames that have a public description.  These are not allowed.\n")
                .append("To resolve this problem remove the public description from these records.\n")
                .append("*** START INVALID RECORDS ****\n");

        // No includeDumpIds call, so the list holds feature lines only.
        new FailureMessageBuilder()
                .withExceptionsFile(_exceptionsFile)
                .withFilter(_recordStateFilter)
                .createAndAppendTo(sb);

        return sb
                .append("*** END INVALID RECORDS ***")
                .toString();
    }

    // record state filter predicate
    private final Predicate<APIDiff> _recordStateFilter = new Predicate<APIDiff>() {
        // Delegates to recordMatches so detection and listing agree.
        public boolean apply(final APIDiff record) {
            return recordMatches(record);
        }
    };
}
