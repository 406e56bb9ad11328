package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.records.APIDiff;

import java.util.Collection;

/**
 * A condition that, when true, makes its stage fail.
 */
public abstract class FailCondition {

    /**
     * This is set through setMissingRecords and stays null until then. Subclasses that read it
     * depend on that call having been made.
     */
    protected Collection<APIDiff<?>> _missingRecords;

    /**
     * Code to determine whether failure should occur
     */
    abstract public boolean isFailureNeeded();

    /**
     * Generate a description of the failure
     */
    abstract public String genFailureMessage();

    public void setMissingRecords(Collection<APIDiff<?>> missingRecords) {
        _missingRecords = missingRecords;
    }

}
