/*
 * Fails a stage when the missing-records collection pushed in through setMissingRecords is not
 * empty, and lists those records sorted by their string form. It keeps no state of its own and
 * relies only on _missingRecords inherited from FailCondition.
 */
package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableList;
import com.elnovio.apidiff.shaded.com.google.common.collect.Ordering;

import java.util.Iterator;

/**
 * Make sure we are not deleting stuff from the API
 */
public class UnrecordedFeatureRemovalsCondition extends FailCondition {

    @Override
    public boolean isFailureNeeded() {
        // setMissingRecords must be called before this. If it is not, _missingRecords is null and
        // this call throws NullPointerException.
        return !_missingRecords.isEmpty();
    }

    @Override
    public String genFailureMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("You broke the API!  If this is an intentional removal it must be recorded in apidiffs.txt.\n")
                .append("Examine the removal(s) suggested below, paste into appropriate apidiffs.txt with adequate documentation, and re-run the test\n\n")
                .append("*** START UNRECORDED REMOVALS ****\n");

        // Sorting by toString gives the same order however the collection iterates. For example,
        // records whose strings begin "b" and "a" print the "a" one first. The sorted copy leaves
        // _missingRecords unchanged.
        ImmutableList<APIDiff<?>> sortedRecords = Ordering.usingToString().immutableSortedCopy(_missingRecords);

        for (Iterator<APIDiff<?>> iterator = sortedRecords.iterator(); iterator.hasNext(); ) {
            APIDiff<?> record = iterator.next();
            // Appends the record's toString, the same text that decided its place in the sort.
            sb.append(record).append("\n");
        }

        return sb
                .append("*** END UNRECORDED REMOVALS ***")
                .toString();
    }

}
