/*
 * Maps RecyclerView attribute names to integer constants, alongside an int array listing attribute
 * identifiers in a fixed order. Each name constant is an index into that array, not an identifier
 * itself.
 */
package androidx.recyclerview;

public abstract class R$styleable {
  public static int RecyclerView_android_clipToPadding = 1;

  public static int RecyclerView_android_descendantFocusability = 2;

  public static int RecyclerView_android_orientation = 0;

  public static int RecyclerView_fastScrollEnabled = 3;

  public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

  public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

  public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

  public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

  public static int RecyclerView_layoutManager = 8;

  public static int RecyclerView_reverseLayout = 9;

  public static int RecyclerView_spanCount = 10;

  public static int RecyclerView_stackFromEnd = 11;

  /**
   * Order matters: RecyclerView_spanCount = 10 picks the eleventh entry, so reordering entries
   * breaks every index lookup.
   */
  public static int[] RecyclerView = new int[] {
    16842948,
    16842987,
    16842993,
    2130968724,
    2130968725,
    2130968726,
    2130968727,
    2130968728,
    2130968773,
    2130968844,
    2130968878,
    2130968884
  };
}
