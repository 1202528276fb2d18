/*
 * Wraps a java.io.File built from a plain path or a file URI, with size, free-space, symlink,
 * listing and read/write helpers on it. Write helpers log IO failures and pass them to
 * NoStorageSpaceException.throwIfOutOfSpace, with a flag that tells a write failure from a read or
 * open failure. copyFrom goes through copyFromSkipping into writeStream, which also closes the
 * stream it is given. The no-argument constructor leaves file null, and only exists, moveTo and
 * makeDirs check for that.
 */
package app.text;

import android.net.Uri;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import files.BaseFile;
import errors.ErrorLog;
import logging.Logger;
import uk.co.obvetia.ravlib.common.exception.NoStorageSpaceException;

public class LocalFile extends BaseFile
{
	public File file = null;
	
	/**
	 * Create a LocalFile object associated with a file on the local storage system.
	 * Note: if the file does not exist, the object will exist but can't be used for anything much.
	 * @param	path	The path to the file to be referenced.
	 */
	public LocalFile(String path)
	{
		Uri u = Uri.parse(path);
		String filePath = path.startsWith("/") ? path : u.getPath();
		if (filePath == null) {
			String append = stripFileScheme(path).replace(":", "%3a");
			Uri temp = Uri.parse( append );
			filePath = temp.getPath();	
		}
		file = new File(filePath);
	}
	
	public static String stripFileScheme(String path) {
		if (path.regionMatches(true, 0, "file://", 0, 7)) {
			path = path.substring(7);
	    }
	    return path;
	}
	
	public LocalFile()
	{
		
	}
	
	public boolean moveTo(LocalFile dest)
	{
		if (file != null)
		{
			return file.renameTo(dest.file);
		}
		return false;
	}
	
	public long getLength()
	{
		return file.length();
	}
	
	public void writeText(String str)
	{
		try
		{
			// Text is written only when this call creates the file; an existing file is left
			// untouched and no error is reported.
			if (!exists())
			{
				if (file.createNewFile())
				{
					FileWriter fw = new FileWriter(file);
					fw.write(str);
					fw.close();
				}
			}
		}
		catch (java.io.IOException e)
		{
			ErrorLog.log("RavFile", "writeData() failed - " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static long getFreeSpace( String path )
	{
	    // Strip the file scheme off
        path = stripFileScheme( path );
	    
		File f = new File(path);
		StatFs fs = null;
		
		// Navigate up the folder structure until we find one that actually exists.
		while( f != null) {			
			if (f.exists())	{
				fs = new StatFs(f.getPath());
				break;				
			} else {
				f = f.getParentFile();
			}
		}
		
		long total = 0;
		if (fs != null) {
			long blocksize = fs.getBlockSize();
			long blocks = fs.getAvailableBlocks();
			// Available blocks, not total blocks, times the block size, with both held as long
			// before multiplying.
			total = blocks * blocksize; 
		}
		
		return total;
	}
	
	/** Check if the file is a symbolic link in UNIX.
	 *
	 * @return true if the file is a symbolic link
	 */    
	public static boolean isSymbolicLink(File file) throws IOException {        

		// Resolving the parent first means only the last path element decides; for /a/b where a is
		// a link and b is a plain file, the result is false.
		if (file.getParent() != null) {
			File canon;
			canon = file.getParentFile().getCanonicalFile();
			file = new File(canon, file.getName());
		}
		return !file.getCanonicalFile().equals(file.getAbsoluteFile());
	}
	
	public void writeBytes(byte[] data) {
		boolean isWriteError = false;
		BufferedOutputStream bos;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// The flag is true only around the write call, so failures while opening, flushing or
			// closing are passed as non-write errors.
			isWriteError = true;
			bos.write(data);
			isWriteError = false;
			bos.flush();
			bos.close();	
		} catch(IOException ioe) {
			 ErrorLog.log("RavFile", "writeData() failed - " + ioe.getMessage());
			 ioe.printStackTrace();
			 NoStorageSpaceException.throwIfOutOfSpace(ioe, isWriteError, file.getAbsolutePath(), data.length);	
		}
	}
	
	public boolean writeStream(InputStream in) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		boolean isWriteError = false;
		try {
			bis = new BufferedInputStream(in);
			bos = new BufferedOutputStream(new FileOutputStream(file));
			int bytesRead;
			byte[] byteArray = new byte[1024];
			
			while (true)
			{
				// a failure here is a read error
				isWriteError = false;
				bytesRead = bis.read(byteArray);
				// from here on a failure is a write error
				isWriteError = true;
				
				if (bytesRead == -1)
					break;
				
				bos.write(byteArray, 0, bytesRead);
			}
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// The buffer size, 1024, is reported as the amount being written; if no exception is
			// thrown here, the method returns false.
			NoStorageSpaceException.throwIfOutOfSpace(e, isWriteError, file.getAbsolutePath(), 1024);
			return false;
		} finally {
			if (bis != null) { try { bis.close(); } catch (Exception e) {}};
			if (bos != null) { try { bos.close(); } catch (Exception e) {}};
			// The caller's stream is closed as well, so callers must not reuse it after this call.
			if (in != null ) { try { in.close();  } catch (Exception e) {}};

		}
		return true;
	}
	
	public void release() {	
	}
	
	public boolean copyFrom(LocalFile source) throws IOException {
		return copyFromSkipping(source, 0);
	}
	
	public boolean copyFromSkipping(LocalFile source, int skipping) throws IOException {
		BufferedInputStream bis = null;
		boolean wroteSuccessfully = false;
		try
		{
			bis = new BufferedInputStream(new FileInputStream(source.file));
			
			// Skipped source bytes are never copied; for example, skipping 4 drops a 4-byte
			// header, and copyFrom passes 0.
			bis.skip(skipping);
			wroteSuccessfully = writeStream(bis); 
		}
		finally
		{
			if (bis != null)
				try {bis.close();} catch (IOException e){e.printStackTrace();}
		}
		return wroteSuccessfully;
	}
	
	public boolean deleteFile() {
		return file.delete();
	}
	
	public boolean exists() {
		if (file != null)
			return file.exists();
		else return false;
	}
	
	public String getAbsolutePath2() {
		return file.getAbsolutePath();
	}
	
	public String getCanonicalPath() {
		try {
			return file.getCanonicalPath();
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getParentPath() {
		String path = file.getAbsolutePath();
		// The trailing slash is kept, so "/a/b.txt" gives "/a/"; a path with no slash comes back
		// whole.
		int slash = path.lastIndexOf('/');
		if (slash != -1)
			path = path.substring(0,slash+1);
		return path;
	}
	
	public InputStream openInputStream() {
		InputStream bis = null;
		
		try {
			// Null is returned when the file can't be opened, so callers must check.
			bis = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		};
		
		return bis;
	}
	
	public long getLastModified() {
		return file.lastModified();
	}
	
	public String getName() {
		return file.getName();
	}

	public OutputStream openOutputStream() {
		OutputStream os = null;
		
		try {
			// As with openInputStream, null is returned on failure; an existing file is truncated
			// on opening.
			os =  new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return os;
	}
	
	@Override
	public String toString() {
		return file.getAbsolutePath();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isSymlink() {
		try {
			// Any IOException during canonicalizing is reported as not a link.
			return this.isSymbolicLink(file);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}	
	}

	public LocalFile[] listFiles() {
		File[] fc = null;
		try
		{
			fc = file.listFiles();
		}
		catch (OutOfMemoryError e)
		{
			Logger.error("RavFile", "OutOfMemoryError reading contents of '" + file.getAbsolutePath() + "'");
			e.printStackTrace();
		}
		int failCount = 0;
		LocalFile[] localFiles = null;
		// A null result from listFiles, whether the file is not a directory, the read failed or
		// OutOfMemoryError was caught, gives an empty array.
		if (fc != null)
		{
			localFiles = new LocalFile[fc.length];
			for (int i = 0; i < fc.length; i++)
			{
				try
				{
					// Entries with no path, or that throw, are skipped and later ones shift down;
					// with 3 entries and the second failing, the result holds entries 0 and 2.
					String path = fc[i].getAbsolutePath();
					if (path != null)
						localFiles[i-failCount] = new LocalFile(path);
					else failCount++;
				}
				catch (NullPointerException e)
				{
					failCount++;
				}
			}
		}
		else
		{
			localFiles = new LocalFile[0];
		}
		
		if (failCount > 0)
		{
			int filecount = fc.length - failCount;
			LocalFile[] localFilesCopy = new LocalFile[filecount];
			System.arraycopy(localFiles, 0, localFilesCopy, 0, filecount);
			return localFilesCopy;
		}
		else
			return localFiles;

	}

	public boolean makeDirs() {
		
		if (file != null)
			return file.mkdirs();
		else return false;
	}
	
}
