package com.elnovio.apidiff.report;

import com.elnovio.apidiff.logging.UpgradeDiffLogger;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs the pre-decorator, then prints the first report to the console as text via an XSLT
 * transform.
 */
public class ConsoleReportWriter extends NestedDecoratorBase {
	private final PrintWriter _out;
	
	public ConsoleReportWriter(NestedDecorator preExecute, PrintWriter out) {
		super(preExecute);
		_out = out;
	}
	
	public ConsoleReportWriter(NestedDecorator preExecute) {
		super(preExecute);
		// Wraps System.out without auto-flush.
		_out = new PrintWriter(System.out);
	}

	@Override
  public void processReport(SingleReportConfiguration configuration) {
    try {
      UpgradeDiffLogger.TEST.debug("Writing the report to console");
      if (_preDecorator != null) {
        _preDecorator.processReport(configuration);
      }
      ApiDiffXmlGenerator xmlReport = new ApiDiffXmlGenerator();
      // Requires at least one report, and the first must be an ApiDiffReport. It is taken out once
      // printed, so the next pair prints its own report. No stylesheet instruction is written,
      // because the transform is applied here.
      Iterator<ApiDiffReport> reports = configuration.getReports().iterator();
      String xml = xmlReport.generateXml(reports.next(), null);
      reports.remove();
      TransformerFactory tFactory = TransformerFactory.newInstance();
      
      // The stylesheet is loaded from ApiDiffReport's package on the classpath, by its URL, so the
      // transformer closes what it opens.
      Transformer trans = tFactory.newTransformer(new StreamSource(ApiDiffReport.class.getResource("SpitAdditionsInText.xslt").toString()));
      StringWriter writeReport = new StringWriter();
      trans.transform(new StreamSource (new StringReader(xml)), new StreamResult(writeReport));
			_out.println(writeReport.toString());
			_out.flush();
    } catch (Exception e) {
      // Any failure, including a missing report or stylesheet, is rethrown unchecked.
      throw new RuntimeException(e);
    }
	}
}
