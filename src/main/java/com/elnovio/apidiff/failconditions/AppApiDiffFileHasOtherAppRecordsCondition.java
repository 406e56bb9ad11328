/*
 * Fails a stage when an application's own exception file holds a record that is tied to a dump of
 * some other application. isFailureNeeded and genFailureMessage use the same predicate,
 * _recordStateFilter, so the records that cause the failure are exactly the ones listed in the
 * message. The listing is handed to FailureMessageBuilder, which writes the file path and each
 * matching record's feature line between fixed START and END markers.
 */
package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.version.ProductVersion;

public class AppApiDiffFileHasOtherAppRecordsCondition extends FailCondition {

    private final APIDiffFile _apiDiffFile;
    private final String _appName;

    public AppApiDiffFileHasOtherAppRecordsCondition(String appName, APIDiffFile apiDiffFile) {
        _apiDiffFile = apiDiffFile;
        _appName = appName;
    }

    @Override
    public boolean isFailureNeeded() {
        // Stops at the first record in the file that has a dump from another application.
        return Iterables.any(_apiDiffFile, _recordStateFilter);
    }

    @Override
    public String genFailureMessage() {

        StringBuilder sb = new StringBuilder();
        sb.append("You cannot have records for other applications in an application apidiffs.txt file!\n")
                .append("To resolve, remove reference to the other application or move the exception record to the platform apidiffs.txt file\n")
                .append("*** START INVALID RECORDS ****\n");

        new FailureMessageBuilder()
                .withExceptionsFile(_apiDiffFile)
                .withFilter(_recordStateFilter)
                .createAndAppendTo(sb);

        return sb
                .append("*** END INVALID RECORDS ***")
                .toString();
    }

    private boolean recordMatches(APIDiff record) {
        // A record matches if at least one of its associated dumps belongs to a different
        // application. For example, with _appName "X", dumps for "X" and "Y" match. A record with
        // no dumps never matches, because any over an empty collection is false.
        return Iterables.any(record.getAssociatedDumps(), new Predicate<ProductVersion>() {
            public boolean apply(final ProductVersion version) {
                return !version.getApp().equals(_appName);
            }
        });
    }

    // record state filter predicate
    private final Predicate<APIDiff> _recordStateFilter = new Predicate<APIDiff>() {
        // Calls recordMatches when the predicate is applied, so it sees the _appName that the
        // constructor assigned after this field's initializer ran.
        public boolean apply(final APIDiff record) {
            return recordMatches(record);
        }
    };
}
