package com.telrevia.pod.client;

import com.telrevia.admin.web.user.Account;
import com.telrevia.admin.web.user.Address;
import com.telrevia.admin.web.user.Person;

import java.io.File;
import java.io.IOException;

import javax.security.sasl.AuthenticationException;

/**
 * Demo program showing how to upload files to the POD machine.
 * The username, password and file need to be provided to run the demo.
 * 
 * usage: <br/>
 * <code> java -cp lib/podclient.jar com.telrevia.pod.client.PodUploadDemo <i>username</i> <i>password</i> <i>file</i></code>
 *
 */
public class PodUploadDemo implements HttpTransferEventListener {

   public PodUploadDemo() {
	
    }

    /**
     * Callback invoked asynchronously for upload events described by the
     * HttpTransferEvent.
     * 
     * @param evt the transfer event
     */
    public void dataTransferAcknowledged(HttpTransferEvent evt) {

	System.out.println("Received HttpTransferEvent");
	
	String message = evt.getMessage();
	System.out.println("Message="+message);

	int status = evt.getStatus();
	// Only COMPLETE is named; every other status is printed as its number.
	if (status == HttpTransferEvent.COMPLETE) {
	    System.out.println("transfer complete.");
	} else {
	    System.out.println("status="+status);
	}
    }
    
    /**
     * Displays details about the current user identity.
     * 
     * @param podUploader POD uploader agent
     * @throws AuthenticationException if invalid authentication
     * @throws IOException if problems occur during communication
     */
    public static void showUserIdentity(PodUploader podUploader) throws AuthenticationException, IOException {

	// Requires a prior login; AuthenticationException is declared for that case.
	Person p = podUploader.getUserIdentity(); 
	Account account = p.getAccount();
	// The Address and Account may be null, which would make the prints below fail.
	Address address = p.getAddress();

	System.out.println("person_id="+p.getPersonId());
	System.out.println("lname="+p.getLastName());
	System.out.println("fname="+p.getFirstName());
	System.out.println("email="+address.getEmail());
	System.out.println("institution="+address.getInstitution());
	System.out.println("username="+account.getUsername());
    }
    
    /**
     * Test driver method for uploading files to the POD machine.
     * 
     * @param args <code>username</code> of the registered data producer, <code>password</code> and the image file to upload.
     */
    public static void main(String[] args) throws Exception {
	System.out.println("main");
	// Console output must be set up before the upload so transfer messages are shown.
	Log.initConsoleLogging();
	PodUploadDemo test = new PodUploadDemo();
    
	String url = "https://uploads.example/eds-aux";
	PodUploader podUploader = new PodUploaderImplementation(url);

	// Exactly three arguments are needed; otherwise only the usage text prints and nothing is
	// uploaded.
	if ((args == null) || (args.length != 3)) {
	    System.out.println("Usage: PodUploadDemo <username> <password> < file>");
	} else {
	    String username = args[0];
	    String password = args[1];
	    podUploader.login(username,password);
	    String title = "my title";
	    String description = "this pod was uploaded from a java client";
	    String thumbnailCaption = "my caption";
	    String imagePath = args[2];
	    File[] voevents = null;
	    HttpTransferEventListener listener = test;
	    System.out.println("about to uploadImage");
	    PodUpload podUpload = podUploader.uploadImage(title, description, thumbnailCaption, new File(imagePath), voevents, listener);
	    // The call returns at once; the upload's status leaves INITIALIZED when it ends.
	    while (podUpload.getHttpTransferEvent().getStatus() == HttpTransferEvent.INITIALIZED) {
		Thread.sleep(100);
	    }
	    HttpTransferEvent event = podUpload.getHttpTransferEvent();
	    // Any status other than COMPLETE is reported as a failure.
	    if (event.getStatus() != HttpTransferEvent.COMPLETE) {
		System.out.println("Failed");
		System.out.println(event.getMessage());
	    }
	    // May be null while the upload has not produced an ID.
	    String podId = podUpload.getPodId();
	    System.out.println("podId="+podId);
	    System.out.println("did uploadImage");
	}
    }
}
