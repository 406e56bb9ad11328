/*
 * Shared validation for renames of owned features, such as methods and properties. It checks that
 * the new feature can stand in for the old one.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.features.api.APIOwnedRecord;
import com.elnovio.apidiff.features.simple.SimpleOwnedRecord;

import java.util.Map;

public abstract class RenameOwnedAPIDiff<F extends SimpleOwnedRecord<?>>
  extends RenameAPIDiff<F>
{
  protected RenameOwnedAPIDiff(F oldFeature, F newFeature)
  {
    super(oldFeature, newFeature);
  }

  /**
   * The checks run in a fixed order: existence, feature type, static-ness, owning type. Only the
   * first failing one records a reason. If all pass, the match state is left untouched.
   */
  protected void verifyRenameDestinationHelper(Map<APIBasicTypeRecord, APIBasicTypeRecord> mapOldToNewTypes,
                                               APIOwnedRecord oldFeature,
                                               APIOwnedRecord newFeature)
  {
    // Callers look the old record up from the old dump, so a null here means the pairing came from
    // outside that dump.
    assert oldFeature != null : "Should not get here if the property can't be found in the old property records";

    // Tested first because every later check dereferences the new feature.
    if (newFeature == null)
    {
      getMatchState().setInvalidReason(
              APIDiffMatchStateProblem.NEW_FEATURE_DOESNT_EXIST
      );
    }
    else if (!newFeature.getType().
            isSameOrNarrowingOfType(oldFeature.getType(), new DiffEnvironment(mapOldToNewTypes)))
    {
      // The new type may equal or narrow the old one, with old types translated by the map. A
      // wider new type is rejected.
      getMatchState().setInvalidReason(
              APIDiffMatchStateProblem.NEW_TYPE_NOT_SAME_OR_NARROWING_OF_OLD_TYPE
      );
    }
    else if (oldFeature.isStatic() && !newFeature.isStatic())
    {
      // A static feature cannot become an instance one. The reverse, instance to static, passes
      // this check.
      getMatchState().setInvalidReason(
              APIDiffMatchStateProblem.OLD_FEATURE_STATIC_NEW_FEATURE_NOT_STATIC
      );
    }
    else if (!newFeature.isStatic() &&
             !newFeature.getOwningType().
                     isSameOrWideningOfType(oldFeature.getOwningType(), new DiffEnvironment(mapOldToNewTypes)))
    {
      // Instance features must sit on a type that is the same as, or wider than, the old owner.
      // Static features skip this because they are not reached through an instance.
      getMatchState().setInvalidReason(
              APIDiffMatchStateProblem.NEW_OWNING_TYPE_NOT_SAME_OR_WIDENING_OF_OLD_OWNING_TYPE
      );
    }
  }
}
