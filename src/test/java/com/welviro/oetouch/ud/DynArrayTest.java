/*
 * Checks DynArray's reading and writing of delimited text. Positions are one-based attribute,
 * value and subvalue indexes, split on the AM, VM and SVM separators. Reads past the end give
 * empty text or zero, and writes pad the gaps. Separators can be shifted a level up or down.
 * Jackson maps an array to a JSON object with a single value field.
 */
package com.welviro.oetouch.ud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class DynArrayTest {

    private static final char AM = DynArray.AM;
    private static final char VM = DynArray.VM;
    private static final char SVM = DynArray.SVM;

    @Test
    public void readsAttributesValuesAndSubvalues() {
        // This splits into four attributes: A, then b1 VM b2 SVM x, then an empty one between the
        // two AM, then 42. Attribute 2 has two values, and the second subvalue of its second value
        // is x.
        DynArray d = new DynArray("A" + AM + "b1" + VM + "b2" + SVM + "x" + AM + AM + "42");

        assertEquals("A", d.getString(1));
        assertEquals("b1", d.getString(2, 1));
        assertEquals("x", d.getString(2, 2, 2));
        assertEquals(42, d.getInt(4));
        assertEquals(4, d.dcount());
        assertEquals(2, d.dcount(2));
        // missing or empty positions read as empty and zero
        assertEquals("", d.getString(3));
        assertEquals("", d.getString(9, 3));
        // Attribute 1 holds A, which is not a number, and it also reads as 0.
        assertEquals(0, d.getInt(1));
        // a value read as an array keeps its own separators
        assertEquals("b1" + VM + "b2" + SVM + "x", d.getString(2));
    }

    @Test
    public void writesValuesPaddingMissingPositions() {
        DynArray d = new DynArray();
        d.set(3, 2, "x");
        d.set(1, 7);
        d.set(2, true);
        // Setting attribute 3, value 2 pads two empty attributes and an empty first value. Then 7
        // and true fill attributes 1 and 2, with true written as 1.
        assertEquals("7" + AM + "1" + AM + VM + "x", d.toString());
        assertTrue(d.getBoolean(2));

        // text holding separators becomes structure
        d.set(1, "a" + VM + "b");
        assertEquals(2, d.dcount(1));
        assertEquals("b", d.getString(1, 2));
        assertEquals(d, new DynArray(d.toString()));
    }

    @Test
    public void rejectsNegativePositions() {
        try {
            new DynArray().set(2, -1, "x");
            fail();
        } catch (IllegalArgumentException e) {
            // The message gives the position as it was passed, in angle brackets.
            assertEquals("Invalid DynArray position: <2,-1>", e.getMessage());
        }
    }

    @Test
    public void raisesAndLowersSeparators() {
        DynArray d = new DynArray("a" + AM + "b");
        assertEquals("a" + DynArray.FM + "b", d.raise().toString());
        assertEquals(d, d.raise().lower());
        assertEquals("a" + SVM + "b", new DynArray("a" + VM + "b").lower().toString());
        // the lowest separator (248) has no level below it and stays
        String deepest = "a" + (char) 248 + "b";
        assertEquals(deepest, new DynArray(deepest).lower().toString());
    }

    @Test
    public void mapsToAndFromJson() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        DynArray d = new DynArray("a" + AM + "b" + VM + "c");

        String json = mapper.writeValueAsString(d);
        assertEquals("{\"value\":\"a" + AM + "b" + VM + "c\"}", json);
        assertEquals(d, mapper.readValue(json, DynArray.class));

        try {
            mapper.readValue("\"a\"", DynArray.class);
            fail();
        } catch (IOException e) {
            assertFalse(e.getMessage().isEmpty());
        }
    }
}
