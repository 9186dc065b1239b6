package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

// Referenced classes of package com.ibm.jsse2:
//            MacBase, TlsMac, CipherEngine, CipherBox,
//            ContentTypeNames, ProtocolVersion

class OutputRecordBuffer extends ByteArrayOutputStream  implements RecordLayer
{

	OutputRecordBuffer(byte byte0, int i)
	{
		super(i);
		firstRecord = true;
		count = 261;
		contentType = byte0;
		flushedCount = count;
		headerOffset = 256;
	}

	OutputRecordBuffer(byte byte0)
	{
		this(byte0, sizeFor(byte0));
	}

	private static int sizeFor(byte byte0)
	{
		return byte0 != 20 && byte0 != 21 ? 16921 : 539;
	}

	synchronized void setVersion(ProtocolVersion r)
	{
		version = r;
	}

	synchronized void setState(ProtocolVersion r)
	{
		state = r;
	}

	@Override
	public synchronized void reset()
	{
		super.reset();
		count = 261;
		flushedCount = count;
		headerOffset = 256;
	}

	void setCipher(CipherEngine cipherengine)
	{
		assert contentType == 22;
		cipher = cipherengine;
	}

	void flushToCipher()
	{
		int i = count - flushedCount;
		if(i > 0)
		{
			sendBytes(buf, flushedCount, i);
			flushedCount = count;
		}
	}

	private void sendBytes(byte abyte0[], int i, int j)
	{
		if(debug != null && Debug.isOn(strings[2]))
			try
			{
				HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
				System.out.println(strings[0] + j);
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				hexdumpencoder.encodeBuffer(new ByteArrayInputStream(abyte0, flushedCount, j), bytearrayoutputstream);
				System.out.println(bytearrayoutputstream.toString(strings[1]));
			}
		catch(IOException ioexception){}
		cipher.update(abyte0, flushedCount, j);
		flushedCount = count;
	}

	boolean isEmpty()
	{
		return count == 261;
	}

	boolean isAlertOfType(byte byte0)
	{
		if(count <= 262)
			return false;
		if(contentType != 21)
			return false;
		else
			return buf[262] == byte0;
	}

	void encodeRecord(MacBase macbase, CipherBox cipherbox)
	throws IOException
	{
		if(contentType == 22)
			flushToCipher();
		if(macbase instanceof TlsMac)
		{
			TlsMac tlsmac = (TlsMac)macbase;
			if(tlsmac.getKeyLength() != 0)
				write(tlsmac.computeMac(contentType, buf, 261, count - 261, false));
		}
		if(cipherbox.isNullCipher())
			return;
		if(version.value >= ProtocolVersion.TLS11.value && (cipherbox.isCbcMode() || cipherbox.isAeadMode()))
		{
			// bytes supplied by the cipher are placed right before the payload
			byte abyte0[] = cipherbox.createExplicitNonce(macbase, contentType, count - 261);
			int i = 261 - abyte0.length;
			System.arraycopy(abyte0, 0, buf, i, abyte0.length);
			headerOffset = i - 5;
		} else
		{
			headerOffset = 256;
		}
		int j = 261;
		if(!cipherbox.isAeadMode())
			j = headerOffset + 5;
		count = j + cipherbox.encrypt(buf, j, count - j);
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

	void sendRecord(OutputStream outputstream, boolean flag, ByteArrayOutputStream bytearrayoutputstream)
	throws IOException
	{
		if(count == 261)
			return;
		int i = (count - headerOffset) - 5;
		if(i < 0)
			throw new SSLException(strings[3] + i);
		if(debug != null && (Debug.isOn(strings[4]) || Debug.isOn(strings[6])))
		{
			if((debug != null && Debug.isOn(strings[10])) || getContentType() == 20)
				System.out.println(Thread.currentThread().getName() + strings[11] + version + " " + ContentTypeNames.nameOf(getContentType()) + strings[8] + i);
		}
		if(firstRecord && isClientHello())
		{
			byte abyte1[] = new byte[i - 4];
			System.arraycopy(buf, 265, abyte1, 0, abyte1.length);
			headerOffset = 0;
			buildHelloRecord(abyte1);
			cipher.reset();
			flushedCount = 2;
			flushToCipher();
			if(debug != null && Debug.isOn(strings[5]))
				System.out.println(Thread.currentThread().getName() + strings[7] + strings[9] + (count - 2));
		} else
		{
			buf[headerOffset + 0] = contentType;
			buf[headerOffset + 1] = version.major;
			buf[headerOffset + 2] = version.minor;
			buf[headerOffset + 3] = (byte)(i >> 8);
			buf[headerOffset + 4] = (byte)i;
		}
		firstRecord = false;
		int j = 0;
		if(flag)
			writeBuffer(bytearrayoutputstream, buf, headerOffset, count - headerOffset, j);
		else
		{
			if(bytearrayoutputstream != null && bytearrayoutputstream.size() > 0)
			{
				int k = bytearrayoutputstream.size();
				int l = (count + k) - headerOffset;
				ensureCapacity(l);
				System.arraycopy(buf, headerOffset, buf, k, count - headerOffset);
				System.arraycopy(bytearrayoutputstream.toByteArray(), 0, buf, 0, k);
				count = l;
				headerOffset = 0;
				bytearrayoutputstream.reset();
				j = k;
			}
			writeBuffer(outputstream, buf, headerOffset, count - headerOffset, j);
		}
		reset();
	}

	void writeBuffer(OutputStream outputstream, byte abyte0[], int i, int j, int k)
	throws IOException
	{
		outputstream.write(abyte0, i, j);
		outputstream.flush();
		if(debug != null && Debug.isOn(strings[12]))
			try
			{
				HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
				System.out.println(strings[14] + (j - k));
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				hexdumpencoder.encodeBuffer(new ByteArrayInputStream(abyte0, i + k, j - k), bytearrayoutputstream);
				System.out.println(bytearrayoutputstream.toString(strings[13]));
			}
		catch(IOException ioexception){}
	}

	private boolean isClientHello()
	{
		return firstRecord && state == ProtocolVersion.SSL20_HELLO && contentType == 22 && buf[261] == 1 && buf[299] == 0;
	}

	// Rewrites the buffered hello message into a record with a two-byte length header (high bit set)
	private void buildHelloRecord(byte abyte0[])
	throws SSLException
	{
		int i = 35 + abyte0[34];
		int j = ((abyte0[i] & 0xff) << 8) + (abyte0[i + 1] & 0xff);
		j /= 2;
		int k = i + 2;
		int l = 0;
		count = 11;
		for(int i1 = 0; i1 < j; i1++)
		{
			int j1 = abyte0[k++];
			int k1 = abyte0[k++];
			l += appendCipherSuite((byte)j1, (byte)k1);
		}

		buf[2] = 1;
		buf[3] = abyte0[0];
		buf[4] = abyte0[1];
		buf[5] = (byte)(l >>> 8);
		buf[6] = (byte)l;
		buf[7] = 0;
		buf[8] = 0;
		buf[9] = 0;
		buf[10] = 32;
		System.arraycopy(abyte0, 2, buf, count, 32);
		count += 32;
		count -= 2;
		buf[0] = (byte)(count >>> 8);
		buf[0] |= 0x80;
		buf[1] = (byte)count;
		count += 2;
	}

	private int appendCipherSuite(byte byte0, byte byte1)
	{
		buf[count++] = 0;
		buf[count++] = byte0;
		buf[count++] = byte1;
		if((byte1 & 0xff) <= 10 && cipherCodes[byte1] != -1)
		{
			buf[count++] = (byte)cipherCodes[byte1];
			buf[count++] = 0;
			buf[count++] = (byte)cipherLengths[byte1];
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
		return new String(ac).intern();
	}

	private int flushedCount;
	private boolean firstRecord;
	private final byte contentType;
	private int headerOffset;
	private CipherEngine cipher;
	ProtocolVersion version = ProtocolVersion.DEFAULT;
	private ProtocolVersion state = ProtocolVersion.DEFAULT_HELLO;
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
		cipherCodes = (new int[] {});
		cipherLengths = (new int[] {});
	}
	static final Debug debug;
	private static int cipherCodes[];
	private static int cipherLengths[];
}
