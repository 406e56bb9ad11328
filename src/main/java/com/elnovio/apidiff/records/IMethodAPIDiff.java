/*
 * Narrows the owned-feature diff contract to method records and method changes keyed by method
 * signature.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.report.changes.MethodChangeWithSignature;

public interface IMethodAPIDiff
        extends IOwnedAPIDiff<SimpleMethodRecord, MethodChangeWithSignature>
{
}
