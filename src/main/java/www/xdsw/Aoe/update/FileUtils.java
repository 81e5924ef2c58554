/*
 * Streams one downloaded file into the update's save directory and reports progress through the
 * shared Update object. It then unpacks the file when its record says it is compressed, and
 * records it in the tag file.
 */
package www.xdsw.Aoe.update;

import android.app.Activity;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	public Update mUpdate;
	public Activity mContext;
	
    /**
     * mUpdate must be set before use. path is relative to mSavePath and is created first when
     * non-empty. Returns the written file, or null if any step throws.
     */
    public File write2SDFromInput(String path, FileRecord pRecord, InputStream input)
    {
        File file = null;
        OutputStream output = null;        
        try{
            if (path.length()>0)
            	mUpdate.creatSDDir(path);
            file = mUpdate.creatSDFile(path + pRecord.mZipFileName);
            output = new FileOutputStream(file);
            byte[] buffer = new byte [ 4096 ];
        	int nLen;
        	
        	// mDownedSize counts only this file and is reset here, while mAllDownedSize keeps
        	// growing across files. Each chunk sends message 1 so a handler can redraw both.
        	mUpdate.mDownedSize = 0;
        	
            while ((nLen = input.read(buffer))!=-1) {
            	if ( nLen > 0 )
            	{
                    output.write(buffer, 0, nLen);
                    mUpdate.mDownedSize += nLen;
                    mUpdate.mAllDownedSize += nLen;
                    mUpdate.sendMsg(1);            		
            	}
            	
                // Pausing 4 ms per read means a 1 MB file read in 4096-byte chunks (256 reads)
                // spends at least about a second sleeping.
                SystemClock.sleep(4);
            }
            output.flush();

            if (pRecord.mNeedUnZip == 1 )
            {
            	Zip.upZipFileEx(file,mUpdate.mSavePath + path + pRecord.mFileName);
            	
            	mUpdate.SaveTagInfo(pRecord);

            	if ( mUpdate.isFileExist(pRecord.mFileName) )
                   	mUpdate.SaveTagInfo(pRecord);
            	else
            		Zip.upZipFileEx(file,mUpdate.mSavePath + path + pRecord.mFileName);                    	
            }
            else
            {
            	mUpdate.SaveTagInfo(pRecord);
            }
            
            // The compressed copy is removed once unpacked. An uncompressed download already
            // carries its final name, so it stays.
            if ( pRecord.mNeedUnZip == 1 )	//如果是需要解压的，则Zip格式文件在解压后删除
            {
            	file.delete();
            }
        }catch(Exception e){
            e.printStackTrace();
            file = null;
        }
        finally{
            try{
                // output is still null if file creation threw; close then throws, and that is
                // caught here.
                output.close();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return file;
}

}
