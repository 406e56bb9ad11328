/*
 * Builds a zip holding order.txt and one dump file per version, then checks that APIDumpFileZip
 * lists the versions given in order.txt and loads each dump by version. The versions come from the
 * comma-separated first line of order.txt; the second line adds none.
 */
package com.elnovio.apidiff.apidump;

import static com.elnovio.apidiff.Fixtures.*;
import static org.junit.Assert.*;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFileFactory;
import com.elnovio.apidiff.version.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APIDumpFileZipTest {
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void readsTheVersionsOfOrderTxtAndTheirDumps() throws Exception {
    File zip = _tmp.newFile("basedumps.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // The second line is there to show that it is not read as a version.
      put(out, "order.txt", "1.0.0,2.0.0\nignored");
      put(out, "1.0.0.xml", dump("cc", "1.0.0", "9.0.0", type("gw.api.Old")));
      put(out, "2.0.0.xml", dump("cc", "2.0.0", "9.0.0", type("gw.api.New")));
    }
    APIDumpFileZip dumps = new APIDumpFileZip(TFileFactory.file(zip), "cc");

    assertEquals(Arrays.asList(new Version("1.0.0"), new Version("2.0.0")), dumps.getDumpIdVersions());
    // hasDump is true only for versions the zip holds, so 3.0.0 is absent.
    assertTrue(dumps.hasDump(new Version("2.0.0")));
    assertFalse(dumps.hasDump(new Version("3.0.0")));
    APIDumpFile second = dumps.getDump(new Version("2.0.0"));
    assertTrue(second.getTypesBySimpleRepresentation().containsKey(new SimpleBasicTypeRecord("gw.api.New")));
    // getDumps returns both dumps of the zip.
    assertEquals(2, dumps.getDumps().size());
  }

  private static void put(ZipOutputStream out, String name, String content) throws Exception {
    // The entry name is the path inside the zip that APIDumpFileZip looks up.
    out.putNextEntry(new ZipEntry(name));
    out.write(content.getBytes(StandardCharsets.UTF_8));
    // Closing each entry before the next putNextEntry ends its data in the zip.
    out.closeEntry();
  }
}
