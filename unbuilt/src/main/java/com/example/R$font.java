/*
 * Holds integer identifiers for the app's bundled font resources, one per typeface, so code can
 * reference each font by field name.
 */
package com.example;

public abstract class R$font {
  public static int dm_sans = 2131296256;

  public static int inter = 2131296257;

  public static int jetbrains_mono = 2131296258;

  public static int manrope = 2131296259;

  public static int montserrat = 2131296260;

  public static int outfit = 2131296261;

  public static int plus_jakarta_sans = 2131296262;

  public static int roboto = 2131296263;

  public static int sora = 2131296265;

  public static int space_grotesk = 2131296266;
}
