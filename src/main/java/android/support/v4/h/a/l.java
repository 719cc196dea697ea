/*
 * Wraps an opaque object and forwards each setter, with the wrapped object and the argument, to
 * one implementation chosen by API level when the class loads. Below API 14 every call does
 * nothing; from 14 the calls a to e reach m, and from 15 f and g also reach n. The public names do
 * not match the forwarded names one to one: a(int) goes to b, b(int) goes to a, and c(int) goes to
 * e. Equality and hash code depend only on the wrapped object.
 */
package android.support.v4.h.a;

import android.os.Build;

public class l
{
  private static c a;
  private final Object b;
  
  // pick the implementation matching the running API level
  static
  {
    // The checks run from the highest level down, so the first match wins; API 16 and later get d,
    // which adds nothing to b.
    if (Build.VERSION.SDK_INT >= 16)
    {
      a = new d();
    }
    else if (Build.VERSION.SDK_INT >= 15)
    {
      a = new b();
    }
    else if (Build.VERSION.SDK_INT >= 14)
    {
      a = new a_2();
    }
    else
    {
      a = new e();
    }
  }
  
  @Deprecated
  public l(Object target)
  {
    b = target;
  }
  
  public void a(int value)
  {
    a.b(b, value);
  }
  
  public void a(boolean flag)
  {
    a.a(b, flag);
  }
  
  public void b(int value)
  {
    a.a(b, value);
  }
  
  public void c(int value)
  {
    a.e(b, value);
  }
  
  public void d(int value)
  {
    a.c(b, value);
  }
  
  public void e(int value)
  {
    a.d(b, value);
  }
  
  @Override
  public boolean equals(Object o)
  {
    // Two wrappers are equal when they are the same instance, or of exactly the same class with
    // equal wrapped objects. Two null wrapped objects count as equal.
    boolean equal = true;
    if (this != o)
    {
      if (o == null)
      {
        equal = false;
      }
      else if (getClass() != o.getClass())
      {
        equal = false;
      }
      else
      {
        l other = (l)o;
        if (b == null)
        {
          if (other.b != null) {
            equal = false;
          }
        }
        else if (!b.equals(other.b))
        {
          equal = false;
        }
      }
    }
    return equal;
  }
  
  public void f(int value)
  {
    a.f(b, value);
  }
  
  public void g(int value)
  {
    a.g(b, value);
  }
  
  @Override
  public int hashCode()
  {
    // A null wrapped object hashes to 0, which agrees with equals treating two nulls as equal.
    return b == null ? 0 : b.hashCode();
  }
  
  static class d
    extends b
  {}
  
  static class b
    extends a_2
  {
    @Override
    public void f(Object target, int value)
    {
      n.a(target, value);
    }
    
    @Override
    public void g(Object target, int value)
    {
      n.b(target, value);
    }
  }
  
  /**
   * Overrides only the calls a to e, so f and g fall through to e's empty bodies and do nothing on
   * API 14.
   */
  static class a_2
    extends e
  {
    @Override
    public void a(Object target, int value)
    {
      m.a(target, value);
    }
    
    @Override
    public void a(Object target, boolean flag)
    {
      m.a(target, flag);
    }
    
    @Override
    public void b(Object target, int value)
    {
      m.b(target, value);
    }
    
    @Override
    public void c(Object target, int value)
    {
      m.c(target, value);
    }
    
    @Override
    public void d(Object target, int value)
    {
      m.d(target, value);
    }
    
    @Override
    public void e(Object target, int value)
    {
      m.e(target, value);
    }
  }
  
  static class e
    implements c
  {
    @Override
    public void a(Object target, int value) {}
    
    @Override
    public void a(Object target, boolean flag) {}
    
    @Override
    public void b(Object target, int value) {}
    
    @Override
    public void c(Object target, int value) {}
    
    @Override
    public void d(Object target, int value) {}
    
    @Override
    public void e(Object target, int value) {}
    
    @Override
    public void f(Object target, int value) {}
    
    @Override
    public void g(Object target, int value) {}
  }
  
  interface c
  {
    void a(Object target, int value);
    
    void a(Object target, boolean flag);
    
    void b(Object target, int value);
    
    void c(Object target, int value);
    
    void d(Object target, int value);
    
    void e(Object target, int value);
    
    void f(Object target, int value);
    
    void g(Object target, int value);
  }
}
