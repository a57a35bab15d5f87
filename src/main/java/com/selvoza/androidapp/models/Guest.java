/*
 * Holds one guest record whose string fields start empty, with accessors that return an empty
 * string for a null phone or email.
 */
package com.selvoza.androidapp.models;

import com.selvoza.androidapp.shared.Model;

public class Guest extends Model {

  public long id;
  public String first_name ="";
  public String last_name = "";
  public String email = "";
  public String phone = "";

  public boolean scanned;
  public long scan_time_t;

  public String other_key = "";
  public String ticket_type_readable = "";

  public String scan_user = "";

  public String section = "";
  public String row = "";
  public String number = "";

  public boolean is_pass = false;

  public String getPhone() {
    return phone != null ? phone : "";
  }

  public String getEmail() {
    return email != null ? email : "";
  }

  /**
   * Returns empty only when both names are null; otherwise it joins them with one space, so "Ann"
   * and "" give "Ann ".
   */
  public String getName() {
    return (first_name != null || last_name != null) ?
        String.format("%s %s", first_name, last_name) : "";
  }
}
