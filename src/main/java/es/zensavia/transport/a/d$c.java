/*
 * Returns its string argument unchanged, and the class cannot be instantiated.
 */
package es.zensavia.transport.a;

final class d$c {

  private d$c() {
  }

  static String T(String value) {
    return value;
  }
}
