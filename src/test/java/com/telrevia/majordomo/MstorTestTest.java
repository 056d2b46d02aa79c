/*
 * Writes a two-message mbox file into a temporary directory and opens it through a JavaMail store
 * on the mstor provider. It then checks what MstorTest.printMessages writes to standard output,
 * which is captured by swapping System.out for an in-memory buffer.
 */
package com.telrevia.majordomo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import org.junit.Test;

public class MstorTestTest {

    @Test
    public void printsSenderAndSubjectOfEachMboxMessage() throws Exception {
	File dir = Files.createTempDirectory("mbox").toFile();
	FileOutputStream mbox = new FileOutputStream(new File(dir, "archive"));
	mbox.write(("From alice@example.com Sat Dec 12 10:00:00 2026\nFrom: Alice <alice@example.com>\nSubject: Hello\n\nFirst.\n\n"
		    + "From bob@example.com Sat Dec 12 11:00:00 2026\nFrom: bob@example.com\nSubject: Re: Hello\n\nSecond.\n").getBytes("US-ASCII"));
	mbox.close();
	Properties props = new Properties();
	props.setProperty("mstor.mbox.metadataStrategy", "none");
	Store store = Session.getInstance(props).getStore(new URLName("mstor:" + dir));
	store.connect();
	Folder folder = store.getFolder("archive");

	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout = System.out;
	// Output is captured only until the finally block, which restores the real System.out even
	// when printMessages throws. Autoflush pushes each println into the buffer.
	System.setOut(new PrintStream(out, true));
	try {
	    MstorTest.printMessages(folder);
	} finally {
	    System.setOut(stdout);
	}
	String printed = out.toString();
	// Each assertion passes the whole captured text as its failure message, so a failure shows
	// what was printed. The second message's From header is a bare address, so its expected line
	// has no display name.
	assertTrue(printed, printed.contains("num messages = 2"));
	assertTrue(printed, printed.contains("from=Alice <alice@example.com>\nsubject=Hello\n"));
	assertTrue(printed, printed.contains("from=bob@example.com\nsubject=Re: Hello\n"));
    }
}
