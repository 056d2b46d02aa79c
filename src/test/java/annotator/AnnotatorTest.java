/*
 * Drives the Annotator end to end against an HTTPS file server for the files under stubs/sites,
 * which runs for the whole class. The tests cover the VOEvent writers, the fallback to cached spec
 * files, URL decoding and the Swing dialogs. The window tests open dialogs on the event thread
 * through invokeLater or a FutureTask, then poll from the test thread until the expected window is
 * showing, act on it, and wait for the result. They share the site server and ObjectForm's static
 * field lists, so each test must leave the site running.
 */
package annotator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * The Annotator against the spec site's stand-in (stubs/sites), served on 127.0.0.1:443 because
 * its URLs have no port; $HOME is target/test-home (pom.xml). The window tests need a display
 * (.ci/run runs the tests under Xvfb).
 */
public class AnnotatorTest {

	/**
	 * Started before all tests and stopped after them. One test stops and restarts it in between.
	 */
	private static Server site;

	@BeforeClass
	public static void startSite() throws Exception {
		site = new Server();
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		// The key store path comes from the keystore system property, which must be set or HTTPS
		// cannot start.
		ssl.setKeyStorePath(System.getProperty("keystore"));
		ssl.setKeyStorePassword("changeit");
		ServerConnector https = new ServerConnector(site, ssl);
		https.setHost("127.0.0.1");
		https.setPort(443);
		site.addConnector(https);
		ContextHandler files = new ContextHandler("/");
		files.setResourceBase("stubs/sites");
		files.setHandler(new ResourceHandler());
		site.setHandler(files);
		// If the server cannot start, for example because binding port 443 is refused, it is
		// stopped and every test in the class is skipped instead of failed.
		try {
			site.start();
		} catch (Exception e) {
			site.stop();
			Assume.assumeNoException("port 443", e);
		}
	}

	@AfterClass
	public static void stopSite() throws Exception {
		site.stop();
	}

	/**
	 * Its lists, such as meanWavel and SelectListObjectDescriptions, come from the spec site, or
	 * from files kept by an earlier call when the site is down, as
	 * anUnreachableSpecSiteKeepsTheCachedFiles checks.
	 */
	private static ObjectsParamsStorage store() throws Exception {
		return new ObjectsParamsStorage("10", "20", "100", "60", "2026-01-02T03:04:05", "2026-01-02T04:00:00",
				"SOHO,HINODE", "EIT,XRT", "SOHO,HINODE", "", "195,Al_poly", "0", "0", "10", "10", "none", "",
				"", true, false, false, false);
	}

	/**
	 * Namespace awareness is needed by element(): without it, nodes have no local name and
	 * getElementsByTagNameNS with the wildcard namespace finds nothing.
	 */
	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(file);
	}

	private static Element element(Document doc, String name) {
		// Returns the first match in document order. When there is none, item(0) is null, the cast
		// gives null, and the caller's assertion fails with a NullPointerException.
		return (Element) doc.getElementsByTagNameNS("*", name).item(0);
	}

	/** A parameter row as Annotator.uploadEvents copies it from the form and the spec. */
	private static void param(ObjectsParamsStorage store, String name, String value, String xmlTag, String source,
			String section, String reqOpt, String fiveOrNine) {
		// The seven lists are parallel, with index i in each describing one parameter, so every
		// row must add to all of them.
		store.Param.add(name);
		store.ParamValue.add(value);
		store.XMLTag.add(xmlTag);
		store.Source.add(source);
		store.Section.add(section);
		store.ReqOpt.add(reqOpt);
		store.FiveOrNine.add(fiveOrNine);
	}

	@Test
	public void voEventFilesAreXmlWithTheFormValues() throws Exception {
		ObjectsParamsStorage store = store();
		// Checks the values read from the spec files before the rest of the test relies on them.
		assertEquals(Arrays.asList("195", "8.3"), store.meanWavel);
		assertEquals(Arrays.asList("ActiveRegion", "Flare", "CoronalHole", "NothingReported"),
				store.SelectListObjectDescriptions);
		store.assignName("Jo Q");
		// The &, < and > in these values check escaping: parsing the written XML must give back
		// exactly the text that went in.
		store.assignEmail("a&b@x.example");
		store.assignDescription("A&B <c>");
		store.eventTypeInit = "AR";
		store.assignEventType("ActiveRegion");
		store.ranking.add("0.6");
		store.expirationDate.add("2026-02-01T00:00:00Z");
		store.eventProbability.add("0.4");
		// Three kinds of row, each read back below: a required how row becomes its own
		// Event_Npixels element, an optional what row becomes a Param with name and value
		// attributes, and a why row becomes the Inference probability.
		param(store, "Event_Npixels", "1234", "-", "data", "how", "r", "9");
		param(store, "AR_NOAANum", "12345", "-", "data", "what", "o", "9");
		param(store, "Event_Probability", "0.4", "Inference probability", "method", "why", "o", "5");
		store.uploadHCR = true;
		String dir = store.directoryName;
		// The names for both channels, the meta event and the SOT files must be assigned before
		// writing, because the writers take the names from these lists.
		store.assignHelioFileName(0, dir, "195", false);
		store.assignHelioFileName(1, dir, "8.3", false);
		store.assignMetaEventFileName(0, dir, false);
		store.assignSOTFileName(0, dir, "195");
		store.assignSOTFileName(1, dir, "8.3");
		PrintVOEventTrace trace = new PrintVOEventTrace();
		// Each writer returns 0 when it has written its file.
		assertEquals(0, trace.writeFile(dir, store, "195", "195", "Angstrom", "SOHO", "EIT", 0, 0, false, false, false));
		assertEquals(0, trace.writeFile(dir, store, "AR", "0", "Angstrom", "SOHO", "HEK", 0, 0, false, false, true));
		assertEquals(0, trace.writeSOTFile(dir, store, "Al_poly", "HINODE", "HINODE", "XRT", 0, 1));

		Document kb = parse(new File(store.helioFileName.get(0)));
		assertEquals("a&b@x.example", element(kb, "contactEmail").getTextContent());
		assertEquals("A&B <c>", element(kb, "Description").getTextContent());
		assertEquals("EIT", element(kb, "OBS_Instrument").getTextContent());
		assertEquals("1234", element(kb, "Event_Npixels").getTextContent());
		assertEquals("AR_NOAANum", element(kb, "Param").getAttribute("name"));
		assertEquals("12345", element(kb, "Param").getAttribute("value"));
		assertEquals("0.6", element(kb, "Why").getAttribute("importance"));
		assertEquals("2026-02-01T00:00:00Z", element(kb, "Why").getAttribute("expires"));
		assertEquals("0.4", element(kb, "Inference").getAttribute("probability"));
		Document meta = parse(new File(store.metaEventFileName.get(0)));
		// The meta event must point at the first event by its IVORN name, checked on the end of
		// the Reference uri.
		assertTrue(element(meta, "Reference").getAttribute("uri").endsWith(store.helioIvornName.get(0)));
		Document sot = parse(new File(store.sotFileName.get(1)));
		// The SOT writer's Description is compared after trimming, so white space around it does
		// not count.
		assertEquals("A&B <c>", element(sot, "Description").getTextContent().trim());

		store.directoryName2 += "missing/"; // the profile cannot be opened there: nothing written, no crash
		new PrintInfoFiles().writePublisherIdFile(store);
		assertFalse(new File(store.directoryName2).exists());
	}

	@Test
	public void anUnreachableSpecSiteKeepsTheCachedFiles() throws Exception {
		// This first call, made while the site is up, fills the cache that the next call must fall
		// back on.
		store();
		site.stop();
		try {
			ObjectsParamsStorage store = store();
			assertEquals(Arrays.asList("195", "8.3"), store.meanWavel);
			assertEquals(4, store.SelectListObjectDescriptions.size());
		} finally {
			// Restarting the site in finally keeps it up for the tests that follow, even when an
			// assertion fails.
			site.start();
		}
	}

	@Test
	public void aCharacterAcrossTwoReadsIsDecodedWhole() throws Exception {
		// With UTF-8 as the default charset, each é takes two bytes, so the body is 1 + 6000 =
		// 6001 bytes. The leading "a" shifts the pairs so that an even-sized read buffer ends in
		// the middle of one. readUrl must still decode the character whole.
		final byte[] body = ("a" + String.join("", Collections.nCopies(3000, "\u00e9"))).getBytes();
		// Port 0 lets the system choose a free port, which the URL below reads back from
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Sending the exact length lets the client read the whole body and then see its end.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			assertEquals(new String(body), IOUtil.readUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
		} finally {
			server.stop(0);
		}
	}

	/** The first window of exactly the type that shows within 20 s. */
	private static <T extends Window> T showing(Class<T> type) throws Exception {
		// The loop makes 200 tries 100 ms apart, which is the 20 s limit. It compares the exact
		// class, so a window of a subclass of the requested type is never returned.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window.getClass() == type && window.isShowing()) {
					return type.cast(window);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Presses OK in the message dialog that shows next and returns its message. */
	private static String answer() throws Exception {
		// The option pane is expected as the first component of the dialog's content pane, where
		// the message dialog was built with it.
		JDialog dialog = showing(JDialog.class);
		final JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		// Setting the value on the event thread closes the dialog. The loop below waits for that,
		// so the next answer() cannot find this dialog still showing.
		SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
		while (dialog.isShowing()) {
			Thread.sleep(50);
		}
		return String.valueOf(pane.getMessage());
	}

	@Test
	public void windowRegistersInTestingModeWithoutUnmatchedChannels() throws Exception {
		// Skips, rather than fails, on a machine without a display.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		File home = new File(System.getenv("HOME"));
		File image = new File(home, "sun.png");
		new File(home, ".voeventguis").mkdirs();
		FileWriter out = new FileWriter(image);
		out.write("image");
		out.close();
		File testing = new File(home, "annotatorFiles/testing");
		// Deletes files left by earlier runs so the later count of exactly one file holds.
		for (File old : testing.exists() ? testing.listFiles() : new File[0]) {
			old.delete();
		}
		// The profile is saved back during the run, and the & in its Uri line checks that the
		// saved copy keeps the value unchanged.
		File profile = new File(home, ".voeventguis/annotatorfile");
		out = new FileWriter(profile);
		out.write("PublisherID: P\nName: Jo Q\nInstitution: Lab\nUri: http://x.example/?a=1&b=2\nAddress: Street\n"
				+ "Telephone: 555\nEmail: jo@x.example\n");
		out.close();
		// The channels X1 and X2, with instruments FOO and BAR, do not match the translation
		// table, so two messages come first, in that order, before the main frame shows.
		Annotator.main(new String[] { "-testing", "-noeventsidentified", "-channels", "X1,195,X2", "-instrument",
				"FOO,EIT,BAR", "-observatory", "A,SOHO,B", "-telescope", "A,SOHO,B", "-imagefile", image.getPath(),
				"-starttime", "2026-01-02T03:04:05", "-stoptime", "2026-01-02T04:00:00" });
		assertTrue(answer().contains("X1\ndoes not match with definitions in \nChannelID_MeanWavel_Translation.txt \n"
				+ "for instrument FOO"));
		assertTrue(answer().contains("for instrument BAR"));
		JFrame frame = showing(JFrame.class);
		// The frame's content pane is the Annotator itself, which gives the test access to its
		// fields and buttons.
		final Annotator annotator = (Annotator) frame.getContentPane();
		SwingUtilities.invokeLater(() -> {
			annotator.descriptionTextArea.setText("A&B <c>");
			// "150,5" must be refused with the FOV x message. The same click is then repeated with
			// "150.5", which is accepted.
			annotator.fovXTextField.setText("150,5"); // a decimal comma
			annotator.registerEventButton.doClick();
		});
		assertTrue(answer().startsWith("Please enter a valid value for FOV x."));
		SwingUtilities.invokeLater(() -> {
			annotator.fovXTextField.setText("150.5");
			annotator.registerEventButton.doClick();
		});
		// Waits up to 10 s for the registration to write its file into the testing folder.
		for (int i = 0; i < 100 && (!testing.exists() || testing.list().length == 0); i++) {
			Thread.sleep(100);
		}

		// two objects chosen, the first form cancelled and the second saved: the object data stays not OK
		FutureTask<Void> select = new FutureTask<Void>(() -> annotator.selectObjectsButton.doClick(), null);
		SwingUtilities.invokeLater(select);
		final SelectList objects = showing(SelectList.class);
		SwingUtilities.invokeLater(() -> {
			// The third component of the list panel is the scroll pane around the JList. Selecting
			// indices 0 and 1 picks two objects, so two forms open one after the other.
			JPanel listPane = (JPanel) objects.getContentPane().getComponent(0);
			((JList<?>) ((JScrollPane) listPane.getComponent(2)).getViewport().getView()).setSelectionInterval(0, 1);
			objects.actionPerformed(new ActionEvent(objects, 0, "Select"));
		});
		final ObjectForm cancelled = showing(ObjectForm.class);
		SwingUtilities.invokeLater(() -> cancelled.actionPerformed(new ActionEvent(cancelled, 0, "Cancel")));
		// Waiting for the cancelled form to close keeps showing() from returning it again instead
		// of the second form.
		while (cancelled.isShowing()) {
			Thread.sleep(50);
		}
		final ObjectForm filled = showing(ObjectForm.class);
		SwingUtilities.invokeLater(() -> {
			// reqTextFields is static and holds the required fields of the form now shown.
			for (JTextField field : ObjectForm.reqTextFields) {
				field.setText("1");
			}
			filled.actionPerformed(new ActionEvent(filled, 0, "Save"));
		});
		select.get(20, TimeUnit.SECONDS);
		assertFalse(annotator.objectDataOK);
		// The frame is disposed on the event thread, and the call waits for that before the files
		// are read.
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		File[] files = testing.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("NR195_JoQ_"));
		Document kb = parse(files[0]);
		assertEquals("A&B <c>", element(kb, "Description").getTextContent());
		assertEquals("EIT", element(kb, "OBS_Instrument").getTextContent());
		String saved = new String(java.nio.file.Files.readAllBytes(profile.toPath()), "UTF-8");
		// The saved text is the failure message, and the saved line separates key and value with
		// two tabs.
		assertTrue(saved, saved.contains("Uri:\t\thttp://x.example/?a=1&b=2\n"));
	}

	@Test
	public void listClosedByItsWindowAndFormAfterAHiddenOneKeepTheirValues() throws Exception {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		// The same vector supplies both the shown entries and the returned values.
		final Vector<String> channels = new Vector<String>(Arrays.asList("195"));
		FutureTask<String[]> list = new FutureTask<String[]>(
				() -> SelectList.showList(null, null, "l", "t", channels, channels, 0, "multiple", true));
		SwingUtilities.invokeLater(list);
		final SelectList selected = showing(SelectList.class);
		SwingUtilities.invokeLater(() -> selected.actionPerformed(new ActionEvent(selected, 0, "Select")));
		assertEquals("195", list.get(20, TimeUnit.SECONDS)[0]);
		list = new FutureTask<String[]>(
				() -> SelectList.showList(null, null, "l", "t", channels, channels, 0, "multiple", true));
		SwingUtilities.invokeLater(list);
		final SelectList closed = showing(SelectList.class);
		SwingUtilities.invokeLater(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		// Closing a list by its window returns "DoNothing" even after an earlier list ended with
		// Select.
		assertEquals("DoNothing", list.get(20, TimeUnit.SECONDS)[0]);
		final Vector<String> codes = new Vector<String>(Arrays.asList("Parameter", "FL"));
		list = new FutureTask<String[]>(() -> SelectList.showList(null, null, "l", "t",
				new Vector<String>(Arrays.asList("Flare")), codes, 1, "single", true));
		SwingUtilities.invokeLater(list);
		final SelectList single = showing(SelectList.class);
		SwingUtilities.invokeLater(() -> single.actionPerformed(new ActionEvent(single, 0, "Select")));
		// The returned value comes from the second vector, so selecting the shown Flare gives FL.
		assertEquals("FL", list.get(20, TimeUnit.SECONDS)[0]);

		// the password dialog closed by its window after an earlier OK gives the cancel result
		FutureTask<String[]> password = new FutureTask<String[]>(() -> PassWord.getPassword(null, null, "jo"));
		SwingUtilities.invokeLater(password);
		final PassWord typed = showing(PassWord.class);
		SwingUtilities.invokeLater(() -> typed.actionPerformed(new ActionEvent(typed, 0, "OK")));
		// OK returns the user name as the first element.
		assertEquals("jo", password.get(20, TimeUnit.SECONDS)[0]);
		password = new FutureTask<String[]>(() -> PassWord.getPassword(null, null, "bo"));
		SwingUtilities.invokeLater(password);
		final PassWord closedPassword = showing(PassWord.class);
		SwingUtilities.invokeLater(
				() -> closedPassword.dispatchEvent(new WindowEvent(closedPassword, WindowEvent.WINDOW_CLOSING)));
		// Closing by the window returns the user name and an empty password, even after an earlier
		// OK.
		assertEquals(Arrays.asList("bo", ""), Arrays.asList(password.get(20, TimeUnit.SECONDS)));

		// the hidden NothingReported form, as with -noeventsidentified, then a shown ActiveRegion form
		final ObjectsParamsStorage store = store();
		// Passing false keeps this form hidden, and invokeAndWait runs it to its end before the
		// lists are reset.
		SwingUtilities.invokeAndWait(() -> ObjectForm.showForm(null, null, 3, 0, " ", " ", store, false, false, false));
		store.clearAll();
		store.ranking.clear();
		store.expirationDate.clear();
		store.eventProbability.clear();
		// Each list starts with one empty entry for the form to fill. ranking ends as 0.6 although
		// the test never types a ranking.
		store.ranking.add("");
		store.expirationDate.add("");
		store.eventProbability.add("");
		FutureTask<String> form = new FutureTask<String>(
				() -> ObjectForm.showForm(null, null, 0, 0, "l", "AR Information", store, true, false, false));
		SwingUtilities.invokeLater(form);
		final ObjectForm shown = showing(ObjectForm.class);
		SwingUtilities.invokeLater(() -> {
			for (JTextField field : ObjectForm.reqTextFields) {
				field.setText("1");
			}
			// optTextFields runs parallel to optionalParams, so the field is found by the index of
			// its parameter name.
			ObjectForm.optTextFields.get(ObjectForm.optionalParams.indexOf("Event_Probability")).setText("0.4");
			shown.actionPerformed(new ActionEvent(shown, 0, "Save"));
		});
		// A successful Save returns an empty string.
		assertEquals("", form.get(20, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("0.6"), store.ranking);
		assertEquals(Arrays.asList("0.4"), store.eventProbability);

		// a form closed by its window after a refused Save, a cancelled one, then the hidden one, which stores
		form = new FutureTask<String>(
				() -> ObjectForm.showForm(null, null, 0, 0, "l", "AR Information", store, true, false, false));
		SwingUtilities.invokeLater(form);
		final ObjectForm refused = showing(ObjectForm.class);
		SwingUtilities.invokeLater(() -> refused.actionPerformed(new ActionEvent(refused, 0, "Save")));
		// Save with an empty required field shows a message naming that field and leaves the form
		// open.
		assertEquals("Event_Npixels required.", answer());
		SwingUtilities.invokeLater(() -> refused.dispatchEvent(new WindowEvent(refused, WindowEvent.WINDOW_CLOSING)));
		// Closing the form after the refused Save returns "DoNothing".
		assertEquals("DoNothing", form.get(20, TimeUnit.SECONDS));
		form = new FutureTask<String>(
				() -> ObjectForm.showForm(null, null, 0, 0, "l", "AR Information", store, true, false, false));
		SwingUtilities.invokeLater(form);
		final ObjectForm cancelled = showing(ObjectForm.class);
		SwingUtilities.invokeLater(() -> cancelled.actionPerformed(new ActionEvent(cancelled, 0, "Cancel")));
		assertEquals("DoNothing", form.get(20, TimeUnit.SECONDS));
		form = new FutureTask<String>(() -> ObjectForm.showForm(null, null, 3, 0, " ", " ", store, false, false, false));
		// invokeAndWait runs the task to its end, so get() returns at once. The hidden form stores
		// its values and returns an empty string.
		SwingUtilities.invokeAndWait(form);
		assertEquals("", form.get());
	}
}
