/*
 * Adapts an object whose lookup, search and action methods use AccessibilityNodeInfoCompat into
 * the provider object built by k.a or j.a, choosing the bridge once by API level in the static
 * block. The no-argument constructor hands this instance to the chosen bridge and keeps the object
 * it returns, while the other constructor keeps a given object unchanged. Each bridge callback
 * calls back into this instance and unwraps the results, so the bridge only sees platform objects.
 * Below API 16 no bridge is built and the kept object is null.
 */
package android.support.v4.h.a;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.List;

public class i {
  /**
   * Shared by every instance and set once, when the class loads, before any constructor can run.
   */
  private static a_2 a;
  private final Object b;

  // pick the implementation matching the running API level
  static {
    if (Build.VERSION.SDK_INT >= 19) {
      a = new c();
    } else if (Build.VERSION.SDK_INT >= 16) {
      a = new b();
    } else {
      a = new d();
    }
  }
  
  public i() {
    // The bridge keeps a reference to this instance, so its later callbacks reach the overridable
    // methods below. Their base bodies return null or false.
    b = a.a(this);
  }
  
  public i(Object provider) {
    b = provider;
  }
  
  public AccessibilityNodeInfoCompat a(int id) {
    return null;
  }
  
  public Object a() {
    return b;
  }
  
  public List<AccessibilityNodeInfoCompat> a(String text, int id) {
    return null;
  }
  
  public boolean a(int id, int action, Bundle arguments) {
    return false;
  }
  
  public AccessibilityNodeInfoCompat b(int id) {
    return null;
  }
  
  private static class c
    extends d
  {
    c() {}
    
    @Override
    public Object a(final i target)
    {
      return k.a(new k.a_2()
      {
        @Override
        public Object a(int id)
        {
          AccessibilityNodeInfoCompat info = target.a(id);
          // A null result from the target stays null. Otherwise the object returned by the
          // result's unwrap() is passed on.
          return info == null ? null : info.unwrap();
        }
        
        @Override
        public List<Object> a(String text, int id)
        {
          // A null list stays null. Otherwise a new list is built in the same order, and every
          // element must be non-null because unwrap() is called on each one.
          List<AccessibilityNodeInfoCompat> items = target.a(text, id);
          List<Object> result;
          if (items == null) {
            result = null;
          } else {
            result = new ArrayList<>();
            int size = items.size();
            for (int index = 0; index < size; index++) {
              result.add(items.get(index).unwrap());
            }
          }
          return result;
        }
        
        @Override
        public boolean a(int id, int action, Bundle arguments)
        {
          return target.a(id, action, arguments);
        }
        
        @Override
        public Object b(int id)
        {
          AccessibilityNodeInfoCompat info = target.b(id);
          return info == null ? null : info.unwrap();
        }
      });
    }
  }
  
  private static class b
    extends d
  {
    b() {}
    
    @Override
    public Object a(final i target) {
      // Unlike the API 19 bridge, this one forwards no b(int) call.
      return j.a(new j.a_2() {
        @Override
        public Object a(int id) {
          AccessibilityNodeInfoCompat info = target.a(id);
          return info == null ? null : info.unwrap();
        }
        
        @Override
        public List<Object> a(String text, int id) {
          List<AccessibilityNodeInfoCompat> items = target.a(text, id);
          List<Object> result;
          if (items == null) {
            result = null;
          } else {
            result = new ArrayList<>();
            int size = items.size();
            for (int index = 0; index < size; index++) {
              result.add(items.get(index).unwrap());
            }
          }
          return result;
        }
        
        @Override
        public boolean a(int id, int action, Bundle arguments) {
          return target.a(id, action, arguments);
        }
      });
    }
  }
  
  static class d
    implements a_2
  {
    @Override
    public Object a(i target)
    {
      // With no bridge the kept object is null, so a() returns null for instances built with the
      // no-argument constructor.
      return null;
    }
  }
  
  interface a_2
  {
    Object a(i target);
  }
}
