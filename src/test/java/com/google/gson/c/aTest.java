/*
 * Checks that an anonymous subclass of a typed with List<String> reports List.class from a() and
 * the full parameterized name from toString().
 */
package com.google.gson.c;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class aTest {

    @Test
    public void subclassCapturesItsTypeArgument() {
        // The trailing braces make an anonymous subclass, so List<String> stays in its generic
        // superclass signature at run time.
        a<List<String>> token = new a<List<String>>() {};
        assertEquals(List.class, token.a());
        assertEquals("java.util.List<java.lang.String>", token.toString());
    }
}
