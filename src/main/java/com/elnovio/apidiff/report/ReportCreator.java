/*
 * Entry point that builds reports from a full ReportConfiguration.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.api.ReportConfiguration;

public interface ReportCreator {

  void createReport(ReportConfiguration configuration);

}
