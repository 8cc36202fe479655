package com.google.gson.b;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

/**
 * The type helpers com.google.gson.c.a uses, handed on to Gson's own.
 */
public final class b {

  public static Type a(Type paramType)
  {
    return $Gson$Types.canonicalize(paramType);
  }

  public static Class<?> b(Type paramType)
  {
    return $Gson$Types.getRawType(paramType);
  }

  public static boolean a(Type paramType1, Type paramType2)
  {
    return $Gson$Types.equals(paramType1, paramType2);
  }

  public static String c(Type paramType)
  {
    return $Gson$Types.typeToString(paramType);
  }
}
