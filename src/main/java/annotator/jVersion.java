/*
 * Cuts the keyword markers off two fixed strings: the build name here comes out blank and the
 * revision becomes "Revision:  1.5"; main prints the build name.
 */
package annotator;

public class jVersion {
  private static String buildId = "$Name:  $";
  private static String rev = "$Revision: 1.5 $";

  public static String getBuildId() {
    if (buildId.length() <= 6)
      return "";
    return buildId.substring(7, buildId.length() - 2);
  }

  public static String getBuildRevision() {
    if (rev.length() <= 12)
      return "";
    return "Revision:  " + rev.substring(11, (rev.length() - 2));
  }

  public static void main(String[] args) {
      String build = getBuildId();
      System.out.println("build='" + build + "'");
  }

}
