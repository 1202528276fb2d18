/*
 * Keeps each file readable either in a plain form at a path or in an encrypted form at that path
 * plus a suffix, and converts between the two. A shared engine, built lazily, holds the cipher
 * object and a key derived from the app key and a random per-install value kept in preferences.
 * Every cipher stream uses that derived key as its entity, so reading back needs the same stored
 * value and app key that were used for writing. Static helpers work out which form exists,
 * checking the plain path first, and then route reads to plain file helpers or to the decrypting
 * instance methods. Writes follow the encrypt-data setting, and a temp folder holds decrypted
 * copies and thumbnails before they are encrypted.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;
import org.mozilla.universalchardet.UniversalDetector;

import errors.ErrorLog;
import uk.co.obvetia.ravlib.platform.ui.AppContext;
import logging.Logger;
import files.BaseFile;
import ua.KeyUtils;
import app.text.LocalFile;
import features.AppFeatures;
import app.canvas.AndroidBitmap;
import app.canvas.PassHelper;
import app.canvas.TextFiles;

public class EncryptionEngine
{
	/**
	 * Appended to a plain path to name its encrypted form; e.g. "pass.json" is stored encrypted as
	 * "pass.json_enc". Most path helpers strip it first, so callers may pass in either form.
	 */
	final static String encryptedSuffix = "_enc";
	/**
	 * Null until start() runs; the constructor calls start(), so any instance returned by
	 * getInstance() has it set.
	 */
	public Crypto crypto = null;
	/**
	 * Derived key, used as the Entity for every cipher input and output stream this engine opens.
	 */
	public String key;
	/**
	 * Shared engine, created on the first getInstance() call and reused after that.
	 */
	public static EncryptionEngine instance;

	public EncryptionEngine()
	{
		start();
	}

	/**
	 * Strips the suffix if present, then returns true when either the plain file or the encrypted
	 * file exists; e.g. both "a/b_enc" and "a/b" check "a/b" first, then "a/b_enc".
	 */
	public static boolean exists(String path)
	{
		if (path.endsWith(encryptedSuffix))
			path = path.substring(0, path.length()-encryptedSuffix.length());
		if (new LocalFile(path).exists())
			return true;
		else
			if (new LocalFile(path+encryptedSuffix).exists())
				return true;
		return false;
	}

	public static String getEncryptedSuffix()
	{
		return encryptedSuffix;
	}

	public static LocalFile resolveFile(String path)
	{
		if (path.endsWith(encryptedSuffix))
			path = path.substring(0, path.length()-encryptedSuffix.length());

		// The plain file wins when both forms exist. When neither exists, a LocalFile for the
		// plain path is returned, so callers can create the file there.
		LocalFile file = new LocalFile(path);
		if (file.exists())
			return file;

		file = new LocalFile(path+encryptedSuffix);
		if (file.exists())
			return file;
		return new LocalFile(path);
	}

	static public EncryptionEngine getInstance()
	{
		if (instance == null)
		{
			instance = new EncryptionEngine();
		}
		return instance;
	}

	/**
	 * Must finish before any encrypt or decrypt call, because those calls use crypto and key
	 * without checking them.
	 */
	public void start()
	{
		Context context = AppContext.get();
		String appKey = AppFeatures.getAppKey();
		// Read or created before deriving, so the same stored value yields the same derived key on
		// every run.
		String key = getOrCreateKey();
		SystemNativeCryptoLibrary nativeLib = new SystemNativeCryptoLibrary();
		try
		{
			// A load failure is only printed, and construction carries on.
			nativeLib.ensureCryptoLoaded();
		}
		catch (CryptoInitializationException e)
		{
			e.printStackTrace();
		}
		this.key = KeyUtils.deriveKey(appKey, key);

		// The keychain keeps its cipher key in shared preferences, so encrypted files depend on
		// that keychain state as well as on the derived key.
		crypto = new Crypto(new SharedPrefsBackedKeyChain(context), nativeLib);
	}
	
	/**
	 * On first use, stores a random UUID with its hyphens removed, which turns the 36-character
	 * form into 32 hex characters; later calls return the stored value unchanged. apply() writes
	 * in the background, while the returned value is used at once.
	 */
	public final String getOrCreateKey()
	{
		SharedPreferences prefs = AppContext.get().getSharedPreferences("encryption", Context.MODE_PRIVATE);
		String key = prefs.getString("key", "");
		if (key.equals(""))
		{
			SharedPreferences.Editor ed = prefs.edit();
			UUID uuid = UUID.randomUUID();
			key = uuid.toString();
			// Ensure it only uses alpha numeric values
			key = key.replaceAll("-", "");

			ed.putString("key", key);
			ed.apply();
		}
		return key;
	}

	public boolean decryptFile(LocalFile fileIn, String newFileName)
	{
		return decryptFile(fileIn, newFileName, true);
	}

	public boolean decryptFile(LocalFile fileIn, String newFileName, boolean deleteEncryptedFile)
	{
		return decryptFileCopy(fileIn, new LocalFile(newFileName), deleteEncryptedFile);
	}

	/**
	 * Streams fileIn through a decrypting stream into fileOut in 16 KB blocks. Any exception, or a
	 * failure while closing, makes the result false and removes a partly written fileOut. On
	 * success the encrypted source is removed only when deleteEncryptedFile is true.
	 */
	public boolean decryptFileCopy(LocalFile fileIn, LocalFile fileOut, boolean deleteEncryptedFile)
	{
		boolean success = false;

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			FileInputStream fileStream = new FileInputStream(fileIn.getFile());
			outputStream = fileOut.openOutputStream();
			inputStream = crypto.getCipherInputStream(fileStream, new Entity(key));
			byte[] buf = new byte[16384];
			int count;

			// read returns -1 at the end of the stream, which ends the loop.
			while ((count = inputStream.read(buf)) > 0)
			{
				outputStream.write(buf, 0, count);
			}
			success = true;
		}
		catch (Exception e)
		{
			ErrorLog.log("EncryptionEngine", "Error decrypting file " + fileIn.getAbsolutePath2() + ", " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (outputStream !=null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			}
			catch(Exception e){ success = false; }
		}

		if (!success)
		{
			// Removes partial plaintext, so a failed decrypt leaves no truncated plain file for
			// resolveFile to pick over the encrypted one.
			if (fileOut.exists()) fileOut.deleteFile();
		}
		else
		{
			if (deleteEncryptedFile)
			{
				if (fileIn.exists()) fileIn.deleteFile();
			}
		}
		return success;
		
	}

	/**
	 * Decrypts the whole file into memory once, then decodes it twice: first for bounds only, then
	 * with a sample size. The sample size is taken from the shorter side: a 2000x1000 image with
	 * newHeight 250 gives round(1000/250) = 4, which decodes at 500x250. Returns null if anything
	 * throws.
	 */
	public AndroidBitmap decodeScaledBitmap(String filePath, int newWidth, int newHeight)
	{
		try
		{
			byte[] bytes = readDecryptedBytes(new LocalFile(filePath));

			BitmapFactory.Options options1 = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			options1.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options1);
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			// Scale to save memory
			int scale = 1;
			int imgHeight = options1.outHeight;
			int imgWidth = options1.outWidth;
			if (imgWidth > imgHeight)
				scale = Math.round((float)imgHeight / (float)newHeight);
			else
				scale = Math.round((float)imgWidth / (float)newWidth);
			options2.inSampleSize = scale;

			Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options2);
			return new AndroidBitmap(bm);
		}
		catch (Exception e)
		{
			ErrorLog.log("EncryptionEngine", "Error decrypting file to bitmap " + filePath + ", " + e.toString());
		}
		return null;
	}

	/**
	 * Returns null when decryption fails or when the bytes are not a decodable image.
	 */
	public AndroidBitmap decodeBitmap(LocalFile file)
	{
		byte[] decStream = readDecryptedBytes(file);
		if (decStream != null)
		{
			Bitmap bm = BitmapFactory.decodeByteArray(decStream, 0, decStream.length);
			if (bm != null)
				return new AndroidBitmap(bm);
		}
		return null;
	}

	/**
	 * Returns the raw decrypting stream, or null if opening throws; the caller must read and close
	 * it. filePath is used as given, with no suffix added.
	 */
	public InputStream openDecryptedStream(String filePath)
	{
		try
		{
			InputStream inputStream = new FileInputStream(new File(filePath));
			inputStream = crypto.getCipherInputStream(inputStream, new Entity(key));
			return inputStream;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Always reads the encrypted form, because a path without the suffix has it appended. The
	 * whole plaintext is buffered in memory and returned only if the read finished without an
	 * exception; otherwise the result is null.
	 */
	public byte[] readDecryptedBytes(LocalFile file)
	{
		boolean success = false;

		if (!file.getAbsolutePath2().endsWith(encryptedSuffix)) file = new LocalFile(file.getAbsolutePath2()+encryptedSuffix);

		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try
		{
			FileInputStream fileStream = new FileInputStream(file.getFile());
			outputStream = new ByteArrayOutputStream();
			inputStream = crypto.getCipherInputStream(fileStream, new Entity(key));
			byte[] buf = new byte[16384];
			int count;

			while ((count = inputStream.read(buf)) > 0)
			{
				outputStream.write(buf, 0, count);
			}
			success = true;
		}
		catch (Exception e)
		{
			ErrorLog.log("EncryptionEngine", "Error decrypting file to bytes " + file.getAbsolutePath2() + ", " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (outputStream !=null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			}
			catch(Exception e){}
		}
		if (success)
			return outputStream.toByteArray();
		return null;
	}

	/**
	 * Decodes with the charset the detector reports. When it reports none, the bytes are turned
	 * into text with the platform default charset.
	 */
	public String readDecryptedText(LocalFile file)
	{
		byte[] decData = readDecryptedBytes(file);
		if (decData != null)
		{
			UniversalDetector detector = new UniversalDetector(null);
			detector.handleData(decData, 0, decData.length);
			detector.dataEnd();
			String encoding = detector.getDetectedCharset();
			detector.reset();
			String fileText = new String(decData);
			if (encoding!=null)
			{
				fileText = EncodingUtils.getString(decData, encoding);
			}
			return fileText;
		}
		return null;
	}

	/**
	 * The plain file wins: with convert set it is read through decodeTextWithBom, and otherwise it
	 * is read as-is. The encrypted form is always read through charset detection, whatever convert
	 * says. Logs and returns null when neither form exists.
	 */
	static public String readText(String file, boolean convert)
	{
		if (file.endsWith(encryptedSuffix))
			file = file.substring(0, file.length()-encryptedSuffix.length());
		if (new LocalFile(file).exists())
		{
			if (convert)
			{
				return decodeTextWithBom(file);
			}
			else
				return TextFiles.readText(file);
		}
		else
		{
			LocalFile encFile = new LocalFile(file+encryptedSuffix);
			if (encFile.exists())
				return EncryptionEngine.getInstance().readDecryptedText(encFile);
		}
		Logger.info("EncryptionEngine", "File " + file + " does not exist in either encrypted/unencrypted format");
		return null;
	}

	/**
	 * Walks the tree depth first and decrypts each file ending in the suffix to the same name
	 * without it, deleting the encrypted file on success. Returns true if at least one file in the
	 * tree was decrypted, and false for an empty tree or a path that is not a directory.
	 */
	public boolean decryptDirectory(String dirName)
	{
		boolean success = false;
		LocalFile dir = new LocalFile(dirName);
		if (dir.isDirectory())
		{
			LocalFile[] files = dir.listFiles();
			for (LocalFile file : files)
			{
				if (file.isDirectory())
				{
					success |= decryptDirectory(file.getAbsolutePath2());
				}
				else
				{
					if (file.getAbsolutePath2().endsWith(encryptedSuffix))
					{
						success |= decryptFile(file, file.getAbsolutePath2().substring(0, file.getAbsolutePath2().length()-encryptedSuffix.length()));
					}
				}
			}
		}
		return success;
	}

	public boolean decryptPass(Pass pass)
	{
		boolean success = false;
		try
		{
			// The walk runs while the pass semaphore is held, so other code that takes it waits
			// until the conversion ends. If the wait is interrupted, nothing is decrypted and
			// false is returned.
			pass.acquireSemaphore();
			String passDir = pass.getPassFolderPath();
			success = decryptDirectory(passDir);
			pass.releaseSemaphore();
		}
		catch (InterruptedException e)
		{
		}
		return success;
	}

	/**
	 * Decrypts a copy into the temp folder under fileName and leaves the encrypted file in place.
	 * On failure the encrypted path itself is returned, so the caller gets a file that still holds
	 * ciphertext.
	 */
	public LocalFile decryptToTempFile(String path, String fileName)
	{
		if (!path.endsWith(encryptedSuffix))
			path += encryptedSuffix;

		String tempPath = EncryptionEngine.getTempPath();
		File temp = new File(tempPath);
		if (!temp.exists())
			temp.mkdirs();
		tempPath = temp.getAbsolutePath() + File.separator + fileName;
		if (decryptFile(new LocalFile(path), tempPath, false))
		{
			return new LocalFile(tempPath);
		}
		else
			return new LocalFile(path);
	}

    /**
     * With encryption on, temp files go to app-internal storage. Otherwise they go to a folder
     * under the external pass directory, falling back to internal storage when PassHelper rejects
     * that folder.
     */
    public static String getTempPath()
    {
        String temp_pass = null;
        if (Settings.getInstance().isEncryptData())
        {
            temp_pass = EncryptionEngine.getInternalTempPath();
        }
        else
        {
            temp_pass = PassHelper.getExternalDir() + "temp_pass";
            new File(temp_pass).mkdirs();
            if (!PassHelper.isValidPassFolder(temp_pass))
                temp_pass = EncryptionEngine.getInternalTempPath();
        }
        return temp_pass;
    }
    public static String getInternalTempPath()
	{
		return AppContext.get().getFilesDir().getAbsolutePath() + File.separator + "temp_pass";
	}
	public static String getTempDirectory()
	{
		String tempPath = getTempPath();
		File temp = new File(tempPath);
		if (!temp.exists())
			temp.mkdirs();
		return temp.getAbsolutePath();
	}

	/**
	 * Empties the temp folder but keeps the folder itself, creating it first so that listing has a
	 * directory to read.
	 */
	public void clearTemp()
	{
		String tempPath = getTempPath();
		File temp = new File(tempPath);
		if (!temp.exists())
			temp.mkdirs();

		LocalFile tempDir = new LocalFile(temp.getAbsolutePath());
		LocalFile[] files = tempDir.listFiles();
		for (LocalFile file : files)
		{
			BaseFile.deleteRecursively(file);
		}
	}

	public void deleteTempFile(String fileName)
	{
		String tempPath = getTempPath();
		File temp = new File(tempPath);
		if (!temp.exists())
			temp.mkdirs();

		LocalFile tempDir = new LocalFile(temp.getAbsolutePath());
		LocalFile tempFile = new LocalFile(fileName);
		// Deletes only paths under the temp folder, compared as string prefixes; names outside it
		// are ignored.
		if (tempFile.getAbsolutePath2().startsWith(tempDir.getAbsolutePath2()))
		{
			BaseFile.deleteRecursively(tempFile);
		}
	}

	// Writes encrypted data
	public boolean encryptText(LocalFile fileOut, String data)
	{
		// Encodes the text with the platform default charset; a failed write removes fileOut.
		boolean success = false;
		try
		{
			success = encryptBytes(fileOut, data.getBytes());
		}
		catch (Exception e)
		{
			ErrorLog.log("EncryptionEngine", "Error encrypting data " + e.toString());
            e.printStackTrace();
		}
		if (!success)
		{
			fileOut.deleteFile();
		}

		return success;
	}

	public boolean encryptBytes(LocalFile fileOut, byte[] data)
	{
		OutputStream outputStream = null;
		boolean success = false;
		try
		{
			// Unavailability is only logged; the write is still attempted, and any failure is
			// caught below.
			if (!crypto.isAvailable()) {
				Log.v("CRYPTO", "mCrypto.isAvailable() = false");
			}

			BufferedOutputStream bufferedStream = new BufferedOutputStream(new FileOutputStream(fileOut.getFile()));
			outputStream = crypto.getCipherOutputStream(bufferedStream, new Entity(key));
			outputStream.write(data);
			success = true;
		}
		catch (Exception e)
		{
			ErrorLog.log("EncryptionEngine", "Error encrypting data " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Close errors count as failure, so the output file is deleted below.
				if (outputStream !=null)
					outputStream.close();
			}
			catch(Exception e)
            {
                e.printStackTrace();
                success = false;
            }
		}
		if (!success)
		{
			fileOut.deleteFile();
		}

		return success;
	}

	/**
	 * With encryption on, writes only the encrypted form at file plus suffix; otherwise writes the
	 * plain file. Errors are printed and not reported to the caller.
	 */
	static public void writeText(String file, String data)
	{
		if (Settings.getInstance().isEncryptData())
		{
			EncryptionEngine.getInstance().encryptText(new LocalFile(file+encryptedSuffix), data);
		}
		else
		{
			LocalFile fileOut = new LocalFile(file);
			OutputStream outputStream = null;
			try
			{
				outputStream = fileOut.openOutputStream();
				outputStream.write(data.getBytes());
			}
			catch (Exception e)
			{
                e.printStackTrace();
			}
			finally
			{
				try
				{
					if (outputStream != null)
					{
						outputStream.close();
					}
				}
				catch(Exception e){}
			}
		}
	}

	/**
	 * Encrypts to the same path plus the suffix and deletes the plain source on success.
	 */
	public boolean encryptFile(LocalFile in)
	{
		boolean success = encryptFileTo(in, in.getAbsolutePath2() + encryptedSuffix);
		return success;
	}

	/**
	 * When encrypting, the thumbnail is first compressed into the temp folder under the same name,
	 * then encrypted to file plus suffix, which deletes the temp copy on success. The returned
	 * result is that of the encryption step.
	 */
	static public boolean writeThumbnail(AndroidBitmap bitmap, int width, int height, String file)
	{
		boolean success;
		if (Settings.getInstance().isEncryptData())
		{
			LocalFile origFile = new LocalFile(file);
			EncryptionEngine engine = EncryptionEngine.getInstance();

            String tempPath = EncryptionEngine.getTempDirectory();

            success = bitmap.compressTo(width, height, tempPath+"/"+origFile.getName());
			success = engine.encryptFileTo(new LocalFile(tempPath+"/"+origFile.getName()), file + encryptedSuffix);
		}
		else
		{
            success = bitmap.compressTo(width, height, file);
        }
		return success;
	}

	public boolean encryptFileTo(LocalFile word, String encryptedFile)
	{
		return encryptFileCopy(word, encryptedFile, true);
	}

	/**
	 * Mirrors decryptFileCopy: streams the plain file through a cipher stream in 16 KB blocks. On
	 * success the source is removed when deleteSourceFile is true; on any failure, including one
	 * on close, the encrypted output is deleted.
	 */
	public boolean encryptFileCopy(LocalFile word, String encryptedFile, boolean deleteSourceFile)
	{
		LocalFile encrypted = new LocalFile(encryptedFile);
		boolean success = false;

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			BufferedOutputStream bufferedStream = new BufferedOutputStream(new FileOutputStream(encrypted.getFile()));
			outputStream = crypto.getCipherOutputStream(bufferedStream, new Entity(key));
			byte[] buf = new byte[16384];
			int count;
			inputStream = word.openInputStream();
			while ((count = inputStream.read(buf)) > 0)
			{
				outputStream.write(buf, 0, count);
			}
			success = true;
		}
		catch (Exception e)
		{
			ErrorLog.log("EncryptionEngine", "Error encrypting file " + word.getAbsolutePath2() + ", " + e.toString());
            e.printStackTrace();
        }
		finally
		{
			try
			{
				if (outputStream !=null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			}
			catch(Exception e)
            {
                e.printStackTrace();
                success = false;
            }
        }
		if (success)
		{
			if (deleteSourceFile)
				if (word.exists()) word.deleteFile();
		}
		else
		{
			encrypted.deleteFile();
		}
		return success;
	}

	/**
	 * Encrypts each file in the tree that does not already end in the suffix, removing the plain
	 * copies. Returns true if at least one file was encrypted.
	 */
	public boolean encryptDirectory(String dirName)
	{
		boolean success = false;
		LocalFile dir = new LocalFile(dirName);
		if (dir.isDirectory())
		{
			LocalFile[] files = dir.listFiles();
			for (LocalFile file : files)
			{
				if (file.isDirectory())
				{
					success |= encryptDirectory(file.getAbsolutePath2());
				}
				else
				{
					if (file.getAbsolutePath2().endsWith(encryptedSuffix))
					{
						// already encrypted
					}
					else
						success |= encryptFileTo(file, file.getAbsolutePath2()+encryptedSuffix);
				}
			}
		}
		return success;
	}

	public boolean encryptPass(Pass pass)
	{
		boolean success = false;

		try
		{
			// Same locking as decryptPass: the walk runs while the pass semaphore is held.
			pass.acquireSemaphore();
			String passDir = pass.getPassFolderPath();
			success = encryptDirectory(passDir);
			pass.releaseSemaphore();
		}
		catch (InterruptedException e)
		{
            e.printStackTrace();
        }
		return success;
	}

	/**
	 * True only when the plain file is missing and the encrypted one exists; e.g. with both "x"
	 * and "x_enc" present, "x_enc" reports false.
	 */
	static public boolean isEncrypted(String path)
	{
		if (path.endsWith(encryptedSuffix))
			path = path.substring(0, path.length()-encryptedSuffix.length());
		if (new LocalFile(path).exists())
			return false;
		else
			if (new LocalFile(path+encryptedSuffix).exists())
				return true;
		return false;
	}

	/**
	 * Resolves to the encrypted name when only that form exists, then checks the chosen file.
	 */
	static public boolean isNotEmpty(String file)
	{
		if (file.endsWith(EncryptionEngine.getEncryptedSuffix()))
			file = file.substring(0, file.length() - EncryptionEngine.getEncryptedSuffix().length());
		if (isEncrypted(file))
			file = file + EncryptionEngine.getEncryptedSuffix();
		LocalFile word = new LocalFile(file);
		// Holds the returned result: true when the chosen file exists and has at least one byte.
		boolean empty = false;
		if (word.exists() && word.getFile().length() > 0)
			empty = true;
		Log.v("isNotEmpty", "isNotEmpty: " + empty);
		return empty;
	}

	/**
	 * The destination gets the suffix only when the encrypted form is moved, so to should be given
	 * without it. Exceptions are printed and swallowed.
	 */
	static public void renameFile(String from, String to)
	{
		try
		{
			if (from.endsWith(EncryptionEngine.getEncryptedSuffix()))
				from = from.substring(0, from.length() - EncryptionEngine.getEncryptedSuffix().length());

			LocalFile word = new LocalFile(from);
			if (word.exists())
			{
				word.moveTo(new LocalFile(to));
			}
			else
			{
				word = new LocalFile(from + EncryptionEngine.getEncryptedSuffix());
				if (word.exists())
				{
					word.moveTo(new LocalFile(to + EncryptionEngine.getEncryptedSuffix()));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * pass_type 1 maps to passes and every other value maps to archive, both under the temp folder
	 * when encrypting; otherwise the controller decides the directory.
	 */
	static public String getPassDirectory(int pass_type)
	{
        if (Settings.getInstance().isEncryptData())
        {
            String tempPath = EncryptionEngine.getTempDirectory();
            if (pass_type == 1)
                tempPath += "/passes/";
            else
                tempPath += "/archive/";
            return tempPath;
        }
		else
        {
            return PassbookController.getStoreDirectory(pass_type);
        }
    }

	/**
	 * Gets the bitmap for a file.  Handles decryption if needed.
	 * @param file Bitmap file to read
	 * @return Bitmap data
	 */
	@Nullable
	static public AndroidBitmap getBitmap(String file)
	{
		// Strips the suffix, loads the plain file when present, and otherwise decrypts the
		// encrypted file in memory. Logs and returns null when neither form exists.
		if (file.endsWith(EncryptionEngine.getEncryptedSuffix()))
			file = file.substring(0, file.length()-EncryptionEngine.getEncryptedSuffix().length());
		if (new LocalFile(file).exists())
			return AndroidBitmap.createFromPath(file);
		else
		{
			LocalFile encFile = new LocalFile(file+EncryptionEngine.getEncryptedSuffix());
			if (encFile.exists())
				return EncryptionEngine.getInstance().decodeBitmap(encFile);
		}
		ErrorLog.log("EncryptionEngine", "Missing bitmap " + file);
		Logger.warn("EncryptionEngine", "File " + file + " does not exist in either encrypted/unencrypted format");
		return null;
	}

	/**
	 * Gets the bitmap for a file.  Handles decryption if needed.
	 * @param file Bitmap file to read
	 * @return Bitmap data
	 */
	static public AndroidBitmap getScaledBitmap(String file, int width, int height)
	{
		if (file.endsWith(EncryptionEngine.getEncryptedSuffix()))
			file = file.substring(0, file.length()-EncryptionEngine.getEncryptedSuffix().length());
		// Plain files are sampled straight from disk. Encrypted ones go through
		// decodeScaledBitmap, which bases the sample size on the shorter side.
		if (new LocalFile(file).exists())
			return AndroidBitmap.decodeSampled(file, width, height);
		else
			if (new LocalFile(file+EncryptionEngine.getEncryptedSuffix()).exists())
			{
				EncryptionEngine engine = EncryptionEngine.getInstance();
				return engine.decodeScaledBitmap(file+EncryptionEngine.getEncryptedSuffix(), width, height);
			}

		ErrorLog.log("EncryptionEngine", "Missing bitmap " + file);
		Logger.debug("EncryptionEngine", "File " + file + " does not exist in either encrypted/unencrypted format");
		return null;
	}

	/**
	 * Reads the text of an unencrypted file, using the charset implied by its
	 * byte order mark or by the encoding of a leading '{'.
	 * @param filePath file to read
	 * @return String of the file text, trimmed
	 */
	static public String decodeTextWithBom(String filePath)
	{
		// Reads the file once with the default reader, then re-reads it with a charset chosen from
		// the first four characters. The text must hold at least four characters, since charAt
		// past the end throws.
		String fileData = TextFiles.readText(filePath);

		// Character set using byte order mark (BOM).
		String charset = null;

		char b0 = fileData.charAt(0);
		char b1 = fileData.charAt(1);
		char b2 = fileData.charAt(2);
		char b3 = fileData.charAt(3);

		// Order matters: the four-character UTF-32 patterns are tested before the two-character
		// UTF-16 patterns that share their first two values. Otherwise FF FE 00 00 and 7B 00 00 00
		// would both be read as UTF-16LE.
		if (b0 == 0x00 &&
				b1 == 0x00 &&
				b2 == 0x00 &&
				b3 == 0x7B) // '{'
		{
			// 00 00 00 7B
			charset = "UTF-32BE";
		}
		else if (b0 == 0x7B &&   // '{'
				b1 == 0x00 &&
				b2 == 0x00 &&
				b3 == 0x00) {
			// 7B 00 00 00
			charset = "UTF-32LE";
		}
		else if (b0 == 0x7B &&   // '{'
				b1 == 0x00) {
			// 7B 00
			charset = "UTF-16LE";
		}
		else if (b0 == 0x00 &&
				b1 == 0x7B) // '{'
		{
			// 00 7B
			charset = "UTF-16BE";
		}
		else if (0xFF == b0 &&
				0xFE == b1 &&
				b2 == 0x00 &&
				b3 == 0x00) {
			// FF FE 00 00
			charset = "UTF-32LE";
		}
		else if (b0 == 0x00 &&
				b1 == 0x00 &&
				0xFE == b2 &&
				0xFF == b3)
		{
			// 00 00 FE FF
			charset = "UTF-32BE";
		}
		else if (0xFF == b0 &&
				0xFE == b1) // FF FE
		{
			charset = "UTF-16LE";
		}
		else if (0xFE == b0 &&
				0xFF == b1) // FE FF
		{
			charset = "UTF-16BE";
		}
		else if (0xEF == b0 &&
				0xBB == b1 &&
				0xBF == b2) // EF BB BF
		{
			charset = "UTF-8";
		}
		if (charset != null)
		{
			fileData = TextFiles.readText(filePath, charset);
		}
		// Trimming removes surrounding whitespace. When no pattern matched, the first read is
		// returned unchanged apart from the trimming.
		return fileData.trim();

	}
}
