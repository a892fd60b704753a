/*
 * Holds integer identifiers for the app's drawable images, such as launcher and notification
 * icons, cinema posters, a logo, a profile banner and wallpapers, so code can reference each one
 * by field name.
 */
package com.example;

public abstract class R$drawable {
  public static int ic_launcher_foreground = 2131230918;

  public static int ic_notif_mobichat = 2131230919;

  public static int img_cinema_chibaanda_nights = 2131230923;

  public static int img_cinema_kampala_heist = 2131230924;

  public static int img_cinema_neon_nights = 2131230925;

  public static int img_oli_otya_logo = 2131230931;

  public static int img_profile_banner = 2131230932;

  public static int wp_crimson_ninja = 2131230949;

  public static int wp_cyber_hoodie = 2131230950;

  public static int wp_dark_doodle = 2131230951;

  public static int wp_emerald_mage = 2131230952;

  public static int wp_night_squad = 2131230953;

  public static int wp_street_orange = 2131230954;
}
