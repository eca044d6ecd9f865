/*
 * Supplies a product display name chosen from a component list and two message patterns with
 * numbered placeholders, and reads its date from a details object.
 */
package com.valtevik.chemistry.license;

import com.valtevik.ZYL.c.b.e;
import com.valtevik.ZYL.c.l;

import java.util.Date;
import java.util.List;

public class LicenseInfo implements l {
  
  /**
   * Anonymous subclass whose overridden methods return only null, an empty array, zero or false;
   * the date comes from an inherited method not overridden here.
   */
  com.valtevik.ZYL.c.b.d licenseDetails = new com.valtevik.ZYL.c.b.c() {
    
    @Override
    public String b() {
      return null;
    }
    
    @Override
    public String m() {
      return null;
    }
    
    @Override
    public String[] r() {
      return new String[0];
    }
    
    @Override
    public String f() {
      return null;
    }
    
    @Override
    public int s() {
      return 0;
    }
    
    @Override
    public String h() {
      return null;
    }
    
    @Override
    public String w() {
      return null;
    }
    
    @Override
    public boolean b(e value) {
      return false;
    }
  };
   

  @Override
  public Date b() {
    return licenseDetails.v();
  }

  @Override
  public String b(List<String> components) {
    // For components [A, B] this gives "[A, B]"; any list containing "Chemistry" gets the fixed
    // product name instead.
    String result = String.valueOf(components);
    if (components.contains("Chemistry")) {
      result = "<oXygen/> PDF Chemistry";
    }
    
    return result;
  }

  @Override
  public String d() {
    return "The current license applies for {0} and is not suitable for {1}.";
  }

  @Override
  public String c() {
    return "The current license is not suitable for {1}.";
  }

}
