/*
 * Hands one per-iteration configuration to the step nested inside.
 */
package com.elnovio.apidiff.report;

interface NestingDecorator {
	void executeInIteration(SingleReportConfiguration configuration);
}
