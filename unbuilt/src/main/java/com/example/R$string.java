/*
 * Holds integer identifiers of two string resources, referenced by field name.
 */
package com.example;

public abstract class R$string {
  public static int default_web_client_id = 2131820607;

  public static int firestore_database_id = 2131820672;
}
