// Stand-in for the product runtime's GWProduct (the runtime is a host program this machine lacks).
package com.elnovio.commons.product;

/**
 * A product of the runtime. The enabled product is the one enabled last, else the code that the
 * system property {@code elnovio.product} names.
 */
public class GWProduct {
  private static String _enabled;
  private final String _code;

  private GWProduct(String code) {
    _code = code;
  }

  public static GWProduct getProduct(String code) {
    return new GWProduct(code);
  }

  public String getCode() {
    return _code;
  }

  public void enableProduct() {
    _enabled = _code;
  }

  public static String getEnabledProductCode() {
    return _enabled != null ? _enabled : System.getProperty("elnovio.product");
  }
}
