package com.velnenor.runtimeskinning;

import java.io.Closeable;
import java.io.IOException;

/**
 * An asset file works almost like a {@link RandomAccessFile}, but with this interface
 * an OMS variant can be provided which works with the corresponding {@link AssetManager}.
 * 
 * An AssetFile will always start out in the beginning of the underlying file stream and with the
 * length equal to the length of the underlying file. When using the AssetFile, the read calls
 * affects the position. If the position 0 is attempted to be read from, the first byte of 
 * underlying asset file will be read from the stream. If a new AssetFile is acquired from the 
 * same underlying asset the new position is also set to the beginning of the stream.
 */
interface AssetFile extends Closeable {
    /**
     * Get the length of the asset. 
     * 
     * @throws IOException 
     */
    long getLength() throws IOException;

    /**
     * Set the current position of the AssetFile. The position is based on the bytes
     * of the file, where the first byte is accessed with the position 0.
     * 
     * @param position
     * @throws IOException 
     */
    void seekPosition(long position) throws IOException;

    /**
     * Get the current position of the AssetFile.
     * 
     * @throws IOException 
     */
    long getPosition() throws IOException;

    /**
     * Read one 32-bit integer in big endian convention and move the position ahead.
     * 
     * @throws IOException
     */
    int readInt() throws IOException;

    /**
     * Read one 16-bit short in big endian convention and move the position ahead.
     * 
     * @throws IOException
     */
    int readShort() throws IOException;

    /**
     * Read one 8-bit byte and move the position ahead.
     * 
     * @throws IOException
     */
    int readByte() throws IOException;

    /**
     * Read bytes of the length provided from the file into the buffer, starting at byteOffset in
     * the buffer. The number of read bytes depends on the amount of free space in the buffer, so
     * always make sure that (buffer length - byteOffset) >= length. Furthermore the byteOffset
     * starts with the 0-indexed position of the buffer, so byteOffset = 0 starts reading to the
     * first index.
     * 
     * @param buffer write destination for the read bytes from the file
     * @param byteOffset the offset of the buffer where to start writing to
     * @param length the amount of bytes to write into the buffer from the file
     * @throws IOException
     */
    void readFully(byte[] buffer, int byteOffset, int length) throws IOException;

}
