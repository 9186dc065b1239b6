/*
 * Buffers one outgoing record of a single content type, leaving room in front of the payload so
 * the header, and any explicit nonce, can be written in place without moving the payload. Callers
 * write plaintext payload from offset 261, then encodeRecord appends a MAC and encrypts, and
 * sendRecord writes the header and sends the record or holds it to go out with the next record
 * that is not held. For handshake records, payload bytes are also fed to a CipherEngine through
 * flushToCipher, with flushedCount marking how far that has gone. When the hello version is
 * SSL20_HELLO, the first client hello is rewritten into a record with a two-byte length header.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class OutputRecordBuffer extends ByteArrayOutputStream  implements RecordLayer
{

	/**
	 * Offsets 0..255 are room for a nonce, 256..260 hold the five-byte header, and payload starts
	 * at 261, so a count of 261 means empty.
	 */
	OutputRecordBuffer(byte contentType, int size)
	{
		super(size);
		firstRecord = true;
		count = 261;
		this.contentType = contentType;
		flushedCount = count;
		headerOffset = 256;
	}

	OutputRecordBuffer(byte contentType)
	{
		this(contentType, sizeFor(contentType));
	}

	private static int sizeFor(byte contentType)
	{
		// Content types 20 and 21 get a small buffer; every other type gets room for a full
		// 16384-byte payload plus extra bytes.
		return contentType != 20 && contentType != 21 ? 16921 : 539;
	}

	synchronized void setVersion(ProtocolVersion version)
	{
		this.version = version;
	}

	synchronized void setHelloVersion(ProtocolVersion helloVersion)
	{
		this.helloVersion = helloVersion;
	}

	@Override
	public synchronized void reset()
	{
		super.reset();
		// Restores the empty layout but leaves firstRecord alone, so the hello rewrite can happen
		// at most once per buffer.
		count = 261;
		flushedCount = count;
		headerOffset = 256;
	}

	void setCipher(CipherEngine engine)
	{
		assert contentType == 22;
		cipher = engine;
	}

	void flushToCipher()
	{
		// Only bytes written since the last flush are sent, so no payload byte is fed to the
		// cipher engine twice.
		int length = count - flushedCount;
		if(length > 0)
		{
			sendBytes(buf, flushedCount, length);
			flushedCount = count;
		}
	}

	private void sendBytes(byte bytes[], int offset, int length)
	{
		if(debug != null && Debug.isOn(strings[2]))
			try
			{
				HexDumpEncoder encoder = new HexDumpEncoder();
				System.out.println(strings[0] + length);
				ByteArrayOutputStream dump = new ByteArrayOutputStream();
				encoder.encodeBuffer(new ByteArrayInputStream(bytes, flushedCount, length), dump);
				System.out.println(dump.toString(strings[1]));
			}
		catch(IOException e){}
		// Reads from flushedCount rather than from offset; the only caller passes flushedCount as
		// offset, so the two agree.
		cipher.update(bytes, flushedCount, length);
		flushedCount = count;
	}

	boolean isEmpty()
	{
		return count == 261;
	}

	boolean isAlertOfType(byte description)
	{
		// Needs at least two payload bytes, because the byte compared is the second one, at 262.
		if(count <= 262)
			return false;
		if(contentType != 21)
			return false;
		else
			return buf[262] == description;
	}

	void encodeRecord(MacBase mac, CipherBox cipherBox)
	throws IOException
	{
		// Flushing first feeds the handshake engine only plaintext, before the MAC is appended
		// below.
		if(contentType == 22)
			flushToCipher();
		if(mac instanceof TlsMac)
		{
			TlsMac tlsMac = (TlsMac)mac;
			if(tlsMac.getKeyLength() != 0)
				write(tlsMac.computeMac(contentType, buf, 261, count - 261, false));
		}
		if(cipherBox.isNullCipher())
			return;
		if(version.value >= ProtocolVersion.TLS11.value && (cipherBox.isCbcMode() || cipherBox.isAeadMode()))
		{
			// bytes supplied by the cipher are placed right before the payload
			byte nonce[] = cipherBox.createExplicitNonce(mac, contentType, count - 261);
			// For example, a 16-byte nonce lands at 245..260 and the header moves to 240..244.
			int nonceOffset = 261 - nonce.length;
			System.arraycopy(nonce, 0, buf, nonceOffset, nonce.length);
			headerOffset = nonceOffset - 5;
		} else
		{
			headerOffset = 256;
		}
		int encryptFrom = 261;
		// AEAD leaves the nonce in the clear and encrypts from 261; other modes start right after
		// the header, so a CBC nonce is encrypted too.
		if(!cipherBox.isAeadMode())
			encryptFrom = headerOffset + 5;
		count = encryptFrom + cipherBox.encrypt(buf, encryptFrom, count - encryptFrom);
	}

	final int remainingCapacity()
	{
		return 16384 - (count - 261);
	}

	private void ensureCapacity(int i)
	{
		if(i > buf.length)
			buf = Arrays.copyOf(buf, i);
	}

	final byte getContentType()
	{
		return contentType;
	}

	void sendRecord(OutputStream out, boolean holdRecord, ByteArrayOutputStream heldRecords)
	throws IOException
	{
		if(count == 261)
			return;
		// Counts everything after the header: nonce, payload, MAC and any padding added by
		// encryption.
		int length = (count - headerOffset) - 5;
		if(length < 0)
			throw new SSLException(strings[3] + length);
		if(debug != null && (Debug.isOn(strings[4]) || Debug.isOn(strings[6])))
		{
			if((debug != null && Debug.isOn(strings[10])) || getContentType() == 20)
				System.out.println(Thread.currentThread().getName() + strings[11] + version + " " + ContentTypeNames.nameOf(getContentType()) + strings[8] + length);
		}
		if(firstRecord && isClientHello())
		{
			// Skips the four-byte handshake header at 261..264, so the copy starts at the client
			// version.
			byte hello[] = new byte[length - 4];
			System.arraycopy(buf, 265, hello, 0, hello.length);
			headerOffset = 0;
			buildHelloRecord(hello);
			cipher.reset();
			// Starting at 2 leaves the two-byte length header out of what the engine is fed.
			flushedCount = 2;
			flushToCipher();
			if(debug != null && Debug.isOn(strings[5]))
				System.out.println(Thread.currentThread().getName() + strings[7] + strings[9] + (count - 2));
		} else
		{
			buf[headerOffset + 0] = contentType;
			buf[headerOffset + 1] = version.major;
			buf[headerOffset + 2] = version.minor;
			buf[headerOffset + 3] = (byte)(length >> 8);
			buf[headerOffset + 4] = (byte)length;
		}
		firstRecord = false;
		int heldLength = 0;
		if(holdRecord)
			writeBuffer(heldRecords, buf, headerOffset, count - headerOffset, heldLength);
		else
		{
			if(heldRecords != null && heldRecords.size() > 0)
			{
				int held = heldRecords.size();
				// Held bytes go to the front and the current record is shifted after them, so a
				// single write sends both; heldLength lets the debug dump skip the held part.
				int newCount = (count + held) - headerOffset;
				ensureCapacity(newCount);
				System.arraycopy(buf, headerOffset, buf, held, count - headerOffset);
				System.arraycopy(heldRecords.toByteArray(), 0, buf, 0, held);
				count = newCount;
				headerOffset = 0;
				heldRecords.reset();
				heldLength = held;
			}
			writeBuffer(out, buf, headerOffset, count - headerOffset, heldLength);
		}
		reset();
	}

	void writeBuffer(OutputStream out, byte bytes[], int offset, int length, int heldLength)
	throws IOException
	{
		out.write(bytes, offset, length);
		out.flush();
		if(debug != null && Debug.isOn(strings[12]))
			try
			{
				HexDumpEncoder encoder = new HexDumpEncoder();
				System.out.println(strings[14] + (length - heldLength));
				ByteArrayOutputStream dump = new ByteArrayOutputStream();
				encoder.encodeBuffer(new ByteArrayInputStream(bytes, offset + heldLength, length - heldLength), dump);
				System.out.println(dump.toString(strings[13]));
			}
		catch(IOException e){}
	}

	private boolean isClientHello()
	{
		// Checks for handshake type 1 at 261 and a zero session id length at 299, which comes
		// after the 2-byte version and 32-byte random.
		return firstRecord && helloVersion == ProtocolVersion.SSL20_HELLO && contentType == 22 && buf[261] == 1 && buf[299] == 0;
	}

	// Rewrites the buffered hello message into a record with a two-byte length header (high bit set)
	private void buildHelloRecord(byte hello[])
	throws SSLException
	{
		// hello[34] is the session id length; the two-byte suite list length follows the session
		// id.
		int suitesOffset = 35 + hello[34];
		int suiteCount = ((hello[suitesOffset] & 0xff) << 8) + (hello[suitesOffset + 1] & 0xff);
		suiteCount /= 2;
		int pos = suitesOffset + 2;
		int specsLength = 0;
		// Specs are appended from offset 11, after the nine-byte fixed part written below.
		count = 11;
		for(int n = 0; n < suiteCount; n++)
			specsLength += appendCipherSuite(hello[pos++], hello[pos++]);

		buf[2] = 1;
		buf[3] = hello[0];
		buf[4] = hello[1];
		buf[5] = (byte)(specsLength >>> 8);
		buf[6] = (byte)specsLength;
		buf[7] = 0;
		buf[8] = 0;
		buf[9] = 0;
		buf[10] = 32;
		System.arraycopy(hello, 2, buf, count, 32);
		count += 32;
		// Example: two suites, one of them mapped, give specsLength 9 and count 11+9+32 = 52, so
		// 50 is stored as 0x80 and 50.
		count -= 2;
		buf[0] = (byte)(count >>> 8);
		buf[0] |= 0x80;
		buf[1] = (byte)count;
		count += 2;
	}

	private int appendCipherSuite(byte idHigh, byte idLow)
	{
		buf[count++] = 0;
		buf[count++] = idHigh;
		buf[count++] = idLow;
		// Every suite yields a three-byte spec; a low byte of 10 or less with a table entry other
		// than -1 adds a second spec built from the tables.
		if((idLow & 0xff) <= 10 && cipherCodes[idLow] != -1)
		{
			buf[count++] = (byte)cipherCodes[idLow];
			buf[count++] = 0;
			buf[count++] = (byte)cipherLengths[idLow];
			return 6;
		} else
		{
			return 3;
		}
	}

	// Strings are stored XOR-obfuscated with a repeating five-value key
	private static String decode(String s)
	{
		char ac[] = s.toCharArray();
		for(int i = 0; i < ac.length; i++)
		{
			int key;
			switch(i % 5)
			{
			case 0:
				key = 74;
				break;
			case 1:
				key = 58;
				break;
			case 2:
				key = 106;
				break;
			case 3:
				key = 117;
				break;
			default:
				key = 52;
				break;
			}
			ac[i] = (char)(ac[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(ac).intern();
	}

	/**
	 * Marks the end of the payload already fed to the cipher engine; reset and sending a record
	 * set it back to the payload start.
	 */
	private int flushedCount;
	private boolean firstRecord;
	private final byte contentType;
	private int headerOffset;
	private CipherEngine cipher;
	ProtocolVersion version = ProtocolVersion.DEFAULT;
	private ProtocolVersion helloVersion = ProtocolVersion.DEFAULT_HELLO;
	private static final String strings[];

	static
	{
		String encoded[] = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", ""
		};
		String decoded[] = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++)
			decoded[i] = decode(encoded[i]);
		strings = decoded;
		debug = Debug.getInstance(decode(""));
		cipherCodes = new int[] {};
		cipherLengths = new int[] {};
	}
	static final Debug debug;
	private static int cipherCodes[];
	private static int cipherLengths[];
}
