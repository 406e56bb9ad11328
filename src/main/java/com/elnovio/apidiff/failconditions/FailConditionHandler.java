package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.records.APIDiff;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Manages a group of stages
 */
public class FailConditionHandler {

    ArrayList<FailConditionHandlerStage> _stages = new ArrayList<FailConditionHandlerStage>();

    private int _nextStage = 0;
    private boolean _stagesLocked = false;

    /**
     * Add a stage that you want to auto-handle
     */
    public void addStage(FailCondition... conditions) {

        // Stages can be added only before the first next() or setMissingRecords call. After that,
        // this throws.
        if (_stagesLocked) {
            throw new IllegalStateException();
        }
        _stages.add(new FailConditionHandlerStage(conditions));
    }

    /**
     * Get the next stage in a list of stages, or null when there are no more
     */
    public FailConditionHandlerStage next() {

        _stagesLocked = true;
        if (_nextStage < _stages.size()) {
            FailConditionHandlerStage stage = _stages.get(_nextStage++);
            // Stage numbers are 1-based because of the post-increment. The first of three stages
            // reports "stage 1 of 3".
            stage.setStageNumber(_nextStage);
            stage.setTotalStages(_stages.size());
            return stage;
        }
        return null;
    }

    public void setMissingRecords(Collection<APIDiff<?>> missingRecords) {
        _stagesLocked = true;
        // Only stages already added receive the records. This is why adding stages is locked
        // afterwards.
        for (FailConditionHandlerStage stage : _stages) {
            stage.setMissingRecords(missingRecords);
        }
    }

}
