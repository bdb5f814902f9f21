/*
 * Rewrites colour entries inside the PLTE chunk of an in-memory PNG byte array, then recomputes
 * that chunk's CRC so the image still decodes. patchPalette walks the chunks in place. crc32
 * builds a lookup table on its first call and shares it with all later calls.
 */
package game;

/**
 * Minimal PNG chunk patcher for palette updates.
 * 
 */
public final class ChunkPatcher {
    private static int[] crcTable;

    /**
     * Replace PLTE entries in PNG data.
     * @return true if a PLTE chunk was found and patched.
     */
    public static boolean patchPalette(byte[] data, short[][] palette) {
        int len;
        // Scanning starts past the 8-byte PNG signature. Each chunk is 4 length bytes, 4 type
        // bytes, len data bytes and 4 CRC bytes, so a chunk at 8 with len 768 puts the next one at
        // 8+8+768+4 = 788.
        for (int offset = 8; offset < data.length; offset += 8 + len + 4) {
            len = (data[offset] << 24) + (data[offset + 1] << 16) + (data[offset + 2] << 8) + (data[offset + 3] & 255);
            if (data[offset + 4] == 80 && data[offset + 5] == 76 && data[offset + 6] == 84 && data[offset + 7] == 69) {
                int start = offset + 8;
                for (int i = 0; i < palette.length; ++i) {
                    // Each palette row is {index, red, green, blue}, and entry n sits 3*n bytes
                    // into the chunk data. Index 2 is therefore written at start+6 to start+8.
                    int pos = start + palette[i][0] * 3;
                    data[pos] = (byte) (palette[i][1] & 255);
                    data[pos + 1] = (byte) (palette[i][2] & 255);
                    data[pos + 2] = (byte) (palette[i][3] & 255);
                }
                // The CRC covers the type bytes and the data but not the length, and is written
                // big-endian right after the data.
                long crc = crc32(data, offset + 4, len + 4);
                int crcStart = offset + 8 + len;
                data[crcStart] = (byte) ((crc & -16777216L) >> 24);
                data[crcStart + 1] = (byte) ((crc & 16711680L) >> 16);
                data[crcStart + 2] = (byte) ((crc & 65280L) >> 8);
                data[crcStart + 3] = (byte) (crc & 255L);
                return true;
            }
        }
        return false;
    }

    private static long crc32(byte[] data, int offset, int len) {
        if (crcTable == null) {
            crcTable = new int[256];

            for (int i = 0; i < 256; ++i) {
                int a = i;
                int n = 8;
                while (--n >= 0) {
                    if ((a & 1) != 0) {
                        a = -306674912 ^ a >>> 1;
                    } else {
                        a >>>= 1;
                    }
                }
                crcTable[i] = a;
            }
        }

        int crc = -1;

        while (--len >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
        }

        // The register starts at all ones and is complemented at the end, as CRC-32 requires; the
        // mask returns it as an unsigned 32-bit value in a long.
        return (long) (~crc) & 4294967295L;
    }
}
