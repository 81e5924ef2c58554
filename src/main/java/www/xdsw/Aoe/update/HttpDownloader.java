/*
 * Fetches text and files over HTTP for an Update. GetUpdateServer returns the first line at an
 * address, download adds a FileRecord to mUpdate's file list for each non-blank line, and downFile
 * streams one file through FileUtils into path. Failures come back as null or -1 rather than as
 * exceptions.
 */
package www.xdsw.Aoe.update;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class HttpDownloader {
	public Activity mContext;
	public Update mUpdate;
	
	public String GetUpdateServer(String urlStr)
	{
		try{
			BufferedReader reader = getReader(urlStr);
			String line = reader.readLine();
			reader.close();
			return line;
		}catch(Exception e){
			return null;
		}
	}
	
	public int download(String urlStr)
	{
		try{
			BufferedReader reader = getReader(urlStr);
			String line;
			// Records are appended to the existing list, so on a failure part way the lines read
			// so far stay in it.
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0)
					mUpdate.mFileList.mList.add(new FileRecord(line));
			}
			reader.close();
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	public int downFile(String urlStr, String path, FileRecord pRecord)
	{
		try{
			InputStream input = new URL(urlStr).openStream();
			FileUtils fileUtils = new FileUtils();
			fileUtils.mUpdate = mUpdate;
			fileUtils.mContext = mContext;
			File file = fileUtils.write2SDFromInput(path, pRecord, input);
			input.close();
			// FileUtils signals a failed write with null, which is reported like a network error.
			if (file == null)
				return -1;
		}catch(Exception e){
			return -1;
		}
		return 0;
	}
	
	private BufferedReader getReader(String urlStr) throws IOException
	{
		return new BufferedReader(new InputStreamReader(new URL(urlStr).openStream()));
	}
}
