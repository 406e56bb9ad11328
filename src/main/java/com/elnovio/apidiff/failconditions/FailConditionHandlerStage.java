/*
 * Groups fail conditions that are checked together and reported as a single AssertionError. A
 * first pass asks each condition whether it fails and stops at the first yes. Only then does a
 * second pass append the message of every condition that fails. Stage number and total come from
 * outside and only shape the header. Missing records are pushed to each condition through
 * setMissingRecords.
 */
package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.records.APIDiff;

import java.util.Collection;

/**
 * Stage represents a place in an execution where assertions happen and messages appear in a specific order
 */
public class FailConditionHandlerStage {

    private FailCondition[] _failureConditions;

    private int _stageNumber;
    private int _totalStages;

    public FailConditionHandlerStage(FailCondition... conditions) {
        _failureConditions = conditions;
    }

    /**
     * "Try" to execute the failure conditions, but fail if any of the conditions are true
     */
    public void failIfNeeded() {
        genFailMessage();
    }

    private void genFailMessage() {
        boolean failureNeeded = false;
        StringBuilder sbLog = new StringBuilder();

        // This pass only decides whether to throw. break skips the later conditions once one
        // fails.
        for (FailCondition condition : _failureConditions) {
            if (condition.isFailureNeeded()) {
                failureNeeded = true;
                break;
            }
        }

        if (failureNeeded) {

            // _totalStages stays 0 for a stage never numbered by FailConditionHandler.next, and
            // then the header line is left out.
            if (_totalStages > 0) {
                sbLog.append("Assertions failed in stage ").append(_stageNumber)
                        .append(" of ").append(_totalStages).append("\n");
            }

            for (FailCondition condition : _failureConditions) {
                // isFailureNeeded is called again for each condition, so a condition must give the
                // same answer on repeated calls. For example, with three conditions where only the
                // second fails, the message holds the header plus that one message.
                if (condition.isFailureNeeded()) {
                    sbLog.append(condition.genFailureMessage())
                            .append("\n\n");

                }
            }

            // AssertionError is an Error, so it is not caught by handlers that catch Exception.
            throw new AssertionError(sbLog.toString());
        }
    }

    public void setStageNumber(int stageNumber) {
        _stageNumber = stageNumber;
    }

    public void setTotalStages(int totalStages) {
        _totalStages = totalStages;
    }

    public void setMissingRecords(Collection<APIDiff<?>> missingRecords) {
        for (FailCondition failCondition : _failureConditions) {
            failCondition.setMissingRecords(missingRecords);
        }
    }
}
