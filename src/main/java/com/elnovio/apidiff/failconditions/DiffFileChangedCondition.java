/*
 * Fails a stage when the in-memory exception file no longer matches its copy on disk. The message
 * depends on _fix. When _fix is true, the pending changes are written through saveChanges and the
 * user is told to review them and re-run. Otherwise, instructions for the JVM argument are
 * returned and, if _printDifferences is set, the differences are printed.
 */
package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.file.APIDiffFile;

import java.io.IOException;

/**
 * Make sure the active exception file was not modified from generation
 */
public class DiffFileChangedCondition extends FailCondition {

    private boolean _printDifferences;

    private APIDiffFile _apiDiffFile;
    private boolean _fix;

    public DiffFileChangedCondition(boolean printDifferences, boolean fix, APIDiffFile apiDiffFile) {
        _printDifferences = printDifferences;
        _apiDiffFile = apiDiffFile;
        _fix = fix;
    }

    @Override
    public boolean isFailureNeeded() {
        return _apiDiffFile.isDifferentFromDisk();
    }

    @Override
    public String genFailureMessage() {

        // The file is written here, during message generation, not in isFailureNeeded. So the disk
        // changes only once a stage has decided to fail and asks for messages.
        if (_fix) {

            boolean changed;
            try {
                changed = _apiDiffFile.saveChanges();
            } catch (IOException e) {
                // IOException is wrapped because genFailureMessage declares no checked exceptions.
                throw new RuntimeException(e);
            }
            StringBuilder sb = new StringBuilder();
            String fileChangedMessage = " was opened for edit and suggested changes applied.  Review changes and re-run this test.\n\n";

            // When saveChanges reports no change, an empty string is returned, and the stage shows
            // only the blank separator for this condition.
            if (changed) {
                sb.append(_apiDiffFile.getSourceFile().path())
                        .append(fileChangedMessage)
                        .append("\n");
            }

            return sb.toString();

        } else {
            // Compares with disk again here. The instruction lines below are appended whether or
            // not changed is true.
            boolean changed = _apiDiffFile.isDifferentFromDisk();
            StringBuilder sb = new StringBuilder();

            if (changed) {
                sb.append(_apiDiffFile.getSourceFile().path() + " file requires changes that can be generated automatically.")
                        .append("\n");
            }

            sb.append("To apply suggested changes to apidiffs.txt:\n");
            sb.append(" 1 - Fix all other problems listed ahead of this in the failure message.\n");
            sb.append(" 2 - Re-run this test with JVM argument \"-DapiBreakTest.fix=true\".\n");

            // The differences are printed only when the file differs and printing was requested.
            // printDifferences returns nothing, so its output is not part of the returned message.
            if (changed && _printDifferences) {
                try {
                    _apiDiffFile.printDifferences();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            return sb.toString();
        }
    }
}
