/*
 * Holds the integer identifier of a style attribute, referenced by field name.
 */
package androidx.recyclerview;

public abstract class R$attr {
  public static int recyclerViewStyle = 2130968837;
}
