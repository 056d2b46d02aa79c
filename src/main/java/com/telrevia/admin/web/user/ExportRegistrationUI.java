/*
 * Writes one person's registration as an XML fragment, with the account password RSA-encrypted
 * under the public key of a PEM certificate read from the "demo.cert" environment property.
 * display pulls values from the Person, its Address and its Account, XML-escapes each text value
 * and writes the elements in a fixed order. Only the password goes through encrypt, which gets the
 * key from getPublicKey and Base64-encodes the ciphertext. The constructor registers the Bouncy
 * Castle provider, which encrypt later requests by the name "BC", so an instance must exist before
 * encrypt can succeed.
 */
package com.telrevia.admin.web.user;

import com.telrevia.env.Env;

import java.io.PrintWriter;
import java.io.StringReader;
import java.security.Key;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.util.encoders.Base64;

import schiff.html.Util;

public class ExportRegistrationUI
{
    /**
     * The person to export; display replaces a null with an empty Person and attaches an empty
     * Address when it has none, so display changes this object.
     */
    private Person person;


    public ExportRegistrationUI(Person person)
    {
        this.person=person;
                // Constructing again does not add a second copy, because Security.addProvider
                // leaves an already installed provider in place and returns -1.
                Security.addProvider(new BouncyCastleProvider());
    }

   protected PublicKey getPublicKey() throws Exception 
	{
                // read a certificate from Env.getProperty("demo.cert"), extract the public key and return it
		String cert=Env.getProperty("demo.cert");
		if (Util.blank(cert)) {
			System.out.println("certificate is empty");
		}
		StringReader strReader=new StringReader(cert);
		PEMReader pemReader=new PEMReader(strReader);
		// The first PEM object is taken to be a certificate; any other kind of object fails this
		// cast.
		X509Certificate cer =(X509Certificate)pemReader.readObject();
		strReader.close();
		System.out.println(cer.getSubjectX500Principal());
		return cer.getPublicKey();
	}
 
	/** 
	 * BASE64 Encode the byte array to support transmition of encrypted key
	 */	
	public static String base64Encode(byte[] byteAr)
	{
        		// Base64 turns each 3 bytes into 4 ASCII characters and pads the last group, so a
        		// 128-byte RSA block becomes 172 characters, none of which is an XML special
        		// character.
        		return new String(Base64.encode(byteAr));
	}

        private static String escapeXml(String s)
        {
            // A null passes through as null rather than becoming an empty string.
            if (s==null) {
                return null;
            }
            // The ampersand is replaced first so the entities added by the later replacements are
            // not escaped again; for example "<a&b>" becomes "&lt;a&amp;b&gt;".
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&apos;");
        }

        public String encrypt(String inputStr) throws Exception
        {
            System.out.println("encrypt");
                String provider = "BC";
                String algorithm = "RSA"; 
                System.out.println("about to Cipher.getInstance");
		// This lookup succeeds only while the "BC" provider is registered, which the constructor
		// does.
		Cipher cipher = Cipher.getInstance(algorithm, provider);

                System.out.println("about to getPublicKey");
		// The certificate is read and parsed again on every call, so each encryption costs a
		// property lookup and a PEM parse.
		Key key=getPublicKey();

                System.out.println("about to cipher.init");
		cipher.init(Cipher.ENCRYPT_MODE,key);

		// The text is encoded as UTF-8 first; one RSA block holds only as many bytes as the key
		// size allows, and longer input makes doFinal throw.
		byte[] inputBytes = inputStr.getBytes("UTF8");
		byte[] outBytes=cipher.doFinal(inputBytes);

		return base64Encode(outBytes);

        }
        
        public void display(PrintWriter out) throws Exception
        {
            System.out.println("exportregui.display");

            String email="";
            String email1="";
            String phone="";
            String fax="";
            String city="";
            String stateProvince="";
            String country="";
            String zip="";
            String role="";
            String note="";
            String institution="";
            if (person==null) {
                person=new Person();
            }
            Address address=person.getAddress();
            if (address==null) {
                address=new Address();
                person.setAddress(address);
            }
            // Missing address lines become four nulls, and only indices 0 to 2 are written below,
            // so a fourth line is never exported.
            String[] addressLines=address.getAddressLines();
            if (addressLines==null) {
                addressLines=new String[4];
            }
            email=Util.nvl(address.getEmail());
            email1=Util.nvl(address.getEmail1());
            phone=Util.nvl(address.getPhone());
            fax=Util.nvl(address.getFax());
            city=Util.nvl(address.getCity());
            stateProvince=Util.nvl(address.getStateProvince());
            country=Util.nvl(address.getCountry());
            zip=Util.nvl(address.getZipPostalCode());
            role=Util.nvl(address.getRole());
            note=Util.nvl(address.getNote());
            institution=Util.nvl(address.getInstitution());

            out.println("<registration>");
            out.print("<person-id>");
            out.print(escapeXml(person.getPersonId()));
            out.println("</person-id>");

            out.print("<project>");
            out.print(escapeXml(Env.getProperty("projectName")));
            out.println("</project>");

            out.print("<last-name>");
            out.print(escapeXml(Util.nvl(person.getLastName())));
            out.println("</last-name>");
            out.print("<first-name>");
            out.print(escapeXml(Util.nvl(person.getFirstName())));
            out.println("</first-name>");
            out.print("<institution>");
            out.print(escapeXml(institution));
            out.println("</institution>");


            out.print("<username>");
            out.print(escapeXml(person.getAccount().getUsername()));
            out.println("</username>");

            out.print("<password>");
            // The password is not XML-escaped because encrypt returns Base64 text, which needs no
            // escaping.
            out.print(encrypt(person.getAccount().getPassword()));
            out.println("</password>");

            out.print("<email>");
            out.print(escapeXml(email));
            out.println("</email>");
            out.print("<email1>");
            out.print(escapeXml(email1));
            out.println("</email1>");
            out.print("<phone>");
            out.print(escapeXml(Util.nvl(phone)));
            out.println("</phone>");
            out.print("<fax>");
            out.print(escapeXml(Util.nvl(fax)));
            out.println("</fax>");
            out.print("<address-line0>");
            out.print(escapeXml(Util.nvl(addressLines[0])));
            out.println("</address-line0>");
            out.print("<address-line1>");
            out.print(escapeXml(Util.nvl(addressLines[1])));
            out.println("</address-line1>");
            out.print("<address-line2>");
            out.print(escapeXml(Util.nvl(addressLines[2])));
            out.println("</address-line2>");
            out.print("<city>");
            out.print(escapeXml(Util.nvl(city)));
            out.println("</city>");
            out.print("<state-province>");
            out.print(escapeXml(Util.nvl(stateProvince)));
            out.println("</state-province>");
            out.print("<country>");
            out.print(escapeXml(Util.nvl(country)));
            out.println("</country>");
            out.print("<zip-postalcode>");
            out.print(escapeXml(Util.nvl(zip)));
            out.println("</zip-postalcode>");
            out.print("<role>");
            out.print(escapeXml(Util.nvl(role)));
            out.println("</role>");
            out.print("<note>");
            out.print(escapeXml(Util.nvl(note)));
            out.println("</note>");
            out.println("</registration>");
        }
}
