package y.layout.orthogonal.g.b;

/**
 * Holds the flag that the classes of this package test; it stays 0.
 */
class h {
  static int o = 0;
}
