/*
 * One chain step that reads and updates a shared SingleReportConfiguration.
 */
package com.elnovio.apidiff.report;

interface NestedDecorator {
	void processReport(SingleReportConfiguration configuration);
}
