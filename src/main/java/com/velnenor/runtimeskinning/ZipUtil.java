package com.velnenor.runtimeskinning;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class for finding entries in a Zip file.
 */
class ZipUtil {

    /**
     * Signatures and fixed sizes from the ZIP format, for the central directory file header and
     * the end of central directory record. Both are little-endian on disk.
     */
    final static int ENTRY_MAGIC = 0x02014b50;
    final static int ENTRY_HDR_SIZE = 46;
    final static int END_HDR_MAGIC = 0x06054b50;
    final static int END_HDR = 22;

    /**
     * Returns the uncompressed {@link StoredZipEntry} with the given name.
     *
     * @param archive  the archive to look in
     * @param start    absolute offset to the start of the zip data
     * @param length   byte length of the zip data
     * @param fileName the name of the file to find
     * @return the stored zip entry
     * @throws IOException if the entry is missing, compressed or duplicated, or the archive can't be read
     */
    static StoredZipEntry getStoredEntry(RandomAccessFile archive, long start, long length, String fileName) throws IOException {
        return findUncompressedZipEntry(archive, start, length, fileName);
    }

    /**
     * Scans the central directory of the zip data at [start, start + length) and returns where the
     * named entry's bytes begin. The archive must not span disks, no name may repeat, and the
     * wanted entry must be stored (method 0). Data shorter than the end record, or no matching
     * name, ends in FileNotFoundException.
     */
    private static StoredZipEntry findUncompressedZipEntry(RandomAccessFile zipFile, final long start, long length, String entryName) throws IOException {
        long offset = length - END_HDR;
        if (offset > 0) {
            boolean isZip = false;
            byte[] header;
            ByteBuffer endBuffer;

            // Find the ''end of central directory''-record
            final long stop = Math.max(0, offset - 65536);
            // The end record may be followed by a comment of up to 65535 bytes, so the search
            // walks back at most 64 KiB from the last possible position.
            do {
                zipFile.seek(start + offset);

                // RandomAccessFile reads big-endian while the signature is stored little-endian.
                if (Integer.reverseBytes(zipFile.readInt()) == END_HDR_MAGIC) {
                    isZip = true;
                    break;
                }

                offset--;
            } while (!isZip && offset > stop);

            if (isZip) {
                header = new byte[18];
            } else {
                throw new IOException("Not a zip file");
            }

            endBuffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // These are the 18 bytes after the signature: disk numbers, entry counts, directory
            // size, directory offset and comment length.
            zipFile.readFully(header);

            int diskNumber = endBuffer.getShort();
            int diskWithCentralDir = endBuffer.getShort();
            int numEntries = endBuffer.getShort() & 0xFFFF;
            int totalNumEntries = endBuffer.getShort() & 0xFFFF;

            if (diskNumber != 0 || diskWithCentralDir != 0 || numEntries != totalNumEntries) {
                throw new IOException("Spanned archives not supported");
            }

            // Skips the central directory size. The offset read next is relative to start.
            skip(endBuffer, 4);
            long centralDirOffset = ((long) endBuffer.getInt()) + start;

            byte[] entryHeader = new byte[ENTRY_HDR_SIZE];
            endBuffer = ByteBuffer.wrap(entryHeader).order(ByteOrder.LITTLE_ENDIAN);
            // RandomAccessInputStream seeks before every read, so the seeks on zipFile for local
            // headers below do not disturb this stream's position.
            RandomAccessInputStream is = new RandomAccessInputStream(zipFile, centralDirOffset);
            BufferedInputStream bs = new BufferedInputStream(is, 4096);

            StoredZipEntry found = null;

            Set<String> foundNames = new HashSet<>();
            for (int i = 0; i < numEntries; i++) {
                readFully(bs, entryHeader);

                endBuffer.clear();
                int magic = endBuffer.getInt();
                if (magic != ENTRY_MAGIC) {
                    throw new IOException("Entry not found, got 0x" + Integer.toHexString(magic));
                }

                // Positions follow the 46-byte central header layout; the pos notes give the byte
                // index reached.
                skip(endBuffer, 6); // pos 10
                short compressionMethod = endBuffer.getShort(); // pos 10
                skip(endBuffer, 12); // pos 24

                long uncSize = endBuffer.getInt(); // pos 24

                int filenameLength = endBuffer.getShort(); // pos 28
                int extraLength = endBuffer.getShort(); // pos 30
                int commentLength = endBuffer.getShort(); // pos 32

                endBuffer.position(42);
                long localHeaderRelOffset = endBuffer.getInt();

                byte[] filenameBuf = new byte[filenameLength];
                readFully(bs, filenameBuf);

                String name = new String(filenameBuf, 0, filenameBuf.length, Charset.forName("UTF-8"));
                // A repeated name anywhere in the directory fails the whole lookup, even when it
                // is not the wanted entry.
                if (!foundNames.add(name)) {
                    throw new IOException("Duplicated " + entryName + " entry");
                }

                if (entryName.equals(name)) {
                    if (compressionMethod == 0) {
                        // The local header's name and extra lengths can differ from the central
                        // ones, so they are read from the local header at byte 26.
                        zipFile.seek(localHeaderRelOffset + start + 26);
                        int nameLen = Short.reverseBytes(zipFile.readShort());
                        int extraLen = Short.reverseBytes(zipFile.readShort());
                        // A local header is 30 fixed bytes plus name plus extra. Example: relative
                        // offset 100, name 12, extra 4 gives data at 146, before start is added.
                        long localdataOffset = localHeaderRelOffset + 30 + nameLen + extraLen;
                        found = new StoredZipEntry(entryName, localdataOffset + start, uncSize);
                    } else {
                        throw new IOException(entryName + " is compressed");
                    }
                }

                // The stream stands just after the filename. Skipping both variable fields, in
                // either order, reaches the next header.
                skipFully(bs, commentLength);
                skipFully(bs, extraLength);
            }

            if (found != null) {
                return found;
            }
        }

        throw new FileNotFoundException(entryName);
    }

    private static void skip(ByteBuffer buffer, int amount) {
        buffer.position(buffer.position() + amount);
    }

    /**
     * A single skip may pass fewer bytes than asked, so this loops until amount is passed or EOF.
     */
    private static void skipFully(InputStream in, long amount) throws IOException {
        while (amount > 0) {
            long skipped = in.skip(amount);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new EOFException("Could not skip bytes");
                }
                skipped = 1;
            }
            amount -= skipped;
        }
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until buf is full or EOF.
     */
    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int toRead = buf.length;
        while (toRead > 0) {
            int ret = in.read(buf, buf.length - toRead, toRead);
            if (ret == -1) {
                throw new EOFException("Could not fill buffer");
            }
            toRead -= ret;
        }
    }

    static class StoredZipEntry {
        public final String entryName;
        public final long offset;
        public final long length;

        private StoredZipEntry(String aEntryName, long aOffset, long aLength) {
            entryName = aEntryName;
            offset = aOffset;
            length = aLength;
        }
    }

    /**
     * Wrapper of a {@code RandomAccessFile} that implements a basic {@code
     * InputStream}. Useful for reading a {@code RandomAccessFile} with a
     * {@code BufferedInputStream}.
     */
    private static class RandomAccessInputStream extends InputStream {
        private final RandomAccessFile mFile;
        private long mOffset;
        private final long mLength;
        private final byte[] mBuffer;

        /**
         * Constructor
         * Construct an InputStream from a RandomAccessFile.
         *
         * @param file a RandomAccessFile to use
         * @param offset an offset in the file where we should start
         * @throws IOException if an I/O exception occurs
         */
        RandomAccessInputStream(RandomAccessFile file, long offset) throws IOException {
            mFile = file;
            mOffset = offset;
            mLength = file.length();
            mBuffer = new byte[1];
        }

        @Override
        public int read() throws IOException {
            int res = read(mBuffer);
            return res != -1 ? mBuffer[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] buffer, int start, int length) throws IOException {
            mFile.seek(mOffset);

            // Clamps the read to the file's end so it never reads past mLength.
            if (length > mLength - mOffset) {
                length = (int) (mLength - mOffset);
            }

            int count = mFile.read(buffer, start, length);
            if (count > 0) {
                mOffset += count;
            } else {
                // A zero-byte read is also reported as EOF, so callers do not loop on zero.
                count = -1; /* EOF */
            }
            return count;
        }

        @Override
        public long skip(long byteCount) throws IOException {
            // Only moves the offset, and reports fewer bytes than asked near the end.
            if (byteCount > mLength - mOffset) {
                byteCount = mLength - mOffset;
            }
            mOffset += byteCount;
            return byteCount;
        }
    }
}
