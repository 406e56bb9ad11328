/*
 * Fixes the owned-diff interface to implemented-interface features and the change type they
 * produce.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleImplementedInterfaceRecord;
import com.elnovio.apidiff.report.changes.ImplementedInterfaceChangeWithSignature;

public interface IImplementedInterfaceAPIDiff extends IOwnedAPIDiff<SimpleImplementedInterfaceRecord, ImplementedInterfaceChangeWithSignature> {
}
