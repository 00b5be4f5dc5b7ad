/*
 * Checks IDCardUtils.IDCardValidate on 18-character strings: two accepted ones, one ending in an
 * upper-case X, and six rejected ones, each breaking the rule its assertion message names.
 */
package com.common.android.realname;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.android.realname.utils.IDCardUtils;

import org.junit.Test;

/** The local ID rules the verify dialog applies before asking the service. */
public class IDCardUtilsTest {

    @Test
    public void acceptsOnlyWellFormedResidentIds() throws Exception {
        assertTrue(IDCardUtils.IDCardValidate("11010519491231002X"));
        assertTrue(IDCardUtils.IDCardValidate("440524188001010014"));
        // Differs from the first accepted value only in its last character.
        assertFalse("check character", IDCardUtils.IDCardValidate("110105194912310021"));
        assertFalse("lower-case x", IDCardUtils.IDCardValidate("11010519491231002x"));
        assertFalse("length", IDCardUtils.IDCardValidate("11010519491231002"));
        assertFalse("area", IDCardUtils.IDCardValidate("000105194912310024"));
        assertFalse("no such date", IDCardUtils.IDCardValidate("110105194902300020"));
        assertFalse("future birth", IDCardUtils.IDCardValidate("110105209912310029"));
    }
}
