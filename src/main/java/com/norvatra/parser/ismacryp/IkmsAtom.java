/*
 * Reads and writes an atom whose payload is one UTF-8 URI. The constructor reads the payload that
 * follows the base header, and writeFields writes the URI back followed by zero bytes, so the
 * payload keeps its recorded length.
 */
package com.norvatra.parser.ismacryp;

import com.norvatra.parser.Atom;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IkmsAtom extends Atom {
	private final String kmsUri;

	public IkmsAtom(int containerSize, RandomAccessFile input) throws IOException {
		super(0x694b4d53, containerSize, true, input);
		// read the fields of the container
		final int payloadSize = containerSize - getHeaderSize();
		// A container size below the header size, or one claiming more bytes than remain in the
		// file, is rejected before the buffer is allocated.
		if (payloadSize < 0 || payloadSize > input.length() - input.getFilePointer()) {
			throw new IOException("Invalid ikms atom size: " + containerSize);
		}
		final byte[] uriBytes = new byte[payloadSize];
		input.read(uriBytes);
		int uriLen;
		// the URI is zero-terminated or fills the whole payload
		for (uriLen = 0; uriLen < uriBytes.length && uriBytes[uriLen] != 0; uriLen++)
			;
		kmsUri = new String(uriBytes, 0 , uriLen, "UTF-8");
	}

	public String getKmsUri() {
		return kmsUri;
	}

	protected void writeFields(DataOutputStream output) throws IOException {
		final byte[] uriBytes = kmsUri.getBytes("UTF-8");
		output.write(uriBytes);
		// E.g. 20 payload bytes and a 15-byte URI give 5 zero bytes; a negative result writes
		// none.
		final int paddingSize = size - getHeaderSize() - uriBytes.length;
		for (int i = 0; i < paddingSize; i++) {
			output.writeByte(0);
		}
	}

	public String toString(String indent) {
		final StringBuffer s = new StringBuffer(super.toString(indent));
		s.append("\n").append(indent).append("  ").append("kms_uri = ").append(kmsUri);
		return s.toString();
	}
}
