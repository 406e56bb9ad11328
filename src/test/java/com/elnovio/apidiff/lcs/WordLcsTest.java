/*
 * Tests WordLcs, which diffs two texts word by word. render writes unchanged entries as is,
 * removed ones in -[ ] and added ones in +[ ], so a whole diff compares as one string.
 */
package com.elnovio.apidiff.lcs;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class WordLcsTest {

  private static String render(List<DiffEntry<WordDiffable>> entries) {
    StringBuilder sb = new StringBuilder();
    for (DiffEntry<WordDiffable> entry : entries) {
      String text = entry.getDiffable().toString();
      sb.append(entry.getType() == DiffType.NONE ? text : entry.getType() == DiffType.ADD ? "+[" + text + "]" : "-[" + text + "]");
    }
    return sb.toString();
  }

  @Test
  public void marksTheChangedWordsOfASentence() {
    // Only the two changed words are marked, each as a removal followed by an addition.
    assertEquals("The -[quick]+[slow] brown fox -[jumps]+[walks] over the dog",
        render(new WordLcs("The quick brown fox jumps over the dog", "The slow brown fox walks over the dog").diff()));
  }

  @Test
  public void handlesEmptyTexts() {
    // An empty text gives a single addition or removal of the other text's word.
    assertEquals("+[new]", render(new WordLcs("", "new").diff()));
    assertEquals("-[old]", render(new WordLcs("old", "").diff()));
  }
}
