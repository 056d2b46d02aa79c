/*
 * Stand-alone main program that reads a local mailbox directory through the mstor JavaMail
 * provider and prints each message's sender, subject and content. It registers the provider on the
 * default Session, connects a Store to a directory URL and reports the shared namespaces. It then
 * prints the archive folder through printMessages and returns once done is true. The later steps
 * list personal namespaces and read the default folder in the same way.
 */
package com.telrevia.majordomo;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;

public class MstorTest {
    
    public static void printMessages( Folder folder ) throws Exception {
        // getMessages requires an open folder, so the folder is opened read-only first; it is left
        // open afterwards.
        folder.open(Folder.READ_ONLY);
        System.out.println( "folder name=" + folder.getName() );
        System.out.println( "num messages = " + folder.getMessageCount() );
        Message[] messages = folder.getMessages();
        for (Message message : messages) {
            // InternetAddress.toString joins the From addresses into one comma-separated string.
            // getContent may return a String or a multipart object, which is printed through its
            // toString.
            System.out.println("from=" + InternetAddress.toString(message.getFrom()));
            System.out.println("subject=" + message.getSubject());
            System.out.println("content=" + message.getContent());
        }
    }

	public static void main(String[] args) throws Exception {

		System.out.println( "about to Session.getDefaultInstance" );
        Properties props = new Properties();
        props.setProperty("mstor.metadata", "disabled");
        props.setProperty("mstor.mbox.metadataStrategy", "none");
        props.put("mail.debug", "true");
        // getDefaultInstance returns the JVM-wide default session, so these properties take effect
        // only if this call creates it.
        Session session = Session.getDefaultInstance(props);
        System.out.println( "did Session.getDefaultInstance" );

        String protocol = "mstor";
        String className = "net.fortuna.mstor.MStorStore";
        String vendor = "Example Vendor";
        String version = null;
        
        // Registering the Provider lets getStore resolve the mstor protocol to the MStorStore
        // class without a providers resource file.
        Provider provider = new Provider(Provider.Type.STORE, protocol, className, vendor, version);
        session.addProvider(provider);
		System.out.println( "about to session.getStore" );
        Store store = session.getStore(new URLName("mstor:/Users/example/Downloads"));
		System.out.println( "about to store.connect" );
		store.connect();

		System.out.println( "about to store.getSharedNamespaces" );
        Folder[] folders = store.getSharedNamespaces();
		System.out.println( "did store.getSharedNamespaces" );
		if( folders==null )  {
			System.out.println( "folders is null" );
        } else {
            System.out.println( "num folders=" + folders.length );
        }

		System.out.println( "about to store.getFolder" );
        // getFolder only names the folder; printMessages opens it before reading.
        Folder folder = store.getFolder( "archive" );
        printMessages(folder);
		System.out.println( "did store.getFolder" );

        boolean done = true;
        if(done) return;

        System.out.println( "about to store.getPersonalNamespaces" );
        folders = store.getPersonalNamespaces();
		System.out.println( "did store.getPersonNamespaces" );
		if( folders==null )  {
			System.out.println( "folders is null" );
        } else {
            System.out.println( "num folders=" + folders.length );
            // Only the first personal namespace is opened, listed and read.
            folders[0].open(Folder.READ_ONLY);
            Folder[] fAr = folders[0].list();
            System.out.println("fAr.length=" + fAr.length);
            System.out.println( "folder name=" + folders[0].getName() );
            System.out.println( "num messages = " + folders[0].getMessageCount() );
            Message[] messages = folders[0].getMessages();
            System.out.println("num messages=" + messages.length);
            for (Message message : messages) {
                System.out.println("from=" + message.getFrom());
                System.out.println("subject=" + message.getSubject());
                System.out.println("content=" + message.getContent());
            }
        }

        System.out.println( "about to store.getDefaultFolder" );
        Folder inbox = store.getDefaultFolder();
        System.out.println("about to open folder");
        // The default folder is opened read-only before its messages are read.
        inbox.open(Folder.READ_ONLY);
        Message[] messages = inbox.getMessages();
        if( messages==null ) {
            System.out.println("messages is null");
        }
        System.out.println("num messages=" + messages.length);
        for (Message message : messages) {
            System.out.println("from=" + message.getFrom());
            System.out.println("subject=" + message.getSubject());
        }
	}

}
