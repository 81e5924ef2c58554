/*
 * Runs an update pass. It asks a server which list to fetch, downloads that list, and compares
 * each record with mAPKVersion and with what the local tag file says was finished. It then
 * downloads whatever is missing. Outcomes and progress go out as integer codes through
 * mMsgHandler, which must be set before Run. The tag file in the app's files directory holds a
 * 4-byte version followed by one record per completed file. A pass that downloads anything
 * recreates it, and SaveTagInfo appends to it as files finish.
 */
package www.xdsw.Aoe.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Update {
	public Activity mContext;
	public FileList mFileList;
	public FileList mSavedFileList = new FileList();
	public String mSavePath;
	public int mDownFileIndex;
	public int mDowningFileSize;
	/**
	 * Bytes of the current file so far. mAllDownedSize totals the pass and mAllWillDownSize is the
	 * planned total.
	 */
	public int mDownedSize;
	public int mAllDownedSize;
	public int mAllWillDownSize;
	public int mDownFileCount;
	public Handler mMsgHandler;
	public int mAPKVersion = 2327;			//与之比较的版本号，可以为apk的版本号
	public int mAPKLang = 1;				//与之比较的语言版本号
	public int mCurVersion = mAPKVersion;	//比较完成的版本号
	public int mNeedUpdateFileCount;
	public String mStrRootURL;
	public String mTagFileName = "mTag.vs";
	public File mTagFile = null;
    /**
     * Open only while Run writes the tag file. SaveTagInfo writes through it, so Run must open it
     * first.
     */
    OutputStream mTagOutput = null;
    
    /**
     * When true, Run takes the whole server reply as the root URL, sends -3 and downloads nothing.
     */
    public boolean mIsAllUpdate = false;

	public Update (Activity pContext)
	{
		mContext = pContext;
        mSavePath = mContext.getFilesDir().getAbsolutePath()+"/";

	}
	
	  /**
	   * Passing null managers makes the TLS context use the platform defaults. Its socket factory
	   * then becomes the default for later HttpsURLConnection instances. Failures are only
	   * printed.
	   */
	  private static void installDefaultTrustManagers() {
		    // Install the platform's default trust managers
		    try {
		      SSLContext sc = SSLContext.getInstance("TLS");
		      sc.init(null, null, new SecureRandom());
		      HttpsURLConnection
		          .setDefaultSSLSocketFactory(sc.getSocketFactory());
		    } catch (Exception e) {
		      e.printStackTrace();
		    } 
		  }
	
	/**
	 * Codes sent: -2 means no usable server reply, -1 means the list or a file failed, -3 means
	 * full update, 3 means the list is loaded, 0 means per-file progress, and 2 means up to date
	 * or finished.
	 */
	public void Run()
	{
		String strAppList="";
		String strURL;
		HttpDownloader httpDownloader = new HttpDownloader();
		httpDownloader.mContext = mContext;
		httpDownloader.mUpdate = this;
		
        SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss");
        Date curDate = new Date();
        // rn is the current time as MMddHHmmss. It is added as a query parameter so each request
        // URL differs.
        String rn = formatter.format(curDate);
        
        strAppList = httpDownloader.GetUpdateServer("http://updates.example/aoe20/Version/updateSeverList300.php?nV="+ String.valueOf(mAPKVersion) + "&nLV=" + String.valueOf(mAPKLang)+"&rn="+rn);
        if ( strAppList == null )
        {
            // A null reply from the first server falls back to a second address with the same
            // query.
            strAppList = httpDownloader.GetUpdateServer("http://203.0.113.10/aoe20/Version/updateSeverList300.php?nV="+ String.valueOf(mAPKVersion) + "&nLV=" + String.valueOf(mAPKLang)+"&rn="+rn);
            if ( strAppList == null )
            {
            	sendMsg(-2);			//可能是网络出了问题
            	return;
            }
        }
        
        if ( mIsAllUpdate == true )
        {
        	mStrRootURL = strAppList;
			sendMsg(-3);			//完全更新
        }
        else
        {
	        if ( "NoUpdate".equals(strAppList) )
	        {
				sendMsg(2);			//已是最新的了
				return;
	        }
	        
	        // The reply must be at least "root,listName". For example, "R/,files.txt" gives root
	        // "R/" and list URL "R/files.txt".
	        String strPath[] = strAppList.split(",");
	        if ( strPath.length < 2 )
	        {
	        	sendMsg(-2);			//可能是网络出了问题
	        	return;
	        }
	        
	        mStrRootURL = strPath[0];
	        strURL = strPath[0] + strPath [1];
	        
	        // A missing or short tag file reads as 0. A stored version different from mAPKVersion
	        // causes every plain file in the save directory to be deleted before downloading.
	        int nSavedAPKVersion = ReadTagInfo();
	        
	        if ( nSavedAPKVersion != mAPKVersion )
	        {
	        	DeleteAllFiles(mSavePath);
	        }
	        
	        // mFileList is replaced by an empty list just before the download and is read right
	        // after it.
	        mFileList = new FileList(); 
    			
	        if ( httpDownloader.download(strURL) == -1 )
	        {
	        	sendMsg(-1);
	        	return;
	        }

	        mDownFileCount = mFileList.mList.size();
	        mAllWillDownSize = 0;
	        
	        int nMaxNewVersion = mAPKVersion;
	        int i;
	        FileRecord pRecord;
	        // Counts files newer than mAPKVersion that are absent locally or not marked complete
	        // in the old tag file. For example, versions 2300, 2330 and 2400 against 2327 count at
	        // most two files, and mCurVersion becomes 2400.
	        for ( i = 0; i < mFileList.mList.size(); i++ )
	        {
	        	pRecord = mFileList.mList.get(i);
	        	if ( pRecord.mVersion > mAPKVersion )
	        	{
        			if ( !isFileExist(pRecord.mFileName) ||			//本地没有
        					!mSavedFileList.Has(pRecord)  )			//保存退出时没有下载好
        			{
		        		mNeedUpdateFileCount++;
	        			mAllWillDownSize += pRecord.mFileSize;
        			}
	        	}
	        	
	        	if ( pRecord.mVersion > nMaxNewVersion )
	        	{
	        		nMaxNewVersion = pRecord.mVersion;
	        	}
	        }
	        
	        mCurVersion = nMaxNewVersion;
	        
	        sendMsg(3);		//开始下载列表文件
	        
	        //开始下载文件
	        mAllDownedSize = 0;
	        
	        if ( mNeedUpdateFileCount > 0 ) 
	        {
		        try {
		        	// Opening a FileOutputStream truncates the tag file, which restarts with the
		        	// current version. Records are appended again as the loop passes them, so an
		        	// interrupted pass keeps only files confirmed so far.
		        	mTagFile = creatSDFile(mTagFileName);
		            mTagOutput = new FileOutputStream(mTagFile);
		        	byte[] buf = Int2Byte(mAPKVersion);
		        	mTagOutput.write(buf,0,4);

		            for ( i = 0; i < mFileList.mList.size(); i++ )
		            {
		            	pRecord = mFileList.mList.get(i);
        	            
		            	mDownFileIndex = i;
		            	mDowningFileSize = pRecord.mFileSize;
		            
		                // 开始下载
		            	if ( pRecord.mVersion <= mAPKVersion )		//版本太老
		            	{
		            		mDownedSize = mDowningFileSize;
	    	        	    sendMsg(0);
		            		SaveTagInfo(pRecord);
		            		continue;
		            	}
		            	
    		            if ( isFileExist(pRecord.mFileName) &&		//保存退出时已下载好
    		            		mSavedFileList.Has(pRecord)  )			
    		            {
    		            	mDownedSize = mDowningFileSize;
    	        	        sendMsg(0);
    		            	SaveTagInfo(pRecord);
    		            }
    		            else
    		            {
		            	mDownedSize = 0;
	        	        sendMsg(0);
	                    // Compressed files are requested under mZipFileName, which for line-parsed
	                    // records includes the ?a= time parameter. The empty second argument means
	                    // no sub-path under mSavePath.
	                    int result = httpDownloader.downFile(mStrRootURL + pRecord.mZipFileName, "", pRecord);
		                if(result == -1){
		        	        sendMsg(-1);
		        	        return;
		                }
    		            }
		            	
		            	// Reached after a skip or a successful download: progress is set to the
		            	// full size and the record is appended.
		            	mDownedSize = mDowningFileSize;
	        	        sendMsg(0);
	        	        SaveTagInfo(pRecord);
		            }
		            
 	    	       sendMsg(2);		// 下载完成
		        }
		        catch(Exception e)
		        {
		        	// Any exception while writing the tag or downloading sends -1. The tag stream
		        	// is closed either way.
		        	sendMsg(-1);
		        }
		        finally
		        {
		        	try
		        	{
			        	mTagOutput.close();	        		
		            }
		        	catch(Exception e)
		        	{
		        		
		        	}
		        }
	        }
	        else
	        {
	        	//重新写一下
	        	if ( nSavedAPKVersion != mAPKVersion )
	        	{
			        // Nothing needs downloading, but the files were just deleted for a version
			        // change. The tag file is therefore reset to hold only the new version.
			        try {
			        	mTagFile = creatSDFile(mTagFileName);
			            mTagOutput = new FileOutputStream(mTagFile);
			        	byte[] buf = Int2Byte(mAPKVersion);
			        	mTagOutput.write(buf,0,4);
		            }
		        	catch(Exception e)
		        	{
		        		
		        	}
			        finally
			        {
			        	try
			        	{
				        	mTagOutput.close();	        		
			            }
			        	catch(Exception e)
			        	{
			        		
			            }
		            }
	        	}
 	    	    sendMsg(2);		// 下载完成
	        }
        }
	}
	
	/**
	 * Parses the tag file: a 4-byte version, then records of name length, name bytes, version,
	 * size and completion marker, with every int taking 4 bytes. Records whose marker is 123456 go
	 * into mSavedFileList. A truncated record ends the loop. Returns the stored version, or 0 when
	 * the file is missing, shorter than 4 bytes or unreadable.
	 */
	public int ReadTagInfo()
	{
		FileInputStream inStream = null;
		int nFileSize = 0;
		int nPos = 0;
		int nAPKVersion = 0;
		
		try{
        	File file = new File(mSavePath+mTagFileName);
        	if ( !file.exists() )
        		return 0;
        	
            inStream = new FileInputStream(file);
            // available() is taken as the file length. nPos tracks how much has been consumed, so
            // each field is bounds-checked before it is read.
            nFileSize = inStream.available();
            
            byte[] buf = new byte [ 100 ];
            byte[] pBuff;
            
            if ( nFileSize - nPos < 4 )
            {
            	return 0;
            }
            
            //first bytes is apk version
            inStream.read(buf,0,4);
            nPos += 4;
            
            nAPKVersion = Byte2Int(buf);
            while(true)
            {
            	FileRecord aFileDesc = new FileRecord();
            	
                //文件名长度
                if ( nFileSize - nPos < 4 )
                {
                	break;
                }
                
                inStream.read(buf,0,4);
                nPos += 4;
                int aLen = Byte2Int(buf);
                
                //文件名
                if ( nFileSize - nPos < aLen )
                {
                	break;
                }
                pBuff = new byte [ aLen ];
                inStream.read(pBuff,0,aLen);
                nPos += aLen;
                aFileDesc.mFileName = new String (pBuff);
 
                //文件版本号
                if ( nFileSize - nPos < 4 )
                {
                	break;
                }
                inStream.read(buf,0,4);
                nPos += 4;
                aFileDesc.mVersion = Byte2Int(buf);
                
                //文件大小
                if ( nFileSize - nPos < 4 )
                {
                	break;
                }
                inStream.read(buf,0,4);
                nPos += 4;
                aFileDesc.mFileSize = Byte2Int(buf);
                
                //文件是否保存完成
                if ( nFileSize - nPos < 4 )
                {
                	break;
                }
                inStream.read(buf,0,4);
                nPos += 4;
                if ( Byte2Int(buf) == 123456 )
                	mSavedFileList.mList.add(aFileDesc);

            }
            
        }catch(Exception e){
        } 
        finally
        {
        	try
        	{
        		inStream.close();	        		
            }
        	catch(Exception e)
        	{
        		
        	}
        }
        
		return nAPKVersion;
	}
	
	/**
	 * Appends one record in the layout ReadTagInfo expects, always with marker 123456, then
	 * flushes so the record survives if the process stops mid-pass. Needs mTagOutput open, and
	 * write errors are ignored.
	 */
	public void SaveTagInfo(FileRecord pRecord)
	{
		try
		{
            int i = pRecord.mFileName.getBytes().length;
        	byte[] buf = Int2Byte(i);
        	mTagOutput.write(buf,0,4);
        
        	//写文件名
        	i = pRecord.mFileName.getBytes().length;
        	mTagOutput.write(pRecord.mFileName.getBytes(),0,i);

        	//写文件版本号
        	i = pRecord.mVersion;
        	buf = Int2Byte(i);
        	mTagOutput.write(buf,0,4);
        
        	//写文件大小
        	i = pRecord.mFileSize;
        	buf = Int2Byte(i);
        	mTagOutput.write(buf,0,4);
        
        	//写已下载完成标志
        	i = 123456;//完成标志
        	buf = Int2Byte(i);
        	mTagOutput.write(buf,0,4);
        		            	
        	mTagOutput.flush();            	
		} catch(Exception e)
        {
        	
        }		
	}
	
    /**
     * DataOutputStream writes big-endian, so 2327 becomes the bytes 00 00 09 17. The result is 4
     * bytes long.
     */
    public byte[] Int2Byte ( int i)
    {
    	byte[] pRe = null;
    	try{
    	ByteArrayOutputStream boutput = new ByteArrayOutputStream();
    	DataOutputStream doutput = new DataOutputStream(boutput);
    		doutput.writeInt(i);    		
    		pRe = boutput.toByteArray();
    	}catch(Exception e)
    	{
        		
    	}
    	
    	return pRe;
    }
    
    /**
     * Reads the first 4 bytes as a big-endian int. A shorter array throws inside, and the method
     * returns 0.
     */
    public int Byte2Int (byte[] buf)
    {
    	int nRet = 0;
    	
    	try{
    	ByteArrayInputStream bintput = new ByteArrayInputStream(buf);
    	DataInputStream dintput = new DataInputStream(bintput);
    		
    		nRet = dintput.readInt();    		
    	}catch(Exception e)
    	{
    		
    	}

    	return nRet;
    }
	
    /**
     * The code travels in msg.what. mMsgHandler must already be set, or this call throws.
     */
    public void sendMsg(int flag){  
    	  
        Message msg = new Message();  
        msg.what = flag;  
        mMsgHandler.sendMessage(msg);  
   
    }  
    
    /**
     * Resolves the name under mSavePath and throws IOException when its canonical path leaves that
     * directory, as "../x" would. An existing file is left as is.
     */
    public File creatSDFile(String fileName) throws IOException {
        File file = new File(mSavePath + fileName);
        checkInSavePath(file);
        file.createNewFile();
        return file;
    }

    private void checkInSavePath(File file) throws IOException {
        // The trailing separator stops a sibling directory such as "files2" from passing a prefix
        // test against "files".
        String base = new File(mSavePath).getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("File outside save path: " + file.getPath());
        }
    }

    /**
     * mkdirs also creates missing parents. Its result is ignored, so an existing directory is
     * fine.
     */
    public File creatSDDir(String dirName) {
        File dir = new File(mSavePath + dirName);
        dir.mkdirs();
        return dir;
    }
    
    public boolean isFileExist(String fileName){
        File file = new File(mSavePath + fileName);
        return file.exists();
    }
    
    /**
     * Deletes only regular files directly inside mSavePath. Subdirectories and their contents are
     * kept.
     */
    private void  DeleteAllFiles(String path)
    {
        File savePath = new File(mSavePath);
        File[] files = savePath.listFiles();
        int i;
        
        for ( i = 0; i < files.length; i++ )
        {
        	File file = files[i];
        	if ( file.isFile() )
        	{
        		try {
        			file.delete();
        		} catch ( Exception e )
        		{        			
        	    }        			        		
        		continue;
        	}
        	
        	
        	if ( file.getAbsolutePath().contains(".thumnail") )
        	{
        	}
        }
    }
}
