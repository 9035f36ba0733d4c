/*
 * Unpacks the first entry of a ZIP archive held in a byte array. inflateEntry parses the local
 * header and either copies stored data or passes the Deflate stream to inflateBlocks.
 * inflateBlocks reads bits low first through readBits and readSymbol, builds trees with
 * buildHuffman and readCodeLengths, and expands literals and back references. inPos, bitBuffer and
 * bitCount are shared instance state, so one object decodes one stream at a time.
 */
package app.util2;

public final class Inflater {
	/**
	 * Both tables are indexed by length symbol minus 257 and give the extra bits and the base
	 * length, so symbol 285 means exactly 258.
	 */
	private static final int[] lengthExtraBits;
	private static final int[] lengthBase;
	/**
	 * Both tables are indexed by distance symbol and give the extra bits and the base distance, so
	 * symbol 4 covers distances 5 and 6.
	 */
	private static final int[] distanceExtraBits;
	private static final int[] distanceBase;
	private static final int[] codeLengthOrder;
	private byte[] input;
	private int inPos;
	/**
	 * bitBuffer holds the current input byte and bitCount says how many of its low bits are used;
	 * 0 means the next read fetches a new byte.
	 */
	private int bitBuffer;
	private int bitCount;

	static {
		lengthExtraBits = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2,
				2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };

		lengthBase = new int[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19,
				23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195,
				227, 258, 0, 0 };

		distanceExtraBits = new int[] { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5,
				5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };

		distanceBase = new int[] { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65,
				97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097,
				6145, 8193, 12289, 16385, 24577 };

		codeLengthOrder = new int[] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4,
				12, 3, 13, 2, 14, 1, 15 };
	}

	public Inflater(byte[] data) {
		input = data;
	}

	/**
	 * For example, with bitCount 6 and numBits 5, two bits come from the top of the current byte
	 * and three from the next byte, shifted above them, which leaves bitCount at 3.
	 */
	private final int readBits(byte[] data, int numBits) {
		int result;
		if (bitCount == 0) {
			bitBuffer = data[inPos++] & 255;
			result = bitBuffer;
		} else {
			result = bitBuffer >> bitCount;
		}
		for (int shift = 8 - bitCount; shift < numBits; shift += 8) {
			bitBuffer = data[inPos++] & 255;
			result |= bitBuffer << shift;
		}
		bitCount = bitCount + numBits & 0x7;
		result &= (1 << numBits) - 1;
		return result;
	}

	/**
	 * Walks from the root one bit per step, 0 following the child index in the high 16 bits and 1
	 * the low, until it reaches a leaf, marked by the sign bit.
	 */
	private final int readSymbol(byte[] data, int[] huffTable) {
		int node = huffTable[0];
		while (node >= 0) {
			if (bitCount == 0) {
				bitBuffer = (data[inPos++] & 255);
			}
			if ((bitBuffer & 1 << bitCount) == 0) {
				node = huffTable[node >> 16];
			} else {
				node = huffTable[node & 65535];
			}
			bitCount = bitCount + 1 & 0x7;
		}
		return node & 65535;
	}

	private final byte[] inflateBlocks(byte[] data, int offset, int size) {
		inPos = offset;
		byte[] output = new byte[size];
		int outPos = 0;
		bitCount = 0;
		bitBuffer = 0;
		int last;
		do {
			last = readBits(data, 1);
			int type = readBits(data, 2);
			// Type 0 is a stored block, type 2 reads dynamic code lengths, and any other type uses
			// the fixed codes.
			if (type != 0) {
				int[] litTable;
				int[] distTable;
				if (type == 2) {
					int nLit = readBits(data, 5) + 257;
					int nDist = readBits(data, 5) + 1;
					int nCodes = readBits(data, 4) + 4;
					byte[] codeLengths = new byte[19];
					for (int i = 0; i < nCodes; i++) {
						codeLengths[codeLengthOrder[i]] = (byte) readBits(data,
								3);
					}
					int[] lenTable = buildHuffman(codeLengths, 18);
					byte[] litLengths = readCodeLengths(data, lenTable, nLit);
					litTable = buildHuffman(litLengths, nLit - 1);
					byte[] distLengths = readCodeLengths(data, lenTable, nDist);
					distTable = buildHuffman(distLengths, nDist - 1);
				} else {
					// Fixed literal lengths are 8 bits for 0-143, 9 for 144-255, 7 for 256-279 and
					// 8 for 280-287; all 32 distance codes get 5 bits.
					byte[] fixedLit = new byte[288];
					int j;
					for (j = 144; --j >= 0;) {
						fixedLit[j] = 8;
					}
					for (j = 256; --j >= 144;) {
						fixedLit[j] = 9;
					}
					for (j = 280; --j >= 256;) {
						fixedLit[j] = 7;
					}
					for (j = 288; --j >= 280;) {
						fixedLit[j] = 8;
					}
					litTable = buildHuffman(fixedLit, 287);
					byte[] fixedDist = new byte[32];
					for (j = fixedDist.length; --j >= 0;) {
						fixedDist[j] = 5;
					}
					distTable = buildHuffman(fixedDist, 31);
				}
				int symbol;
				while ((symbol = readSymbol(data, litTable)) != 256) {
					if (symbol > 256) {
						// For example, symbol 266 gives base 13 plus one extra bit, so the length
						// is 13 or 14.
						int lenIdx = symbol - 257;
						int length = lengthBase[lenIdx];
						int extra = lengthExtraBits[lenIdx];
						if (extra > 0) {
							length += readBits(data, extra);
						}
						int distIdx = readSymbol(data, distTable);
						int distance = distanceBase[distIdx];
						int distExtra = distanceExtraBits[distIdx];
						if (distExtra > 0) {
							distance += readBits(data, distExtra);
						}
						int copySrc = outPos - distance;
						// A copy that overlaps its own output is done in chunks of bytes already
						// written, and each chunk doubles; distance 1 with length 5 copies 1, then
						// 2, then 2.
						while (distance < length) {
							System.arraycopy(output, copySrc, output, outPos,
									distance);
							outPos += distance;
							length -= distance;
							distance <<= 1;
						}
						System.arraycopy(output, copySrc, output, outPos,
								length);
						outPos += length;
					} else {
						output[outPos++] = (byte) symbol;
					}
				}
			} else {
				// Clearing bitCount skips to the next byte boundary; the 16-bit length is then
				// read, its 16-bit complement skipped, and the bytes are copied unchanged.
				bitCount = 0;
				int len = readBits(data, 16);
				readBits(data, 16);
				System.arraycopy(data, inPos, output, outPos, len);
				inPos += len;
				outPos += len;
			}
		} while (last == 0);
		return output;
	}

	/**
	 * Code 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros and 18 writes 11-138
	 * zeros; after 17 or 18 the previous length is 0.
	 */
	private final byte[] readCodeLengths(byte[] data, int[] huffTable, int count) {
		byte[] lengths = new byte[count];
		int prev = 0;
		int i = 0;
		while (i < count) {
			int code = readSymbol(data, huffTable);
			if (code >= 16) {
				int repeat;
				if (code == 16) {
					repeat = readBits(data, 2) + 3;
				} else if (code == 17) {
					repeat = readBits(data, 3) + 3;
					prev = 0;
				} else {
					repeat = readBits(data, 7) + 11;
					prev = 0;
				}
				while (repeat-- > 0) {
					lengths[i++] = (byte) prev;
				}
			} else {
				lengths[i++] = (byte) code;
				prev = code;
			}
		}
		return lengths;
	}

	private static final int readLittleEndian(byte[] data, int offset, int size) {
		int result = 0;
		int shift = 0;
		for (int i = offset; i < offset + size; i++) {
			result |= (data[i] & 255) << shift;
			shift += 8;
		}
		return result;
	}

	private static final int[] buildHuffman(byte[] lengths, int maxSymbol) {
		// bl_count[k] - количество кодов длины k
		int[] blCount = new int[17];
		int n = lengths.length;

		for (int i = 0; i < n; i++) {
			blCount[lengths[i]]++;
		}
		// Symbols of length 0 get no code, so they must not shift the codes of other symbols.
		blCount[0] = 0;

		// next_code[k] - следующий свободный код для длины k
		int[] nextCode = new int[17];
		int code = 0;

		// For example, lengths 2,1,3,3 for symbols 0-3 give first codes 0, 2 and 6 for lengths
		// 1-3, so symbol 1 is 0, symbol 0 is 10, and symbols 2 and 3 are 110 and 111.
		for (int bits = 1; bits <= 16; bits++) {
			code = (code + blCount[bits - 1]) << 1;
			nextCode[bits] = code;
		}

		int treeSize = (maxSymbol << 1) + 16;
		int[] huffmanTree = new int[treeSize];
		int nextNode = 1;

		for (int symbol = 0; symbol <= maxSymbol; symbol++) {
			byte codeLength = lengths[symbol];
			if (codeLength != 0) {
				int encodedCode = nextCode[codeLength]++;
				int currentNode = 0;

				// Проходим биты кода от старшего к младшему
				for (int bitPos = codeLength - 1; bitPos >= 0; bitPos--) {
					if ((encodedCode & (1 << bitPos)) == 0) {
						// Левая ветка (бит = 0)
						int leftChild = huffmanTree[currentNode] >> 16;
						if (leftChild == 0) {
							// A child index of 0 means the slot is empty, which works because the
							// root is node 0 and is never a child.
							huffmanTree[currentNode] |= nextNode << 16;
							currentNode = nextNode;
							nextNode++;
						} else {
							currentNode = leftChild;
						}
					} else {
						// Правая ветка (бит = 1)
						int rightChild = huffmanTree[currentNode] & 65535;
						if (rightChild == 0) {
							huffmanTree[currentNode] |= nextNode;
							currentNode = nextNode;
							nextNode++;
						} else {
							currentNode = rightChild;
						}
					}
				}

				// Листовой узел содержит символ
				huffmanTree[currentNode] = 0x80000000 | symbol;
			}
		}
		return huffmanTree;
	}

	public final byte[] inflateEntry() {
		if (readLittleEndian(input, 0, 4) != 0x04034b50) {
			return null;
		}

		int compressionMethod = readLittleEndian(input, 8, 2);
		int compressedSize = readLittleEndian(input, 18, 4);
		int uncompressedSize = readLittleEndian(input, 22, 4);
		int fileNameLength = readLittleEndian(input, 26, 2);
		int extraFieldLength = readLittleEndian(input, 28, 2);

		String fileName = new String(input, 30, fileNameLength);

		// Значение по умолчанию, если неизвестно
		if (uncompressedSize == 0)
			uncompressedSize = 10000;
		if (compressedSize == 0)
			compressedSize = input.length;

		int dataOffset = fileNameLength + extraFieldLength + 30;
		int[] header = new int[] { dataOffset, compressedSize,
				uncompressedSize, compressionMethod };

		byte[] output;
		if (header == null) {
			output = null;
		} else if (header[1] == 0) {
			output = new byte[0];
		} else if (header[3] == 0) {
			output = new byte[header[2]];
			System.arraycopy(input, header[0], output, 0, header[2]);
		} else {
			output = header[3] == 8 ? this.inflateBlocks(input, header[0],
					header[2]) : null;
		}
		return output;
	}
}
