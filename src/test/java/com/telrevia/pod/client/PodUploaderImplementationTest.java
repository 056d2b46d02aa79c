/*
 * Runs the POD upload client against the web app that WebApp starts once per JVM, with users
 * inserted straight into its database. Each test adds its own user, logs in, uploads the small
 * files made in start, and reads back what the server stored. pod() opens the POD folder under
 * workDir, requires its confirmed marker and loads the stored fields. An upload given a listener
 * may still be running when the call returns, so those tests poll the upload's event status until
 * it leaves INITIALIZED.
 */
package com.telrevia.pod.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrevia.admin.web.user.Person;
import com.telrevia.pod.client.implementation.PodClientImplementation;
import com.telrevia.test.WebApp;

public class PodUploaderImplementationTest {

    /**
     * Made once by start and shared by all tests; the image and movie files hold only short text.
     */
    private static File image, movie, voevent;

    @BeforeClass
    public static void start() throws Exception {
	// The server must be up before any client is made; start returns at once if it is already
	// running.
	WebApp.start();
	image = file("sun.png", "image");
	movie = file("sun.mov", "movie");
	voevent = file("event.xml", "<voe:VOEvent/>");
    }

    private static File file(String name, String content) throws Exception {
	// workDir has to be set as a system property; with it unset, the parent is null and the path
	// resolves against the current directory.
	File file = new File(System.getProperty("workDir"), "podtest/" + name);
	file.getParentFile().mkdirs();
	FileWriter out = new FileWriter(file);
	out.write(content);
	out.close();
	return file;
    }

    /** The fields of a stored POD (files stored under their part names). */
    private static Properties pod(String podId) throws Exception {
	File folder = new File(System.getProperty("workDir"), "pod/" + podId);
	// The confirmed file appears only after the client's confirmation step as well as the
	// multipart upload, so an unconfirmed POD fails here.
	assertTrue(new File(folder, "confirmed").isFile());
	Properties fields = new Properties();
	FileInputStream in = new FileInputStream(new File(folder, "pod.properties"));
	fields.load(in);
	in.close();
	return fields;
    }

    @Test
    public void loginAndIdentity() throws Exception {
	// Each test uses its own user name because the rows stay in the shared database for the whole
	// run.
	WebApp.addUser("podident", "Right#Pass1", "APPROVE");
	PodUploaderImplementation uploader = new PodUploaderImplementation(WebApp.base());
	uploader.login("podident", "Right#Pass1");
	Person person = uploader.getUserIdentity();
	assertEquals("podident", person.getPersonId());
	// The expected values follow what addUser stores: Last and First prefixed to the user name,
	// the user name as the mail's local part, and Lab as institution.
	assertEquals("Lastpodident", person.getLastName());
	assertEquals("Firstpodident", person.getFirstName());
	assertEquals("podident@example.org", person.getAddress().getEmail());
	assertEquals("Lab", person.getAddress().getInstitution());
	assertEquals("podident", person.getAccount().getUsername());
    }

    @Test
    public void rejectedLoginThrows() throws Exception {
	WebApp.addUser("podreject", "Right#Pass1", "APPROVE");
	try {
	    // This constructor logs in at once, so a wrong password surfaces as FailedLoginException
	    // from the constructor itself; fail runs only if it returns normally.
	    new PodClientImplementation(WebApp.base(), "podreject", "wrong");
	    fail();
	} catch (FailedLoginException e) {
	    assertTrue(e.getMessage().endsWith("Login Failed"));
	}
    }

    @Test
    public void imageMovieAndXmlUploadsReturnThePodId() throws Exception {
	WebApp.addUser("podupload", "Right#Pass1", "APPROVE");
	PodClientImplementation client = new PodClientImplementation(WebApp.base(), "podupload", "Right#Pass1");
	// Title and description hold non-ASCII letters to check that they reach the stored properties
	// unchanged. Each upload method returns the POD id that pod() reads back, and stored names are
	// the files' base names.
	Properties pod = pod(client.uploadImage("Fl\u00e4che", "d\u00e9sc", "cap", image, new File[] { voevent }));
	assertEquals("Fl\u00e4che", pod.getProperty("title"));
	assertEquals("d\u00e9sc", pod.getProperty("description"));
	assertEquals("sun.png", pod.getProperty("client_filename"));
	assertEquals("event.xml", pod.getProperty("voevent"));
	pod = pod(client.uploadMovie("t", "d", "c", movie, image, new File[] { voevent }));
	// The still image and the movie are both stored under client_filename, joined with a comma in
	// the order received, here the image first.
	assertEquals("sun.png,sun.mov", pod.getProperty("client_filename"));
	pod = pod(client.uploadXml(new File[] { voevent }));
	assertEquals("event.xml", pod.getProperty("voevent"));
	// An XML-only upload sends no client_filename part, so the stored fields have no such key.
	assertEquals(null, pod.getProperty("client_filename"));
    }

    @Test
    public void listenerUploadFillsTheUploadAndListenersHearOnlyTheirOwn() throws Exception {
	WebApp.addUser("podasync", "Right#Pass1", "APPROVE");
	PodUploaderImplementation uploader = new PodUploaderImplementation(WebApp.base());
	uploader.login("podasync", "Right#Pass1");
	// Synchronized because the listener may be called on another thread while this test thread
	// reads the list's size.
	final List<HttpTransferEvent> heard = Collections.synchronizedList(new ArrayList<HttpTransferEvent>());
	HttpTransferEventListener listener = new HttpTransferEventListener() {
	    public void dataTransferAcknowledged(HttpTransferEvent evt) {
		heard.add(evt);
	    }
	};
	PodUpload upload = uploader.uploadXml(new File[] { voevent }, listener);
	// Waits at most 300 times 100 ms, 30 seconds in all. The loop ends as soon as the status
	// changes, and the assertion below then requires COMPLETE.
	for (int i = 0; i < 300 && upload.getHttpTransferEvent().getStatus() == HttpTransferEvent.INITIALIZED; i++) {
	    Thread.sleep(100);
	}
	assertEquals(HttpTransferEvent.COMPLETE, upload.getHttpTransferEvent().getStatus());
	// Called only for its check that the uploaded POD was stored and confirmed.
	pod(upload.getPodId());

	// With a null listener the upload is already complete when the call returns. The first
	// listener must not hear of it, so heard still holds exactly one event.
	PodUpload sync = uploader.uploadXml(new File[] { voevent }, null);
	assertEquals(HttpTransferEvent.COMPLETE, sync.getHttpTransferEvent().getStatus());
	assertEquals(1, heard.size());
	// Aborting an upload that has already finished, first through the uploader and then through
	// the upload itself, must not throw.
	uploader.abort(sync);
	sync.abort();
    }

    @Test
    public void abortStopsAnUploadBeforeItsConfirmation() throws Exception {
	WebApp.addUser("podabort", "Right#Pass1", "APPROVE");
	PodUploaderImplementation uploader = new PodUploaderImplementation(WebApp.base());
	uploader.login("podabort", "Right#Pass1");
	// The exclusive lock on the image file is held from before the upload starts until after abort
	// is called.
	File busy = file("busy.png", "image");
	FileChannel channel = new RandomAccessFile(busy, "rw").getChannel();
	FileLock lock = channel.lock();
	PodUpload upload = uploader.uploadImage("t", "d", "c", busy, null, new HttpTransferEventListener() {
	    public void dataTransferAcknowledged(HttpTransferEvent evt) {
	    }
	});
	upload.abort();
	lock.release();
	channel.close();
	for (int i = 0; i < 300 && upload.getHttpTransferEvent().getStatus() == HttpTransferEvent.INITIALIZED; i++) {
	    Thread.sleep(100);
	}
	assertEquals(HttpTransferEvent.STOPPED, upload.getHttpTransferEvent().getStatus());
	// An aborted upload ends STOPPED and gets no POD id.
	assertEquals(null, upload.getPodId());
    }
}
