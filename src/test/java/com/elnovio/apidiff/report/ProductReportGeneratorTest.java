/*
 * Tests additions reports printed to the console. System.out is swapped before each test for a
 * stream over _out and restored afterwards, so each test reads what was printed from _out. The
 * first runs ApiAdditionsReportGenerator for cc from a saved 1.0.0 dump to 1.1.0; the second saves
 * three versions for two products and runs ProductReportGenerator, expecting one report for each
 * ordered version pair.
 */
package com.elnovio.apidiff.report;

import static com.elnovio.apidiff.Fixtures.*;
import static org.junit.Assert.*;

import com.elnovio.apidiff.api.ApiAdditionsReportGenerator;
import com.elnovio.apidiff.api.ReportConfiguration;
import com.elnovio.apidiff.apidump.APIDumpRepositoryFactory;
import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductReportGeneratorTest {
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();
  private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
  private PrintStream _console;

  @Before
  public void captureConsole() {
    _console = System.out;
    // Autoflush is on, so every println reaches _out before it is read.
    System.setOut(new PrintStream(_out, true));
  }

  @After
  public void restoreConsole() {
    // Restoring System.out keeps later tests printing to the real console.
    System.setOut(_console);
  }

  @Test
  public void printsTheAdditionsOfTheRunningProduct() throws Exception {
    String repository = new File(_tmp.getRoot(), "repository").getPath();
    saveDump(repository, "cc", "1.0.0", dump("cc", "1.0.0", "9.0.0",
        type("gw.api.contact.Contact", method("getName", "java.lang.String"))));
    String config = write(new File(_tmp.getRoot(), "map.xml"), config("main", null, "cc:1.0.0:9.0.0")).getPath();

    ApiAdditionsReportGenerator generator = new ApiAdditionsReportGenerator();
    // Only 1.0.0 is saved, so the 1.1.0 side, which holds addPhoneNumber and ContactBook, comes
    // from the running product.
    generator.generateReports(generator.createConfiguration("cc", "main", "1.0.0", "1.1.0", repository, config));

    String text = _out.toString();
    // Each changed type is printed on its own line, with its added members indented under it and
    // marked with a plus.
    assertTrue(text, text.contains("gw.api.contact.Contact\n  + method addPhoneNumber(java.lang.String)"));
    assertTrue(text, text.contains("gw.api.contact.ContactBook (new type)"));
    // A new property is printed once, as a property, and not again as its accessor methods.
    assertTrue(text, text.contains("+ property PhoneNumbers"));
    assertFalse(text, text.contains("PhoneNumbers()"));
  }

  @Test
  public void printsOneAdditionsReportPerProductAndVersionPair() throws Exception {
    String repository = new File(_tmp.getRoot(), "repository").getPath();
    String[] versions = {"1.0.0", "2.0.0", "3.0.0"};
    for (String product : new String[] {"cc", "ab"}) {
      for (int i = 0; i < versions.length; i++) {
        // Version i has the methods Since0 to Since i, so each version adds one; 3.0.0 of cc has
        // ccSince0, ccSince1 and ccSince2.
        String[] methods = new String[i + 1];
        for (int m = 0; m <= i; m++) {
          methods[m] = method(product + "Since" + m, "void");
        }
        saveDump(repository, product, versions[i], dump(product, versions[i], "9.0.0", type("gw.api.Foo", methods)));
      }
    }
    File map = write(new File(_tmp.getRoot(), "map.xml"), config("main", null,
        "cc:1.0.0:9.0.0", "cc:2.0.0:9.0.0", "cc:3.0.0:9.0.0", "ab:1.0.0:9.0.0", "ab:2.0.0:9.0.0", "ab:3.0.0:9.0.0"));
    ReportConfiguration configuration = new ReportConfiguration();
    configuration.setConfig(FileUtil.lookupConfig(map.getPath()));
    configuration.setRepository(APIDumpRepositoryFactory.getFactory(repository));
    configuration.setOverrides(Collections.singletonMap("main", "-"));
    configuration.setApiDiffs(new ArrayList<APIDiffFile>());

    new ProductReportGenerator(null, new SingleProductReportGenerator(new DumpLoader(),
        new ConsoleReportWriter(new SingleVersionAdditionsReportGenerator()))).createReport(configuration);

    String text = _out.toString();
    for (String product : new String[] {"cc", "ab"}) {
      for (int from = 0; from < versions.length; from++) {
        for (int to = from + 1; to < versions.length; to++) {
          // For each pair, for example cc from 1.0.0 to 3.0.0, the title must be printed and the
          // method added at the later version, here ccSince2, must follow it.
          String title = "from " + versions[from] + " to " + versions[to];
          int at = text.indexOf(title);
          assertTrue(text, at >= 0);
          assertTrue(text, text.indexOf("method " + product + "Since" + to, at) > at);
        }
      }
    }
  }
}
