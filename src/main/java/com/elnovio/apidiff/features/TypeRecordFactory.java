package com.elnovio.apidiff.features;

import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.shaded.com.google.common.base.Optional;
import com.elnovio.apidiff.shaded.com.google.common.base.Strings;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableList;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.StringTokenizer;

/**
 * Parses serialized type strings into T; subclasses build the records through the gen methods.
 */
public abstract class TypeRecordFactory <T extends ITypeRecord> {

  /**
   * The whole string must be consumed: "List<int>>" leaves a trailing ">" and throws
   * IllegalStateException.
   */
  public T makeTypeRecord(String typeData) {
    Tokenizer tokenizer = createTokenizer(typeData);
    Optional<T> record = makeNextTypeRecord(tokenizer);
    if (!record.isPresent() || tokenizer.hasMoreTokens()) {
      throw new IllegalStateException("Could not parse type record: " + typeData);
    }
    return record.get();
  }

  /**
   * Attempts to parse the next tokens as a type.
   *
   * @param tokenizer
   * @return the parsed type, or absent if it cannot be parsed
   */
  private Optional<T> makeNextTypeRecord(Tokenizer tokenizer) {
    if (!tokenizer.hasMoreTokens()) {
      return Optional.absent();
    }
    String token = tokenizer.takeNextToken();
    // The void and block keywords are checked first so they never become basic type names.
    if (token.equals("void")) {
      return Optional.of(genVoidType());
    }

    if (token.equals("block")) {
      return parseBlockBody(tokenizer);
    }

    T typeRecord = genBasicType(token);
    // Order is type arguments, then array brackets, then & operands: "List<int>[][]" is an array
    // of arrays of List<int>.
    if (!tokenizer.hasMoreTokens() || !tokenizer.peekToken().equals("<")) {
      //nothing more to do
    } else {
      Optional<List<T>> optTypeParameters = parseParameters(tokenizer, "<", ",", ">");
      if(!optTypeParameters.isPresent()) {
          return  Optional.absent();
      } else if(optTypeParameters.get().isEmpty()) {
        return Optional.absent();
      }
      typeRecord = genParameterizedType(typeRecord, optTypeParameters.get());
    }

    while (tokenizer.hasMoreTokens() && tokenizer.peekToken().equals("[")) {
      // Only an empty pair is accepted; "[3]" fails.
      if(!tokenizer.takeAndCompareNextToken("[") || !tokenizer.takeAndCompareNextToken("]") ) {
        return Optional.absent();
      }
      typeRecord = genArrayType(typeRecord);
    }

    List<T> compoundTypes = null;
    while (tokenizer.hasMoreTokens() && tokenizer.peekToken().equals("&")) {
      tokenizer.takeNextToken();
      if(compoundTypes == null) {
        compoundTypes = Lists.newArrayList();
        compoundTypes.add(typeRecord);
      }
      // Each operand is parsed recursively and only validated; its result is discarded.
      Optional<T> t = makeNextTypeRecord(tokenizer);
      if(!t.isPresent()) {
        return Optional.absent();
      }
      compoundTypes.add(t.get());
    }

    if(compoundTypes != null) {
      // compound types (A & B) are treated as Object
      return Optional.of(genBasicType(APIBasicTypeRecord.OBJECT_TYPE.getName()));
    }

    return Optional.of(typeRecord);
  }

  /**
   * Attempts to parse the next tokens as the body of a block parameter.  The
   * block signature is expected to be in parentheses after the block keyword.
   *
   * @param tokenizer positioned after the block keyword.
   * @return the parsed block, or absent if it can't be parsed
   */
  private Optional<T> parseBlockBody(Tokenizer tokenizer) {
    // "block(int, String):void" gives parameters [int, String] and return type void;
    // "block():void" gives an empty list.
    Optional<List<T>> paramTypes = parseParameters(tokenizer, "(", ",", ")");
    if(!paramTypes.isPresent()) {
      return Optional.absent();
    }
    if(!tokenizer.takeAndCompareNextToken(":")) {
        return Optional.absent();
    }

    Optional<T> returnType = makeNextTypeRecord(tokenizer);
    if(!returnType.isPresent()) {
      return Optional.absent();
    }
    return Optional.of(genBlockParameter(returnType.get(), paramTypes.get()));
  }

  private Optional<List<T>> parseParameters(Tokenizer tokenizer, String start, String delim, String end) {
    if(!tokenizer.takeAndCompareNextToken(start)) {
      return Optional.absent();
    }
    // The empty list applies only when the end token directly follows the start token.
    if(tokenizer.hasMoreTokens() && tokenizer.peekToken().equals(end)) {
      tokenizer.takeNextToken();
      return Optional.of(Collections.<T>emptyList()); //no params
    }

    ImmutableList.Builder<T> params = ImmutableList.builder();
    while(true) {
      Optional<T> param = makeNextTypeRecord(tokenizer);
      if(!param.isPresent()) {
        return Optional.absent();
      }
      params.add(param.get());
      // Input that stops before the end token fails instead of closing implicitly.
      if(!tokenizer.hasMoreTokens()) {
        return Optional.absent();
      }
      String d = tokenizer.takeNextToken();
      if(d.equals(end)) {
        return Optional.of(params.build());
      } else if(!d.equals(delim)) {
        return Optional.absent();
      }
    }
  }

  protected abstract T genVoidType();

  protected abstract T genBasicType(String name);

  protected abstract T genBlockParameter(T returnType, List<T> parameterTypes);

  protected abstract T genArrayType(T elementType);

  protected abstract T genParameterizedType(T baseType, List<T> typeArguments);

  /**
   * Creates a tokenizer for parsing type records.  The tokens are typically
   * names of types, or single characters that represent control characters in
   * the type definition.
   *
   * @param value the serialized type to be parsed
   * @return the tokenizer
   */
  private static Tokenizer createTokenizer(String value) {
    // Delimiters come back as their own tokens. Whitespace is not a delimiter, so " int , x"
    // yields "int", ",", "x" after trimming.
    return new Tokenizer(value, "[]<>(),&:");
  }

  /**
   * Lookahead-capable wrapper for StringTokenizer.
   */
  private static class Tokenizer {

    private final StringTokenizer _delegate;
    /**
     * Holds at most one lookahead token, since a peek buffers only when the queue is empty.
     */
    private final Queue<String> _tokenQueue = new ArrayDeque<>();

    public Tokenizer(String value, String delim) {
      _delegate = new StringTokenizer(value, delim, true);
    }

    public String takeNextToken() {
      if (_tokenQueue.isEmpty()) {
        return nextTokenInternal(true);
      } else {
        return _tokenQueue.poll();
      }
    }

    public boolean takeAndCompareNextToken(String expectedToken) {
      // Consumes the token even when it does not match; callers abort on false.
      return hasMoreTokens() && takeNextToken().equals(expectedToken);
    }

    /**
     * Throws NoSuchElementException at end of input; call hasMoreTokens first.
     */
    public String peekToken() {
      return peekToken(true);
    }

    private String peekToken(boolean throwIfNoMoreTokens) {
      if (_tokenQueue.isEmpty()) {
        String val = nextTokenInternal(throwIfNoMoreTokens);
        if (val != null) {
          _tokenQueue.offer(val);
        }
        return val;
      } else {
        return _tokenQueue.peek();
      }
    }

    private String nextTokenInternal(boolean throwIfNoMoreTokens) {
      //skip over blank tokens
      while(_delegate.hasMoreTokens()) {
        // Whitespace between two delimiters trims to empty and is skipped.
        String token = _delegate.nextToken().trim();
        if (!Strings.isNullOrEmpty(token)) {
          return token;
        }
      }
      if(throwIfNoMoreTokens) {
        throw new NoSuchElementException();
      } else {
        return null;
      }
    }

    public boolean hasMoreTokens() {
      // Peeking buffers the token, so checking does not lose it.
      return peekToken(false) != null;
    }
  }
}
