/*
 * Runs a fixed chain of PasswordCheck implementations, two dictionary checks loaded from word
 * lists, and gathers every error they report. main feeds it sample passwords and prints each
 * outcome.
 */
package com.telrevia.admin.web.user;

import java.util.ArrayList;
import java.util.List;

public class
PasswordCheckTest
{
	protected List<PasswordCheck> checks;

	public PasswordCheckTest()
	{
		init();
	}

	public void
	init()
	{
		// Each call builds a fresh list, so calling init again discards earlier checks and reloads
		// both dictionaries.
		checks = new ArrayList<PasswordCheck>();
		// The word lists ship with the program, on the class path.
		String englishDictionaryFilename = "dictionary/english-words.txt";
		DictionaryPasswordCheck englishWords =
			new DictionaryPasswordCheck(englishDictionaryFilename);
		checks.add(englishWords);

		String programDictionaryFilename = "dictionary/program-words.txt";
		DictionaryPasswordCheck programWords =
			new DictionaryPasswordCheck(programDictionaryFilename);
		checks.add(programWords);
	}

	public List<PasswordError>
	checkPassword(String password)
	{
		// Errors from all checks are joined in list order; an empty list means the password passed
		// every check.
		List<PasswordError> errors = new ArrayList<PasswordError>();
		for (PasswordCheck checker : checks) {
			errors.addAll(checker.check(password));
		}
		return errors;
	}

	public static void
	main(String[] args)
	{
		PasswordCheckTest checker = new PasswordCheckTest();
		String[] passwords = new String[] {
			"diablo666examplecorp",
			"homer_simpson",
			"asdfg",
			"34idmdi23sfm"
		};

		for (String password : passwords) {
			System.out.println("password=" + password);
			List<PasswordError> errors = checker.checkPassword(password);
			// PASSED and FAILED are printed without a newline, so the next output continues on the
			// same line.
			if (errors.size() == 0) {
				System.out.print("PASSED.");
			} else {
				System.out.print("FAILED:");
				for (PasswordError error : errors) {
					System.out.println(error.getMessage());
				}
			}
		}
	}
}
