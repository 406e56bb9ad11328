/*
 * Turns a method pairing into either a rename or a move, and checks that the pairing is a legal
 * substitute. getChange decides the change kind by comparing owning types. Old owners are first
 * translated through the old-to-new type map. validate looks up the full API records for both
 * methods. It runs the shared destination checks, then adds a parameter compatibility check. The
 * result lands in the inherited match state, which callers read afterwards.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.apidump.APIDumpFileComparator;
import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.MethodSignature;
import com.elnovio.apidiff.features.api.APIMethodRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.report.changes.MethodChangeWithSignature;
import com.elnovio.apidiff.report.changes.MethodMove;
import com.elnovio.apidiff.report.changes.MethodRename;

import java.util.HashMap;

public class RenameMethodAPIDiff
        extends RenameOwnedAPIDiff<SimpleMethodRecord>
        implements IMethodAPIDiff
{
  public RenameMethodAPIDiff(SimpleMethodRecord oldFeature, SimpleMethodRecord newFeature)
  {
    super(oldFeature, newFeature);
  }

  /**
   * Keyed by the old method signature in both branches. Only the payload differs: a MethodRename
   * holding just the new signature, or a MethodMove that also names the new owner.
   */
  public MethodChangeWithSignature getChange(HashMap<SimpleBasicTypeRecord, SimpleBasicTypeRecord> oldTypesToNewTypes)
  {
    SimpleMethodRecord oldMethodRecord = getFeature();
    SimpleMethodRecord newMethodRecord = getRenamedFeature();

    // Example: old owner A maps to A2. A new method on A2 counts as staying put (rename), while
    // one on B counts as moving.
    boolean newOwningTypeMatchesOldOwningType;
    if (oldTypesToNewTypes.containsKey(oldMethodRecord.getOwningType()))
    {
      newOwningTypeMatchesOldOwningType =
              oldTypesToNewTypes.get(oldMethodRecord.getOwningType()).equals(newMethodRecord.getOwningType());
    }
    else
    {
      // With no mapping entry, the old owner is taken to keep its identity. So A vs A gives a
      // rename, and A vs B gives a move.
      newOwningTypeMatchesOldOwningType =
              oldMethodRecord.getOwningType().equals(newMethodRecord.getOwningType());
    }

    MethodSignature renamedFeature = newMethodRecord.getSignature();
    if (newOwningTypeMatchesOldOwningType)
    {
      return new MethodChangeWithSignature(oldMethodRecord.getSignature(),
                                           new MethodRename(renamedFeature));
    }
    else
    {
      return new MethodChangeWithSignature(oldMethodRecord.getSignature(),
                                           new MethodMove(renamedFeature, newMethodRecord.getOwningType()));
    }
  }

  /**
   * The context must already hold API records for both methods. The helper asserts the old one is
   * present and flags a missing new one.
   */
  public void validate(APIDumpFileComparator.ComparisonContext context)
  {
    // The casts rely on these maps holding method records for method keys.
    APIMethodRecord newMethodRecord =
            (APIMethodRecord) context.getNewOwnedRecords().get(getRenamedFeature());
    APIMethodRecord oldMethodRecord =
            (APIMethodRecord) context.getOldOwnedRecords().get(getFeature());

    super.verifyRenameDestinationHelper(context.getMapOldToNewTypes(), oldMethodRecord, newMethodRecord);

    // The parameter check runs only while no reason is set. That keeps the first problem found and
    // avoids touching a missing new record.
    if (getMatchState().getInvalidReason() == null &&
        !newMethodRecord.areParametersBackwardCompatibleWithGivenParameters(
                oldMethodRecord, new DiffEnvironment(context.getMapOldToNewTypes())))
    {
      getMatchState().setInvalidReason(
              APIDiffMatchStateProblem.NEW_PARAMETERS_NOT_BACKWARD_COMPATIBLE_WITH_OLD_PARAMETERS);
    }

  }
}
