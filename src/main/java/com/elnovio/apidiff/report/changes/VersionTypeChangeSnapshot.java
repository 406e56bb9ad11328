/*
 * Holds one type signature together with its optional type-level change and the ordered list of
 * changes to its owned features (properties and methods). Changes are attached either through
 * addOwnedFeatureChange or directly through the mutable list returned by getOwnedFeatureChanges.
 * removeChangesNotInOriginalDump then trims that list against a dump file. Equality and hashing
 * treat the feature changes as a set, so their order and any repeats do not matter.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.features.NamedFeatureSignature;
import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.features.api.APIMethodRecord;
import com.elnovio.apidiff.features.api.APIOwnedRecord;
import com.elnovio.apidiff.features.api.APIPropertyRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.shaded.com.google.common.base.Objects;
import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Class that encapsulates a record and all the changes associated with it
 */
public class VersionTypeChangeSnapshot {
    private SimpleBasicTypeRecord _typeSignature;
    private TypeChange _typeChange;
    /**
     * Insertion order is kept only for toString output; equals and hashCode ignore it.
     */
    private List<OwnedFeatureChangeWithSignature> _ownedFeatureChangeWithSignatures;

    /**
     * Construct a snapshot for the given type signature
     * <b>Precondition:</b> signature is not null
     */
    public VersionTypeChangeSnapshot(SimpleBasicTypeRecord signature) {
        _typeSignature = signature;
        _ownedFeatureChangeWithSignatures = new ArrayList<>();
    }

    public TypeChange getTypeChange() {
        return _typeChange;
    }

    public void setTypeChange(TypeChange typeChange) {
        _typeChange = typeChange;
    }

    public List<OwnedFeatureChangeWithSignature> getOwnedFeatureChanges() {
        return _ownedFeatureChangeWithSignatures;
    }

    public SimpleBasicTypeRecord getTypeSignature() {
        return _typeSignature;
    }

    @Override
    public int hashCode() {
        int result = null != _typeSignature ? _typeSignature.hashCode() : 0;
        result = 31 * result + (null != _typeChange ? _typeChange.hashCode() : 0);
        // Converting the list to a set keeps hashCode consistent with equals: lists [a, b] and [b,
        // a, a] give the same hash.
        result = 31 * result + (null != _ownedFeatureChangeWithSignatures ? Sets.newHashSet(_ownedFeatureChangeWithSignatures).hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class.
        if (o != null && getClass() == o.getClass()) {
            VersionTypeChangeSnapshot other = (VersionTypeChangeSnapshot) o;
            return (Objects.equal(_typeSignature, other._typeSignature) &&
                    Objects.equal(_typeChange, other._typeChange)) &&
                    (Sets.newHashSet(_ownedFeatureChangeWithSignatures).equals(Sets.newHashSet(other._ownedFeatureChangeWithSignatures)));
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder()
                .append(_typeSignature)
                .append("\n")
                .append("Type Change:")
                .append(_typeChange)
                .append("\n");

        for(OwnedFeatureChangeWithSignature changeWithSignature: _ownedFeatureChangeWithSignatures) {
            sb.append("Feature Change:")
              .append(changeWithSignature)
              .append("\n");
        }

        return sb.toString();
    }

    public void removeChangesNotInOriginalDump(APIDumpFile dumpFile) {
        // The lookup is keyed by the simple type record. When the type is absent from the dump,
        // both the feature changes and the type change are discarded.
        APIBasicTypeRecord basicTypeRecord = dumpFile.getTypesBySimpleRepresentation().get(_typeSignature);
        if (null == basicTypeRecord) {
            _ownedFeatureChangeWithSignatures = new ArrayList<>();
            _typeChange = null;
        } else {
            // Properties and methods share one map keyed by simple signature, because only the
            // presence of a signature is checked below.
            HashMap<NamedFeatureSignature,APIOwnedRecord> map = new HashMap<>();
            for(APIPropertyRecord record: basicTypeRecord.getProperties()) {
                map.put(record.genSimple().getSignature(),record);
            }

            for(APIMethodRecord record: basicTypeRecord.getMethods()) {
                map.put(record.genSimple().getSignature(),record);
            }

            // Removing through the iterator avoids the ConcurrentModificationException that
            // removing from the list inside a for-each loop would raise.
            Iterator<OwnedFeatureChangeWithSignature> iterator = _ownedFeatureChangeWithSignatures.iterator();
            OwnedFeatureChangeWithSignature change;
            while (iterator.hasNext()) {
                change = iterator.next();
                // For example, with changes for signatures A and B and a dump type that declares
                // only A, B is removed while A and the type change are kept.
                if (map.get(change.getSignature()) == null) {
                    iterator.remove();
                }
            }
        }
    }

    public boolean addOwnedFeatureChange(MethodChangeWithSignature methodChangeWithSignature) {
        // ArrayList.add always returns true, so the result carries no information.
        return  _ownedFeatureChangeWithSignatures.add(methodChangeWithSignature);
    }
}
