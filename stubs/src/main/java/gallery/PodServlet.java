/*
 * Stand-in for the POD gallery site's upload page "pod", which the POD upload client calls, for a
 * session that logged in through auth-service (session attribute "user"):
 * cmd=submit-new-pod as multipart/form-data stores the text parts (pod.properties) and the files
 * of the client_filename and voevent parts in a new folder <workDir>/pod/<POD id> and answers the
 * hidden input pod-id; cmd=submit-new-pod with confirm=1 and pod-id confirms that POD and thanks.
 * A missing part, an unknown POD id or no login answers an error in <div class="error">.
 */
package gallery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import com.telrevia.env.Env;

public class PodServlet extends HttpServlet {

    private static final String[] TEXT_PARTS = { "cmd", "category", "content-type", "pod-id" };

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
	res.setContentType("text/html; charset=UTF-8");
	PrintWriter out = res.getWriter();
	HttpSession session = req.getSession(false);
	try {
	    if (session == null || session.getAttribute("user") == null) {
		throw new IOException("Not logged in");
	    }
	    if (ServletFileUpload.isMultipartContent(req)) {
		File folder = submit(req);
		out.println("<html><body><form><input type=\"hidden\" name=\"pod-id\" value=\"" + folder.getName()
		    + "\"/></form></body></html>");
	    } else if ("submit-new-pod".equals(req.getParameter("cmd")) && "1".equals(req.getParameter("confirm"))) {
		File folder = new File(root(), new File(String.valueOf(req.getParameter("pod-id"))).getName());
		if (!new File(folder, "pod.properties").isFile()) {
		    throw new IOException("Unknown POD id");
		}
		new File(folder, "confirmed").createNewFile();
		out.println("<html><body>Thank you for the POD submission " + folder.getName() + "</body></html>");
	    } else {
		throw new IOException("Unknown command");
	    }
	} catch (IOException e) {
	    out.println("<html><body><div class=\"error\">"
		+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</div></body></html>");
	}
    }

    /** Stores the parts of a submission in a new POD folder and returns it. */
    private File submit(HttpServletRequest req) throws IOException {
	List<FileItem> items;
	try {
	    items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req);
	} catch (Exception e) {
	    throw new IOException("Bad upload: " + e.getMessage());
	}
	Properties fields = new Properties();
	List<FileItem> files = new ArrayList<FileItem>();
	for (FileItem item : items) {
	    if (item.isFormField()) {
		fields.setProperty(item.getFieldName(), item.getString());
	    } else {
		files.add(item);
	    }
	}
	for (String name : TEXT_PARTS) {
	    if (fields.getProperty(name) == null) {
		throw new IOException("Missing part: " + name);
	    }
	}
	if (!fields.getProperty("cmd").equals("submit-new-pod")) {
	    throw new IOException("Unknown command");
	}
	if (files.isEmpty()) {
	    throw new IOException("Missing part: client_filename or voevent");
	}
	File root = root();
	root.mkdirs();
	File folder;
	for (int n = 1; !(folder = new File(root, String.valueOf(n))).mkdir(); n++) {
	    if (!root.isDirectory()) {
		throw new IOException("Cannot make " + root);
	    }
	}
	for (FileItem item : files) {
	    String name = new File(item.getName()).getName();
	    try {
		item.write(new File(folder, name));
	    } catch (Exception e) {
		throw new IOException("Cannot store " + name + ": " + e.getMessage());
	    }
	    String list = fields.getProperty(item.getFieldName());
	    fields.setProperty(item.getFieldName(), list == null ? name : list + "," + name);
	}
	OutputStream out = new FileOutputStream(new File(folder, "pod.properties"));
	fields.store(out, "POD " + folder.getName());
	out.close();
	return folder;
    }

    private static File root() {
	return new File(Env.getProperty("workDir"), "pod");
    }
}
