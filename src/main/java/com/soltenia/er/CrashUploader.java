/*
 * Builds a multipart/form-data body in memory: each add call writes a boundary line, the part's
 * headers and its content. finish appends the closing boundary, POSTs the whole buffer with a
 * fixed length and records the HTTP status. Every part has to be added before finish, which sends
 * only what is buffered at that moment. File contents are held fully in memory as well.
 */
package com.soltenia.er;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds a multipart/form-data request from form fields, byte parts and file parts, and sends it
 * as a POST to the service URL in finish().
 */
public class CrashUploader
{
	private static final String LINE_FEED = "\r\n";

	private final String mRequestURL;
	private final String mCharset;
	private final String mBoundary;
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
	/**
	 * Stays -1 until finish reads a status, including when finish throws first.
	 */
	private int mResponseCode = -1;

	public CrashUploader(String requestURL, String charset)
	{
		mRequestURL = requestURL;
		mCharset = charset;
		// The boundary comes from the current time and must not occur inside any part's content.
		mBoundary = "===" + System.currentTimeMillis() + "===";
	}

	public void addFormField(String name, String value)
	{
		writeHeader(name, null, "text/plain; charset=" + mCharset);
		// A null value is sent as the text "null" through String.valueOf.
		write(String.valueOf(value) + LINE_FEED);
	}

	public void addByteArrayPart(String name, byte[] data)
	{
		// Giving the part a filename, here the field name itself, marks it as a file upload rather
		// than a plain field.
		writeHeader(name, name, "application/octet-stream");
		mBody.write(data, 0, data.length);
		write(LINE_FEED);
	}

	public void addFilePart(String name, File file) throws IOException
	{
		writeHeader(name, file.getName(), "application/octet-stream");
		InputStream in = new FileInputStream(file);
		try
		{
			// The file is copied in 4096-byte chunks into the in-memory body.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				mBody.write(buffer, 0, read);
			}
		}
		finally
		{
			// The stream is closed even if a read fails; the part's headers and any bytes already
			// copied stay in the body.
			in.close();
		}
		write(LINE_FEED);
	}

	/**
	 * Closes the body, sends it and reads the response code.
	 */
	public void finish() throws IOException
	{
		write("--" + mBoundary + "--" + LINE_FEED);
		HttpURLConnection connection = (HttpURLConnection) new URL(mRequestURL).openConnection();
		try
		{
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
			// The body is fully buffered, so its exact size is known; the request is streamed with
			// a Content-Length and no chunking.
			connection.setFixedLengthStreamingMode(mBody.size());
			OutputStream out = connection.getOutputStream();
			mBody.writeTo(out);
			out.close();
			// An error status is only recorded here, not thrown; callers check getResponseCode.
			mResponseCode = connection.getResponseCode();
		}
		finally
		{
			connection.disconnect();
		}
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}

	private void writeHeader(String name, String fileName, String contentType)
	{
		write("--" + mBoundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + name + "\""
				+ (fileName != null ? "; filename=\"" + fileName + "\"" : "") + LINE_FEED);
		write("Content-Type: " + contentType + LINE_FEED + LINE_FEED);
	}

	private void write(String text)
	{
		try
		{
			// Header text is encoded in mCharset; an unsupported charset surfaces from the add
			// methods and finish as an unchecked IllegalArgumentException.
			byte[] bytes = text.getBytes(mCharset);
			mBody.write(bytes, 0, bytes.length);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
