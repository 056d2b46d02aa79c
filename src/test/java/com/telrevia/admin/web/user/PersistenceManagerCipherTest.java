/*
 * Sends a line through PersistenceManager's keyed encode and decode: the cipher text must not show
 * the plain text, and decoding with the same key must give the line back.
 */
package com.telrevia.admin.web.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PersistenceManagerCipherTest {

    @Test
    public void encryptedLineDecryptsBackWithTheSameKey() throws Exception {
	byte[] key = "KEY_PLACEHOLDER1".getBytes("UTF8");
	String cipherText = PersistenceManager.cipherProcessEncode(key, "hello world");
	assertFalse(cipherText.contains("hello"));
	assertEquals("hello world", PersistenceManager.cipherProcessDecode(key, cipherText));
    }
}
