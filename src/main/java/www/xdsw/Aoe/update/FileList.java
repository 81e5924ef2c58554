/*
 * Holds the file records read from the server's list; Has matches a record by equal name and
 * version.
 */
package www.xdsw.Aoe.update;

import java.util.ArrayList;

public class FileList {
	public ArrayList<FileRecord> mList = new ArrayList<FileRecord>();
	
	public boolean Has(FileRecord pRecord)
	{
		for (FileRecord aRecord : mList)
		{
			if (aRecord.mFileName.equals(pRecord.mFileName) && aRecord.mVersion == pRecord.mVersion)
				return true;
		}
		return false;
	}
}
