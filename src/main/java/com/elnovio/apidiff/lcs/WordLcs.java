package com.elnovio.apidiff.lcs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diffs two texts word by word through their longest common subsequence. Words and the white
 * space between them are separate elements, so the texts can be put together again from the
 * entries.
 */
public class WordLcs {
  private static final Pattern WORD = Pattern.compile("\\s+|\\S+");

  private final List<WordDiffable> _from;
  private final List<WordDiffable> _to;

  public WordLcs(String from, String to) {
    _from = split(from);
    _to = split(to);
  }

  private static List<WordDiffable> split(String text) {
    List<WordDiffable> words = new ArrayList<>();
    Matcher matcher = WORD.matcher(text);
    while (matcher.find()) {
      words.add(new WordDiffable(matcher.group()));
    }
    return words;
  }

  /**
   * Every element of both texts in order: the common ones as NONE, those only in the first text as
   * REMOVE, those only in the second as ADD. At a change the removals come before the additions.
   */
  public List<DiffEntry<WordDiffable>> diff() {
    int n = _from.size();
    int m = _to.size();
    // lengths[i][j] is the length of the longest common subsequence of _from[i..] and _to[j..].
    int[][] lengths = new int[n + 1][m + 1];
    for (int i = n - 1; i >= 0; i--) {
      for (int j = m - 1; j >= 0; j--) {
        lengths[i][j] = _from.get(i).equals(_to.get(j))
            ? lengths[i + 1][j + 1] + 1
            : Math.max(lengths[i + 1][j], lengths[i][j + 1]);
      }
    }

    List<DiffEntry<WordDiffable>> entries = new ArrayList<>();
    int i = 0;
    int j = 0;
    while (i < n || j < m) {
      if (i < n && j < m && _from.get(i).equals(_to.get(j))) {
        entries.add(new DiffEntry<>(DiffType.NONE, _from.get(i)));
        i++;
        j++;
      } else if (i < n && (j == m || lengths[i + 1][j] >= lengths[i][j + 1])) {
        entries.add(new DiffEntry<>(DiffType.REMOVE, _from.get(i)));
        i++;
      } else {
        entries.add(new DiffEntry<>(DiffType.ADD, _to.get(j)));
        j++;
      }
    }
    return entries;
  }
}
