/*
 * Captures a generic type as a value: the protected constructor reads the type argument from the
 * subclass's generic superclass, the private one takes a Type directly, and both store the
 * canonical type, its raw class and a cached hash. equals and hashCode depend only on the
 * canonical type.
 */
package com.google.gson.c;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a<T> {
  private final Class<? super T> a;
  private final Type b_3;
  private final int c;
  
  protected a()
  {
    Type localType = getClass().getGenericSuperclass();
    if ((localType instanceof Class)) {
      // A subclass declared without a type argument has a plain Class as its generic superclass,
      // so there is no type to capture.
      throw new RuntimeException("Missing type parameter.");
    }
    b_3 = $Gson$Types.canonicalize(((ParameterizedType)localType).getActualTypeArguments()[0]);
    a = ((Class<? super T>) $Gson$Types.getRawType(b_3));
    c = b_3.hashCode();
  }
  
  private a(Type paramType)
  {
    b_3 = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(paramType));
    a = ((Class<? super T>) $Gson$Types.getRawType(b_3));
    c = b_3.hashCode();
  }
  
  public final Class<? super T> a()
  {
    return a;
  }
  
  public final Type b()
  {
    return b_3;
  }
  
  @Override
  public final int hashCode()
  {
    return c;
  }
  
  @Override
  public final boolean equals(Object paramObject)
  {
    return ((paramObject instanceof a)) && ($Gson$Types.equals(b_3, ((a)paramObject).b_3));
  }
  
  @Override
  public final String toString()
  {
    return $Gson$Types.typeToString(b_3);
  }
  
  public static a<?> a(Type paramType)
  {
    return new a<>(paramType);
  }
  
  public static <T> a<T> a(Class<T> paramClass)
  {
    return new a<>(paramClass);
  }
}
