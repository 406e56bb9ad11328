package com.elnovio.apidiff.api;

import com.elnovio.apidiff.shaded.com.google.common.base.Functions;
import com.elnovio.apidiff.shaded.com.google.common.base.Joiner;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableList;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.parboiled.BaseParser;
import org.parboiled.Parboiled;
import org.parboiled.Rule;
import org.parboiled.parserunners.BasicParseRunner;
import org.parboiled.parserunners.ParseRunner;
import org.parboiled.support.ParsingResult;
import org.parboiled.support.Var;

class BoundingType {
  private static final TypeParser PARSER = Parboiled.createParser(TypeParser.class);

  List<String> parse(String inputString) {
    ParsingResult<Type> result = parseRunner().run("X<" + inputString + ">");
    if (result.hasErrors()) {
      throw new RuntimeException();
    }
    And topLevelAnd = result.valueStack.pop().getFirst();
    return ImmutableList.copyOf(Iterables.transform(topLevelAnd, Functions.toStringFunction()));
  }

  private static ParseRunner<Type> parseRunner() {
    return new BasicParseRunner<Type>(((TypeParser) PARSER.newInstance()).Input());
  }

  static class TypeParser extends BaseParser<Type> {
    private static final String BLANKS = "\t\n\u000B\f\r \u0085\u1680\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2008\u2009\u200A\u2028\u2029\u205F\u3000";

    Rule Input() {
      return Sequence(
          Type(),
          EOI
      );
    }

    Rule And() {
      Var<And> and = new Var<And>(new And());
      return Sequence(
          Type(), and.get().add(pop()),
          ZeroOrMore(
              "& ", Type(), and.get().add(pop())
          ),
          peek().add(and.get())
      );
    }

    Rule Type() {
      return Sequence(
          Prefix(), Name(), " ", Params()
      );
    }

    Rule Prefix() {
      return Optional("? ", FirstOf("super", "extends"), OneOrMore(AnyOf(BLANKS)));
    }

    Rule Name() {
      return Sequence(
          OneOrMore(NoneOf("<>&,?" + BLANKS)),
          push(new Type(match()))
      );
    }

    Rule Params() {
      return Optional(
          "< ", And(), ZeroOrMore(
            ", ", And()
          ), "> ");
    }

    @Override
    protected Rule fromStringLiteral(String literal) {
      return literal.endsWith(" ")
          ? Sequence(String(StringUtils.removeEnd(literal, " ")), ZeroOrMore(AnyOf(BLANKS)))
          : String(literal);
    }
  }

  static class Type extends LinkedList<And> {
    private final String name;

    Type(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name + (isEmpty() ? "" : "<" + Joiner.on(",").join(this) + ">");
    }
  }

  static class And extends ArrayList<Type> {
    @Override
    public String toString() {
      return size() > 1 ? "java.lang.Object" : Joiner.on("&").join(this);
    }
  }
}
