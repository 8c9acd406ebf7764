/*
 * Reads big-endian integers, booleans and length-prefixed strings from a byte array, advancing the
 * cursor pos after each read; setBuffer and reset rewind it to 0.
 */
package unnamed;

public final class ByteReader {

    public byte[] buffer;
    public int pos;

    public ByteReader() {
    }

    public ByteReader(byte[] src) {
        setBuffer(src);
    }

    public final void setBuffer(byte[] src) {
        buffer = src;
        pos = 0;
    }

    public final void reset() {
        pos = 0;
    }

    public final byte readByte() {
        return buffer[pos++];
    }

    public final short readShort() {
        short value = (short) ((buffer[pos] & 0xFF) << 8 | buffer[pos + 1] & 0xFF);
        pos += 2;
        return value;
    }

    public final int readInt() {
        int value = ((buffer[pos] & 0xFF) << 24 | (buffer[pos + 1] & 0xFF) << 16 | (buffer[pos + 2] & 0xFF) << 8 | buffer[pos + 3] & 0xFF);
        pos += 4;
        return value;
    }

    // MUTF-8 decoder: accepts both 1-3 byte forms
    public final String readString() {
        // The length is an unsigned 16-bit byte count; pos is advanced by exactly that count at
        // the end, whatever the decode loop consumed.
        int utfLength = readShort() & 0xFFFF;
        StringBuffer str = new StringBuffer();
        int i = pos;
        int end = i + utfLength;
        while (i < end) {
            int t;
            if (((t = buffer[i]) & 0x80) == 0) {
                str.append((char) t);
                i++;
            } else if ((t & 0xe0) == 224) {
                str.append((char) (((t & 0x0f) << 12) | ((buffer[i + 1] & 0x3f) << 6) | (buffer[i + 2] & 0x3f)));
                i += 3;
            } else if ((t & 0xc0) == 192) {
                str.append((char) (((t & 0x1f) << 6) | (buffer[i + 1] & 0x3f)));
                i += 2;
            } else {
                // A stray continuation byte starts no character and is passed over.
                i++;
            }
        }
        pos += utfLength;
        return str.toString();
    }

    public final void skip(int count) {
        pos += count;
    }

    public final boolean readBoolean() {
        // Only the value 1 reads as true; any other byte is false.
        return readByte() == 1;
    }

    public final byte readSignedByte() {
        return readByte();
    }
}
