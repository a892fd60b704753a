/*
 * Holds an integer view identifier that code references by field name.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
  public static int view_tree_lifecycle_owner = 2131362065;
}
