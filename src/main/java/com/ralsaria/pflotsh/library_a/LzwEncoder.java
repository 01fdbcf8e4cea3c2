package com.ralsaria.pflotsh.library_a;

import java.io.IOException;
import java.io.OutputStream;

/**
 * GIF-style LZW encoder. It writes the min code size byte, data sub-blocks of at most 254 bytes,
 * and a zero terminator.
 */
class LzwEncoder {
	
	private int width, height;
	private byte[] pixels;
	private int minCodeSize;
	private int remaining;
	private int readPos;
	int codeSize; // number of bits/code
	int maxCode; // maximum code, given codeSize
	int initCodeSize; // initial number of bits/code
	int clearCode; // Clear code
	int endCode;
	int bufCount; // number of chars in buffer
	
	int maxBits = 12; // maximum number of bits per code
	int maxTableSize = 1 << 12; // Number of possible codes
	/**
	 * 5003 is the hash table size used for open addressing; hashCodes and codeTable are indexed
	 * together.
	 */
	int[] hashCodes = new int[5003];
	int[] codeTable = new int[5003];
	int hashSize = 5003;
	int nextCode = 0; // Index to next free entry
	
	boolean clearPending = false;
	int accum = 0;
	int accumBits = 0;
	
	int[] masks = { 0x0000, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F, 0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF,
			0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF };
	byte[] buffer = new byte[256];
	
	LzwEncoder(int width, int height, byte[] pixels, int ccs) {
		this.width=width;
		this.height=height;
		this.pixels=pixels;
		this.minCodeSize=Math.max(2,ccs);
	}
	
	/**
	 * Returns pixels as 0..255 and -1 once width*height pixels have been read.
	 */
	private int readPixel() {
		if(remaining==0) {
			return (-1);
		}
		--remaining;
		byte pix=pixels[readPos++];
		return (pix & 255);
	}
	
	final int maskOf(int n_bits) {
		return (1 << n_bits) - 1;
	}
	
	void writeByte(byte n, OutputStream outs) throws IOException {
		buffer[bufCount++] = n;
		if(bufCount >= 0xFE) {
			flushBuffer(outs);
		}
	}
	
	/**
	 * Once the table is full, the encoder emits a clear code and returns to the initial code size
	 * on the next writeCode.
	 */
	void resetTable(OutputStream outs) throws IOException {
		clearHashTable(hashSize);
		nextCode = clearCode + 2;
		clearPending = true;
		writeCode(clearCode, outs);
	}
	
	void clearHashTable(int hsize) {
		// fill hash table with negative values
		for(int i = 0; i < hsize; i++) {
			hashCodes[i] = -1;
		}
	}

	
	void encode(int init_bits, OutputStream outs) throws IOException {
		initCodeSize=init_bits;
		int shiftCount=0;
		
		clearPending=false;
		codeSize=init_bits;
		maxCode=maskOf(codeSize);

		// Precedence makes this 1<<(init_bits-1); with minCodeSize 8, init_bits is 9, so clear is
		// 256 and end is 257.
		clearCode=1<<init_bits-1;
		endCode=clearCode+1;
		nextCode=clearCode+2;

		bufCount=0;

		// Get first pixel
		int prefix=readPixel();
		// With hashSize 5003, shiftCount becomes 4, so hashShift is 4 and pixel<<4 ^ prefix stays
		// below the table size.
		for(int q=hashSize;q<65536;q*=2) shiftCount++;
		int hashShift=8-shiftCount;
		int h_size=hashSize;
		clearHashTable(h_size);
		writeCode(clearCode, outs);
		
		outermost: while(true) {
			
			int pixel=readPixel();
			if(pixel==-1) { break; }
			// The key packs the new pixel above a 12-bit prefix code, which keeps keys unique for
			// codes below 4096.
			int fcode=(pixel<<maxBits)+prefix;
			int i=(pixel<<hashShift)^prefix;
			
			if(hashCodes[i]==fcode) {
				prefix=codeTable[i]; // Match found
				continue;
			}
			if(hashCodes[i]>=0) {
				// Secondary hash: probe until a match or an empty slot
				int disp;
				// The probe step is h_size-i, wrapping around, until a match or an empty (-1) slot
				// is found.
				if(i==0) { disp=1; } else { disp=h_size-i; }
				do {
					i=i-disp;
					if(i<0) { i+=h_size; }
					if(hashCodes[i]==fcode) {
						prefix=codeTable[i];
						continue outermost;
					}
				} while(hashCodes[i]>=0);
			}
			
			writeCode(prefix,outs);
			int freeEntry=nextCode;
			if(freeEntry<maxTableSize) {
				nextCode=freeEntry+1;
				codeTable[i]=freeEntry;
				hashCodes[i]=fcode;
			} else {
				resetTable(outs);
			}
			prefix=pixel;
		}
		
		writeCode(prefix, outs);
		writeCode(endCode, outs);
    }

	void encodeImage(OutputStream out) throws IOException {
		out.write(minCodeSize);
		remaining=width*height;
		readPos=0;
		encode(minCodeSize+1, out);
		out.write(0);
	}
	
	void flushBuffer(OutputStream out) throws IOException {
		if(bufCount > 0) {
			out.write(bufCount);
			out.write(buffer, 0, bufCount);
			bufCount = 0;
		}
	}
	
	/**
	 * Bits are packed least significant first, as GIF requires. The code size grows when nextCode
	 * passes maxCode and resets after a clear.
	 */
	void writeCode(int c, OutputStream outs) throws IOException {
        // Output the given code, packing its codeSize bits into bytes.
        // At the end code, the remaining bits and the buffer are flushed.

		accum&=masks[accumBits];
		if(accumBits>0) {
			accum|=(c<<accumBits);
		} else {
			accum=c;
		}
		accumBits+=codeSize;
		
		while(accumBits>=8) {
			writeByte((byte) (accum & 0xff), outs);
			accum>>=8;
			accumBits-=8;
		}
		
		if(nextCode > maxCode||clearPending) {
			
			if(clearPending) {
				codeSize=initCodeSize;
				maxCode=maskOf(codeSize);
				clearPending=false;
			} else {
				codeSize++;
				if(codeSize==maxBits) {
					maxCode=maxTableSize;
				} else {
					maxCode=maskOf(codeSize);
				}
			}
		}
		
		if(c == endCode) {
			// At EOF, write the rest of the buffer.
			while(accumBits>0) {
				writeByte((byte) (accum & 0xff), outs);
				accum>>=8;
				accumBits-=8;
			}
			flushBuffer(outs);
		}
	}
	
	
}
