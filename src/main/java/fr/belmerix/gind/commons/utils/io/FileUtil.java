/*
 * Thin static wrappers over Commons IO: a recursive file listing returned as a mutable list,
 * extension lookup, and recursive directory deletion.
 */
package fr.belmerix.gind.commons.utils.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileUtil {

	public static List<File> getAllFiles(File dir) {
		// With a null extension filter and recursion on, every file in all subfolders is returned,
		// but not the folders themselves.
		return new ArrayList<File>(FileUtils.listFiles(dir, null, true));
	}

	public static String getExtension(String name) {
		return FilenameUtils.getExtension(name);
	}

	public static void deleteDirectory(File dir) throws IOException {
		FileUtils.deleteDirectory(dir);
	}
}
