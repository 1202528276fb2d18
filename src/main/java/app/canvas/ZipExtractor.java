/*
 * Packs a list of files into a flat zip archive and unpacks zip archives into a directory,
 * optionally only the entry names held in extractFilter. extract and extractFile set that shared
 * per-instance filter before calling unzipFile, which passes to extractArchive; shouldExtract
 * reads it for each entry. The zip and unzip paths return a DownloadResult that stays null when
 * nothing failed; errors become code -1, or -7 for NoStorageSpaceException. The callback variant
 * of zipFiles runs writeZip off the calling thread through AsyncTask.
 */
package app.canvas;

import android.os.AsyncTask;

import app.cache.FileUrls;
import app.download.DownloadResult;
import errors.ErrorLog;
import com.garvarix.passwallet.common.PassStoreCallbacks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import uk.co.obvetia.ravlib.common.exception.NoStorageSpaceException;

public class ZipExtractor extends PassStoreCallbacks {
	
	/**
	 * Null means every entry is written; otherwise only entries whose raw zip name is in the list.
	 * It is instance state, so one extraction must finish before another changes it.
	 */
	public ArrayList<String> extractFilter = null;

	 
    /** Zip the given files into the specified archive */
    public DownloadResult zipFiles(List<String> files,String destZipFile){
        return createZip(files,destZipFile) ;
    }
    
    /**
     * doInBackground zips on a worker thread; onPostExecute hands the callback the archive path
     * and the result, which is null on success.
     */
    public void zipFiles(final List<String> files,final String zipFile, final PassLoadCallback callback) {
		new AsyncTask<Void, Integer, DownloadResult>() {
			@Override
			public DownloadResult doInBackground(Void... params) {
				return zipFiles(files, zipFile);
			}

			@Override
			public void onPostExecute(DownloadResult result) {
				callback.onLoaded(zipFile, result);
			}
		}.execute();
	}
    
    /**
     * The two strings are joined with no separator, so callers passing "" as relativePath get
     * directory itself; the mkdirs outcome is not checked.
     */
    public final void ensureDirectory(final String relativePath, final String directory) {
		File file = new File(directory+relativePath);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
	}
    
    /**
     * Catches anything writeZip lets through, such as runtime exceptions, and maps it to code -1.
     */
    public final DownloadResult createZip(List<String> files,String zipFileName) {
        DownloadResult res = null; 
    	
        try {
			res = writeZip(zipFileName,files);
		} catch (Exception e) {
			e.printStackTrace();
			res = new DownloadResult(-1, TextResolver.resolve(-1));
		}
		return res;
    }

    /** Extract all files from a zip file */
    public DownloadResult extract(String zipFile, String directory) {
    	ensureDirectory("", directory);
    	extractFilter = null;
		return unzipFile(zipFile, directory);
	}

    /** Extract the specified file from the zip file */
	public DownloadResult extractFile(String zipFile, String directory, String itemToUnzip) {
		ensureDirectory("", directory);
		extractFilter = new ArrayList<String>();
		extractFilter.add(itemToUnzip);
		DownloadResult res = unzipFile(zipFile, directory);
		// Resetting the filter makes later calls on this instance extract every entry again.
		extractFilter = null;
		return res;
	}

	public DownloadResult unzipFile(String zipFile, String directory) 
	{
		DownloadResult res = null; 
		File zFile = new File(zipFile);
		try{
			res = extractArchive(zFile, zFile.length(), new File(directory), new String[1]);
		}
		catch (Exception e){
			e.printStackTrace();
			res = new DownloadResult(-1, TextResolver.resolve(-1));
		}
		return res;
	}

	/**
	 * Matching uses the entry name as stored, before slash normalisation, so a filter of "a/b.txt"
	 * does not match an entry stored as "a\b.txt".
	 */
	public boolean shouldExtract(String entryName) {
		// returns whether the specified zip entry should be extracted (present in extractFilter)
		return (extractFilter == null) ? true : extractFilter.contains(entryName);
	}
    
    public final DownloadResult extractArchive(File archive, long expectedSize, File directory, String[] extractedFiles)
	{
		DownloadResult res = null;

		// One 64 KiB buffer is reused for every entry.
		byte[] buffer = new byte[65536];

		FileOutputStream fos = null;
		InputStream in = null;
		ZipFile zip = null;
		try
		{
			zip = new ZipFile(archive);
			String fileName;

			ZipArchiveEntry entry;
			Enumeration<ZipArchiveEntry> e = zip.getEntries();
			while (e.hasMoreElements())
			{
				entry = e.nextElement();

				fileName = FileUrls.fromFileUrl(entry.getName());
				// All slashes should be forward slashes
				fileName = fileName.replace('\\', '/');

				File file = new File(directory, fileName);

				// Example: with directory /data/out, an entry "../x" resolves to /data/x, fails
				// the check, and the IOException aborts the loop with code -1; files written
				// before it stay on disk.
				if (!isInsideDirectory(directory, file))
				{
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}

				if (entry.isDirectory())
				{
					(new File(fileName)).mkdirs();
					continue;
				}

				// extract the directory part if any
				if (fileName.endsWith("/"))
				{
					if (!file.isDirectory() && !file.mkdirs())
					{						
						ErrorLog.log("ZipHelper", "Error creating temp directory:" + file.getPath());
						// The failure is recorded but the loop continues with the next entry.
						res = new DownloadResult(-1, TextResolver.resolve(-1));
					}
					continue;
				}
				else 
				{
					int slashIndex = fileName.indexOf('/');

					if (slashIndex != -1)
					{
						File dirs = file.getParentFile();

						// Parent folders are created only for names containing a slash; top-level
						// files go straight into directory.
						if (!dirs.isDirectory() && !dirs.mkdirs())
						{							
							ErrorLog.log("ZipHelper", "Error creating temp directory:" + dirs.getPath());
							res = new DownloadResult(-1, TextResolver.resolve(-1));
						}
					}
				}
				boolean extract = shouldExtract(entry.getName());
				
				try
				{
					int rb;
					// Filtered-out entries get no output stream; their data is still read and
					// discarded, and the null check in finally skips the close.
					fos =  extract ? new FileOutputStream(file) : null;
					in = zip.getInputStream(entry);
					while ((rb = in.read(buffer)) != -1)
					{
						if (rb > 0)
						{
							if( extract ) {
								fos.write(buffer, 0, rb);	
							}							
						}
					}
				}
				finally
				{
					if(fos != null)
					{
						fos.close();
					}
				}				
			}
		}
		catch (NoStorageSpaceException e )
		{
			ErrorLog.log("ZipHelper", "unzip "+ e);
			res = new DownloadResult(-7, TextResolver.resolve(-7));
			ErrorLog.log("ZipHelper","ERR_UNZIP_FAILED : " + "ERR_FILE_LOW_STORAGE_SPACE " + e.getMessage());
		} 
		
		catch (IOException e)
		{
			ErrorLog.log("ZipHelper", "unzip "+ e);
			res = new DownloadResult(-1, TextResolver.resolve(-1));		
			ErrorLog.log("ZipHelper","ERR_UNZIP_FAILED : " + "IOException " + e.getMessage());
		} 
		finally
		{		 
			// The archive is closed on success and on every caught error; a close failure is only
			// logged.
			if (zip != null)
			{
				try
				{
					zip.close();
				}
				catch (IOException e)
				{					
					ErrorLog.log("ZipHelper", "Error closing zip file");
				}
			}
		}		
		return res;
	}
    
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
		// An empty directory path is treated as the filesystem root so the canonical comparison
		// has a real base.
		File base = directory.getPath().length() == 0 ? new File(File.separator) : directory;
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops /data/out2 from counting as inside /data/out.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

    public DownloadResult writeZip(String output, List<String> Files){
		ZipOutputStream zos = null;
		DownloadResult res = null; 
		try
		{
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
			
			final int BUFFER = 4096;			
			BufferedInputStream bis;
	        byte data[]; 
	         		
			for(int i=0; i < Files.size(); i++) {				
			
				// Paths that do not exist are skipped without any error.
				if(new File(Files.get(i)).exists()) {
		        
			        // Create a buffer for reading the files
					data = new byte[BUFFER];
				          
					// create a new FileInputStream for each file to be compressed                
					FileInputStream fi = new FileInputStream(Files.get(i));
		            bis = new BufferedInputStream(fi, BUFFER);      
		            
			        // add a new ZipEntry to the ZipOutputStream
			        ZipEntry entry = new ZipEntry(Files.get(i).substring(Files.get(i).lastIndexOf("/")+1));
		            zos.putNextEntry(entry);
		            
		            // read data to the end of the source file and write it to the zip file
		            int count;
		            // Each pass copies up to 4096 bytes; read returns -1 only at the end of the
		            // source file.
		            while((count = bis.read(data, 0, BUFFER)) != -1) {          
		                zos.write(data, 0, count);
		            }
		            
		            // close the current source file
		            bis.close();
				}
			}
			// close the ZipOutputStream
            zos.close();
        }
		catch (NoStorageSpaceException e )
		{
			ErrorLog.log("ZipHelper", "unzip "+ e);
			res = new DownloadResult(-7, TextResolver.resolve(-7) );
			ErrorLog.log("ZipHelper","ERR_ZIP_FAILED : " + "ERR_FILE_LOW_STORAGE_SPACE " + e.getMessage());
		} 
		
        catch (IOException e)
		{
			ErrorLog.log("ZipHelper", "unzip "+ e);
			res = new DownloadResult(-1, TextResolver.resolve(-1));
			ErrorLog.log("ZipHelper","ERR_ZIP_FAILED : " + "IOException " + e.getMessage());
		}        
		
        finally{
            // The stream may already be closed on the success path; this close covers the error
            // paths.
            try{
                if (zos != null) {
                	zos.close();
                }                         
            }
            catch (IOException e) {
                ErrorLog.log("ZipHelper", "Error closing zip file");
            }
        }
        return res;
	}
}
