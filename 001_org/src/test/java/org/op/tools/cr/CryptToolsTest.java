/*
 * Checks that CryptTools.cpfs gives a fixed result for a fixed input, that e produces output
 * unlike the plain text and unlike its own earlier result, that d with the same key returns the
 * text, and that d with another key throws.
 */
package org.op.tools.cr;

import static org.junit.Assert.*;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.Test;

/** Strings encrypted with a key decrypt to the same text with that key only. */
public class CryptToolsTest {

    @Test
    public void encryptDecryptRoundTrip() {
        String key = CryptTools.cpfs("FixFlick");
        assertEquals("java.lang.Stringkcilfxif", key);
        String plain = "licence: it's 42 ä";
        String enc = CryptTools.e(plain, key);
        assertNotEquals(plain, enc);
        // Two calls with the same text and key must differ, so comparing outputs cannot tell
        // whether two inputs were equal.
        assertNotEquals(enc, CryptTools.e(plain, key));
        assertEquals(plain, CryptTools.d(enc, key));
        try {
            // A wrong key must raise Jasypt's exception rather than return garbage text.
            CryptTools.d(enc, "other key");
            fail("decrypted with a wrong key");
        } catch (EncryptionOperationNotPossibleException e) {
            // expected
        }
    }
}
