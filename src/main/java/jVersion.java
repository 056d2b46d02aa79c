/**
 * This file is used to expose the CVS values (Revision and Tag) in java 
 * code.
 */

public class jVersion {

	// This is modified by the CVS to include the tag
	private static String buildId = "$Name: build_20120514 $";
	private static String rev = "$Revision: 1.5 $";
	
    public static String getBuildId() {
    	// Guards the substring below when the keyword was not expanded; the value must be at least
    	// "$Name: x $" to strip the 7-character prefix and the trailing " $".
    	if (buildId.length() <= 6) return "";
    	// Parse out the Name in the $Name: <version> $
    	return buildId.substring(7,buildId.length()-2);
    }
    public static String getBuildRevision() {
    	// Same guard for "$Revision: x $": the first 11 characters and last 2 are removed, so
    	// "$Revision: 1.5 $" gives "1.5".
    	if (rev.length() <= 12) return "";
    	// Parse out the version in the $Revision: <version> $
    	return "Revision:  "+rev.substring(11,rev.length()-2);
    }
    
    public static void main(String[] args) {
    	
    	String buildId = getBuildId();
    	System.out.println("build='"+buildId+"'");
    }
    
}
