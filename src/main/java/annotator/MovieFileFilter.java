/*
 * Passes directories so the chooser can still move between folders, and passes files only when
 * their lower-cased name ends with a listed extension, so "CLIP.MP4" matches ".mp4".
 */
package annotator;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and movie files in the movie chooser.
 */
public class MovieFileFilter extends FileFilter {

    private static final String[] EXTENSIONS = { ".mov", ".mp4", ".m4v", ".mpg", ".mpeg", ".avi", ".gif" };

    public boolean accept(File f) {
	if (f.isDirectory()) {
	    return true;
	}
	// Lower-casing first makes the match ignore case, while each listed extension must stay lower
	// case to match at all.
	String name = f.getName().toLowerCase();
	for (int i = 0; i < EXTENSIONS.length; i++) {
	    if (name.endsWith(EXTENSIONS[i])) {
		return true;
	    }
	}
	return false;
    }

    public String getDescription() {
	return "Movies (*.mov, *.mp4, *.m4v, *.mpg, *.avi, *.gif)";
    }
}
