/*
 * Checks that APIDiffGenerator.dumpDiff in ReportMode.ALL, given two loaded dumps and no recorded
 * diffs, yields one node per added or removed feature. The feature lines go into a TreeSet, so the
 * comparison ignores node order.
 */
package com.elnovio.apidiff.apidump;

import static com.elnovio.apidiff.Fixtures.*;
import static org.junit.Assert.*;

import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.report.changes.ReportMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class APIDiffGeneratorTest {

  @Test
  public void diffsTwoDumpsIntoAddedAndRemovedFeatures() throws Exception {
    APIDumpFile from = load(dump("cc", "1.0.0", "9.0.0",
        type("gw.api.Foo", method("bar", "java.lang.String", "int"), property("Size", "int")),
        type("gw.api.Gone")));
    // The parameter type is XML-escaped in the dump text; the feature line shows it with plain
    // angle brackets.
    APIDumpFile to = load(dump("cc", "2.0.0", "9.0.0",
        type("gw.api.Foo", property("Size", "int"), method("baz", "void", "java.util.List&lt;java.lang.String&gt;")),
        type("gw.api.Added", property("Name", "java.lang.String"))));

    Set<String> changes = new TreeSet<>();
    for (APIDiffNode node : APIDiffGenerator.dumpDiff(ReportMode.ALL, from, to, Collections.<APIDiff>emptyList()).allDiffNodes()) {
      changes.add(node.apiDiff.getFullFeatureLine());
    }
    // Removal lines name only the parameter types, so bar(int) is the String method of from, and
    // Size, present in both dumps, gives no line.
    assertEquals(new TreeSet<>(Arrays.asList(
        "add gw.api.Added",
        "add gw.api.Added:Name",
        // the virtual getters that a property brings
        "add gw.api.Added:getName()",
        "add gw.api.Added:isName()",
        "add gw.api.Foo:baz(java.util.List<java.lang.String>)",
        "remove gw.api.Foo:bar(int)",
        "remove gw.api.Gone")), changes);
  }
}
