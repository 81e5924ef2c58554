/*
 * Describes one file the updater handles: its name, version, size, whether it arrives compressed,
 * and the name to fetch it under. A record is built either from given values or from one
 * comma-separated line. In both cases the fetch name gains ".z" only when the unzip flag is 1.
 */
package www.xdsw.Aoe.update;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileRecord {
	public String mFileName;
	public String mZipFileName;
	public int mVersion;
	public int mFileSize;
	public int mNeedUnZip;
	
	public FileRecord()
	{
	}
	
	public FileRecord (String aFileName,int nVersion,int nFileSize,int nNeedUnZip)
	{
		mFileName = aFileName;
		if (nNeedUnZip == 1 )
		{
			mZipFileName = mFileName+".z";
		}
		else
		{
			mZipFileName = mFileName;
		}
		mVersion = nVersion;
		mFileSize = nFileSize;
		mNeedUnZip = nNeedUnZip;
	}
	
	public FileRecord (String strAll)
	{
        SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss");
        Date curDate = new Date();
        String rn = formatter.format(curDate);
        
		String values[];
		
		values = strAll.split(",");
		
		// For example, "data/a.png,2400,1024" has no fourth field, so mNeedUnZip defaults to 1 and
		// the fetch name becomes "data/a.png.z?a=" plus the current MMddHHmmss time. A line with
		// fewer than three fields leaves every field unset.
		if (values.length >= 3)
		{
			mFileName = values[0];
			mVersion = Integer.parseInt(values[1]);
			mFileSize = Integer.parseInt(values[2]);
			
			if (values.length > 3 )
				mNeedUnZip = Integer.parseInt(values[3]);
			else
				mNeedUnZip = 1;
			
			if (mNeedUnZip == 1 )
			{
				mZipFileName = mFileName+".z?a="+rn;
			}
			else
			{
				mZipFileName = mFileName;
			}
		}
	}
}
