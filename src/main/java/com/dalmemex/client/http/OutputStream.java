/*
 * Wraps another stream, forwarding every write and reporting the running total of bytes written to
 * a required listener after each call. For example, writing 3 bytes and then one byte reports 3,
 * then 4.
 */
package com.dalmemex.client.http;

import java.io.IOException;

public class OutputStream extends java.io.OutputStream {

	public interface OnProgressListener {
		void onProgressUpdate( long transferredSize );
	}

	private final java.io.OutputStream out;
	private long writtenLength = 0;
	private final OnProgressListener progressListener;

	public OutputStream( java.io.OutputStream out , OnProgressListener progressListener) {
		this.out = out;
		this.progressListener = progressListener;
		// Checked after the fields are set, but a null listener still makes construction throw
		// NullPointerException.
		if(progressListener == null){
			throw new NullPointerException( "OnProgressListener cannot be null." );
		}
	}

	@Override
	public void write(int oneByte) throws IOException {
		out.write(oneByte);
		progressListener.onProgressUpdate( ++writtenLength );
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		// Counts the whole array length, since the wrapped stream is asked to write all of it.
		out.write(buffer);
		writtenLength += buffer.length;
		progressListener.onProgressUpdate( writtenLength );
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		out.write(buffer, offset, count);
		writtenLength += count;
		progressListener.onProgressUpdate( writtenLength );
	}


	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	public long getWrittenLength() {
		return writtenLength;
	}

}
