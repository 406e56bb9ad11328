package com.elnovio.apidiff.lcs;

/**
 * A word, or a run of white space between words, of a text being diffed. Equal to another with
 * the same text; toString gives the text.
 */
public class WordDiffable {
  private final String _text;

  public WordDiffable(String text) {
    _text = text;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof WordDiffable && _text.equals(((WordDiffable) o)._text);
  }

  @Override
  public int hashCode() {
    return _text.hashCode();
  }

  @Override
  public String toString() {
    return _text;
  }
}
