/*
 * Reads a whole file or input stream into memory, either as text or as raw bytes. Each path
 * overload opens a FileInputStream, passes it to the matching stream overload and closes it in a
 * finally block, so the file is released even when reading throws. The text reader also closes the
 * given stream once it has been read to the end.
 */
package com.evtarix.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

public class FileHelper {
	
	public static final String readAllText(String path) throws IOException{
		InputStream stream = new FileInputStream(path);
		try{
			return readAllText(stream);
		}finally{
			stream.close();
		}
	}
	@SneakyThrows
	public static final String readAllText(InputStream stream){
		// Decodes with the platform default charset, since no charset is given to
		// InputStreamReader.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		try{
			StringBuilder sb = new StringBuilder();
			char[] chars = new char[2048];
			int nchars;
			while((nchars = reader.read(chars, 0, chars.length)) != -1){
				sb.append(chars, 0, nchars);
			}
			reader.close();
			return sb.toString();
		}catch(IOException ex){
			throw ex;
		}catch(Exception ex){
			throw new IOException("Read file failed. Refer its cause.", ex);
		}
	}
	
	public static final byte[] readAllBytes(String path) throws IOException{
		InputStream stream = new FileInputStream(path);
		try{
			return readAllBytes(stream);
		}finally{
			stream.close();
		}
	}
	public static final byte[] readAllBytes(InputStream stream) throws IOException{
		byte[] buffer = new byte[2048];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int nbytes = stream.read(buffer, 0, buffer.length);
		// Stops as soon as a read returns no bytes, and -1 at end of stream also ends the loop.
		while(nbytes > 0){
			baos.write(buffer, 0, nbytes);
			nbytes = stream.read(buffer, 0, buffer.length);
		}
		return baos.toByteArray();
	}
}
