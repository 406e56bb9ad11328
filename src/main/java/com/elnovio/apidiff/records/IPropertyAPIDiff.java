/*
 * Narrows the owned-feature diff contract to property records and property changes keyed by
 * property signature.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimplePropertyRecord;
import com.elnovio.apidiff.report.changes.PropertyChangeWithSignature;

public interface IPropertyAPIDiff
        extends IOwnedAPIDiff<SimplePropertyRecord, PropertyChangeWithSignature>
{
}
