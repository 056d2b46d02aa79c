/*
 * Checks a password holding two dictionary words in mixed case: one error per word, in the order
 * the words appear, each message naming its word in lower case; a password without such words
 * passes.
 */
package com.telrevia.admin.web.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class DictionaryPasswordCheckTest {

    @Test
    public void samplesFailOnDictionaryWordsAndPassWithout() {
	PasswordCheckTest checker = new PasswordCheckTest();
	List<PasswordError> errors = checker.checkPassword("Diablo666ExampleCorp");
	assertEquals(2, errors.size());
	assertTrue(errors.get(0).getMessage().contains("diablo"));
	assertTrue(errors.get(1).getMessage().contains("examplecorp"));
	assertTrue(checker.checkPassword("34idmdi23sfm").isEmpty());
    }
}
