/*
 * JUnit class whose testKey passes unless KeyChecker.isValidKey throws, since that call's result
 * is not asserted.
 */
package org.op.tools.app.junit;

import org.junit.Test;
import org.op.tools.app.license2.KeyChecker;

public class AllTests {
    @Test
    public void genKeys() {
    }
    
    @Test
    public void keysToFiles() throws Exception {     
    }

    @Test
    public void testKey() {
        KeyChecker keyChecker = new KeyChecker();
        keyChecker.isValidKey("liquivid", "x");
    }
    
}
