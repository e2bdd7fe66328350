package fr.belmerix.gind.commons.utils.io.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class ZipUtil {

	/**
	 * Unpacks the archive into dir and returns the top folder it made (dir itself when the entries
	 * lie at the archive's root).
	 */
	public static File unZip(InputStream in, File dir) throws IOException {
		File top = null;
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File file = new File(dir, entry.getName());
				if (top == null) {
					int slash = entry.getName().indexOf('/');
					top = slash > 0 ? new File(dir, entry.getName().substring(0, slash)) : dir;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					FileUtils.copyToFile(zip, file);
				}
			}
		}
		return top;
	}
}
