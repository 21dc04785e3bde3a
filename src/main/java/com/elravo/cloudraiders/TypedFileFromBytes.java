package com.elravo.cloudraiders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Bytes in memory with a mime type and a file name. Retrofit sends it as a multipart file part,
 * which needs a TypedOutput, so it is both.
 */
public class TypedFileFromBytes implements TypedInput, TypedOutput
{
	private final String mMimeType;
	private final String mFileName;
	private final byte[] mBytes;

	public TypedFileFromBytes(String theMimeType, String theFileName, byte[] theBytes)
	{
		mMimeType = theMimeType;
		mFileName = theFileName;
		mBytes = theBytes;
	}

	@Override
	public String mimeType()
	{
		return mMimeType;
	}

	@Override
	public long length()
	{
		return mBytes.length;
	}

	@Override
	public String fileName()
	{
		return mFileName;
	}

	@Override
	public InputStream in() throws IOException
	{
		return new ByteArrayInputStream(mBytes);
	}

	@Override
	public void writeTo(OutputStream theOut) throws IOException
	{
		theOut.write(mBytes);
	}
}
