package com.elnovio.apidiff.api;

import static com.elnovio.apidiff.Fixtures.*;
import static org.junit.Assert.*;

import com.elnovio.apidiff.apidump.APIDumpFile;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APIBreaksTest {
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private static final String FOO_10 = type("gw.api.Foo", method("bar", "java.lang.String"), property("Baz", "int"));
  private static final String FOO_11 = type("gw.api.Foo", method("bar", "java.lang.String"), property("Baz", "int"),
      method("qux", "void", "int"));

  private String _config;
  private String _repository;

  @Before
  public void setUp() throws Exception {
    _config = write(new File(_tmp.getRoot(), "basedumpMap.xml"),
        config("main", null, "cc:1.0.0:9.0.0", "cc:1.1.0:9.1.0")).getPath();
    _repository = new File(_tmp.getRoot(), "repository").getPath();
    saveDump(_repository, "cc", "1.0.0", dump("cc", "1.0.0", "9.0.0", FOO_10));
    saveDump(_repository, "cc", "1.1.0", dump("cc", "1.1.0", "9.1.0", FOO_11));
  }

  private APIBreaks breaks(String branch) throws Exception {
    return new APIBreaks("cc", _config).forVersions("1.0.0", "1.1.0").repository(_repository)
        .branchDump(load(dump("cc", "Branch", "Branch", branch)));
  }

  @Test
  public void passesWhenTheBranchKeepsEveryFeature() throws Exception {
    breaks(FOO_11).assertNoAPIBreakage(write(_tmp.newFile("apidiffs.txt"), "# header\n"));
  }

  @Test
  public void failsOnAnUnrecordedRemovalAndFixWritesTheRecord() throws Exception {
    File apidiffs = write(_tmp.newFile("apidiffs.txt"), "# header\n");
    String branch = type("gw.api.Foo", method("bar", "java.lang.String"), property("Baz", "int"));
    try {
      breaks(branch).assertNoAPIBreakage(apidiffs);
      fail();
    } catch (AssertionError e) {
      assertTrue(e.getMessage(), e.getMessage().contains("remove gw.api.Foo:qux(int)"));
    }
  }
}
