/*
 * Extracts the first entry of a zip archive into the file at targetPath, whatever that entry is
 * named; any later entries are ignored.
 */
package www.xdsw.Aoe.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

public class Zip {
	public static void upZipFileEx(File zipFile, String targetPath) throws IOException
	{
		ZipInputStream input = new ZipInputStream(new FileInputStream(zipFile));
		try{
			// If the archive has no entry, read returns -1 at once and an empty target file is
			// written.
			input.getNextEntry();
			OutputStream output = new FileOutputStream(targetPath);
			byte[] buffer = new byte [ 4096 ];
			int nLen;
			while ((nLen = input.read(buffer))!=-1) {
				output.write(buffer, 0, nLen);
			}
			output.close();
		}
		finally{
			input.close();
		}
	}
}
