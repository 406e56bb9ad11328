package com.elnovio.apidiff.report;

import com.elnovio.apidiff.config.ConfigMap;
import com.elnovio.apidiff.config.ConfigPlatform;
import com.elnovio.apidiff.config.ConfigProduct;
import com.elnovio.apidiff.config.ConfigVersion;
import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.shaded.com.google.common.base.Charsets;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.ArrayListMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.CharStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.Closeables;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.shaded.com.google.common.io.Resources;
import com.elnovio.apidiff.util.P4BranchInfo;
import com.elnovio.apidiff.version.ProductVersion;
import com.elnovio.apidiff.version.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Static helpers that write report files and pick which versions and branch diffs to report on.
 * The class cannot be instantiated.
 */
public final class ReportUtil {

  public static final String INPUT_HTML_XSLT = "HtmlReport.xslt";
  public static final String outputHtml = "Report";
  private static final String outputXml = "Report.xml";
  private static final String outputXslt = "Html.xslt";
  private static final String outputIndex = "index.html";
  private static final String outputReportList = "upgradediff_report_list.html";
  private static final String outputReportOverview = "upgradediff_report_overview.html";

  /**
   * Builds a relative path with the versions in their toString form. For example, app "PC" from
   * 7.0 to 8.0 gives "PC/Upgrade From 7.0/Upgrade To 8.0".
   */
  public static String outputPath(String appName, Version from, Version to) {
    return new StringBuilder().append(appName).append("/").append("Upgrade From ").append(from)
        .append("/").append("Upgrade To ").append(to).toString();
  }

  /**
   * Uses <code>HtmlReport.xslt</code> to translate the report into HTML. The HTML will be written to
   * <code>dest</code>. Also writes out the report XML data.
   *
   * @param report The report to write out.
   * @param dest The destination directory for the HTML file.
   * @throws Exception
   * @see #writeReport(ApiDiffReport, File, String)
   */
  public static void writeReport(ApiDiffReport report, File dest) throws Exception {
    writeReport(report, dest, INPUT_HTML_XSLT);
  }

  /**
   * Translates a report using XSLT into HTML and writes a {@code index.html} in the directory
   * specified. Also writes out the report XML data. The {@link #outputHtml} base filename will be
   * suffixed with the {@link ReportMode} and have a {@code .html} extension.
   *
   * @param report The report to write out.
   * @param dest The destination directory.
   * @param inputXslt The resource name of the XSLT template.
   * @throws Exception
   */
  public static void writeReport(ApiDiffReport report, File dest, String inputXslt)
      throws Exception {

    // An existing directory is fine. If it cannot be created, the file writes below fail instead.
    dest.mkdirs();

    // This local hides the class constant. Mode ADD_ONLY, for example, gives
    // "Report_add_only.html".
    final String outputHtml = ReportUtil.outputHtml + "_" + report.getReportMode().name()
        .toLowerCase() + ".html";

    // Write XML report
    final ApiDiffXmlGenerator xmlReport = new ApiDiffXmlGenerator();
    // The XML file must be on disk before the transform, because the transform reads it back by
    // path.
    final String xml = xmlReport.generateXml(report, null);
    final File xmlFile = new File(dest, outputXml);
    CharStreams.write(xml, Files.newWriterSupplier(xmlFile, Charsets.UTF_8));

    // The index and overview pages are copied unchanged from classpath resources of the same name.
    writeFile(dest, outputIndex, outputIndex);
    writeFile(dest, outputReportOverview, outputReportOverview);
    // Whatever template inputXslt names, it is stored as Html.xslt, and the transformer loads it
    // from that file.
    final File xsltFile = writeFile(dest, inputXslt, outputXslt);
    // Translate into HTML
    {
      final TransformerFactory factory = TransformerFactory.newInstance();
      final Transformer trans = factory.newTransformer(new StreamSource(xsltFile.getAbsolutePath()));
      final OutputStream out = new FileOutputStream(new File(dest, outputHtml));
      // The flag tells Closeables.close to swallow a close failure only when the transform already
      // threw, so the first exception is the one reported.
      boolean threw = true;
      try {
        trans.transform(new StreamSource(xmlFile.getAbsolutePath()), new StreamResult(out));
        threw = false;
      } finally {
        Closeables.close(out, threw);
      }
    }
  }

  /**
   * Takes one of the HTML or XSLT resources and writes it to a file with name
   * <code>outputFile</code>.
   *
   * @param destination The parent directory for the file.
   * @param inputFile The resource name to search for on the classpath.
   * @param outputFile The output file name.
   * @return The new {@link File}.
   * @throws IOException
   */
  private static File writeFile(File destination, String inputFile, String outputFile)
      throws IOException {
    // A relative resource name resolves against the package of ApiDiffReport.
    final byte[] xslt = Resources.toByteArray(ApiDiffReport.class.getResource(inputFile));
    final File writtenFile = new File(destination, outputFile);
    ByteStreams.write(xslt, Files.newOutputStreamSupplier(writtenFile));
    return writtenFile;
  }

  /**
   * Creates a map of all versions that match the supplied product predicate for each product in the
   * supplied config map. It also generates a list of all the api diffs that must be loaded for the
   * matched products.
   *
   * @param basedumpMap config map
   * @param predicate matching rules definition
   * @param overrides branch overrides
   * @param apiDiffs list of diffs to load
   * @return multimap of products to versions that match predicate, will never be null
   * @throws IOException on file access error
   */
  public static Multimap<String, Version> prepareVersionsToReport(ConfigMap basedumpMap,
      Predicate<ProductVersion> predicate, Map<String, String> overrides,
      List<APIDiffFile> apiDiffs) throws IOException {
    // The multimap keeps every matching version per product, in config order, duplicates included.
    // An empty result is returned, never null.
    final Multimap<String, Version> result = ArrayListMultimap.create();
    for (ConfigPlatform platform : basedumpMap.getPlatform()) {
      // Product names are collected per platform, so each platform's branch loads diffs only for
      // its own matched products.
      final Set<String> products = Sets.newHashSet();
      for (ConfigProduct product : platform.getProduct()) {
        for (ConfigVersion version : product.getVersion()) {
          final Version ver = new Version(version.getId());
          if (predicate.apply(new ProductVersion(product.getName(), ver))) {
            products.add(product.getName());
            result.put(product.getName(), ver);
          }
        }
      }
      // An override keyed by the platform name replaces the configured branch. A branch of "-"
      // skips loading diffs.
      String branchPath = platform.getBranch();
      if (overrides.containsKey(platform.getName())) {
        branchPath = overrides.get(platform.getName());
      }
      // Passing null for apiDiffs computes only the version map and loads no branch diffs.
      if (!branchPath.equals("-") && (apiDiffs != null)) {
        apiDiffs.addAll(new P4BranchInfo(branchPath).loadBranchDiffs(products, true));
      }
    }
    return result;
  }

  /**
   * Prevents instantiation.
   */
  private ReportUtil() {
  }

  /**
   * Each key is an href relative to destination and each value is the link text. Links open in the
   * frame named "reportFrame" and follow the map's key order. I/O failures are rethrown unchecked.
   */
  public static void writeLinkFile(Map<String, String> links, File destination) {
    try {
      FileWriter fw = new FileWriter(new File(destination, outputReportList));
      fw.write("<html><body><div id=\"header\"><h2>All Reports</h2></div>");
      fw.write("<ul>");
      for (String link : links.keySet()) {
        fw.write(String.format("<li><a href=\"./%1$s\" target=\"reportFrame\">%2$s</a>", link, links.get(link)));
      }
      fw.write("</ul>");
      fw.write("</body></html>");
      fw.close();
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
