/*
 * Reads named entries from a packed archive. An index file gives each entry's size and a packed
 * chunk number and offset. The data lives in numbered .pkg chunk files next to basePath. readEntry
 * reads an entry's chunk from memory if loadChunks has cached every chunk, or otherwise from the
 * jar, then skips to the offset and reads the entry's bytes. close drops the cache, and reads go
 * back to the jar.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// 资源包: 索引文件记录每个条目所在的分块和偏移, 数据放在 .pkg 分块中.
public final class ResourceArchive {
    // entry index
    public Hashtable entryIndex;
    // entry metadata
    public int[] packedOffsets;
    /**
     * Only the low 16 bits are used, which limits an entry to 65535 bytes.
     */
    public int[] sizes;
    public String[] entryNames;
    public int entryCount;
    public String basePath;
    public int lastChunk;
    // 分块已读入 chunkCache 时为 true.
    public boolean inMemory;
    /**
     * Maps an Integer chunk number to that chunk's bytes.
     */
    public Hashtable chunkCache = new Hashtable();

    public ResourceArchive(String indexPath, String basePath) {
        try {
            // A failed index load is swallowed; entryIndex is assigned before the file is opened,
            // so contains then returns false.
            this.loadIndex(indexPath);
        }
        catch (Exception e) {
        }
        this.basePath = basePath;
    }

    public final boolean contains(String name) {
        return this.entryIndex.containsKey(name);
    }

    private void loadIndex(String path) throws IOException {
        this.entryIndex = new Hashtable();
        DataInputStream inputStream = GfxUtil.openDataStream(path);
        try {
            this.entryCount = inputStream.readShort();
            this.packedOffsets = new int[this.entryCount];
            this.sizes = new int[this.entryCount];
            this.entryNames = new String[this.entryCount];
            for (int i = 0; i < this.entryCount; ++i) {
                String name = inputStream.readUTF();
                int size = inputStream.readInt();
                int packedOffset = inputStream.readInt();
                this.entryIndex.put(name, new Integer(i));
                this.sizes[i] = size;
                this.packedOffsets[i] = packedOffset;
                this.entryNames[i] = name;
                // 高16位是分块编号, 取最后一个条目的分块编号
                this.lastChunk = packedOffsets[i] >> 16 & 0xFFFF;
            }
        } finally {
            try {
                inputStream.close();
            }
            catch (Exception e) {

            }
        }
    }

    public final void loadChunks() {
        if (this.inMemory) return;
        // Chunks 0 to lastChunk are read, each one in full.
        for (int chunkIdx = 0; chunkIdx <= this.lastChunk; ++chunkIdx) {
            try {
                // The chunk path is basePath without its last four characters, then the chunk
                // number and ".pkg". Example: "/a.bin" and chunk 2 give "/a2.pkg".
                InputStream chunkStream = this.getClass().getResourceAsStream(new StringBuffer().append(this.basePath.substring(0, this.basePath.length() - 4)).append(chunkIdx).append(".pkg").toString());
                byte[] buffer = new byte[30000];
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                for (int n; (n = chunkStream.read(buffer)) > 0; ) chunk.write(buffer, 0, n);
                this.chunkCache.put(new Integer(chunkIdx), chunk.toByteArray());
                chunkStream.close();
            }
            catch (Exception e) {
                // A chunk that can't be read leaves the archive reading from the jar.
                this.close();
                return;
            }
        }
        // Set only after every chunk has been read.
        this.inMemory = true;
    }

    public final byte[] readEntry(String name) {
        Integer index = (Integer) this.entryIndex.get(name);
        // An unknown name throws. An I/O failure instead returns null.
        if (index == null) throw new RuntimeException();
        int idx = index;
        // The high 16 bits give the chunk and the low 16 bits the offset within it. Example:
        // 0x00020010 means chunk 2, offset 16.
        int chunk = this.packedOffsets[idx] >> 16 & 0xFFFF;
        byte[] result = null;
        try {
            InputStream chunkStream = null;
            if (this.inMemory) chunkStream = new DataInputStream(new ByteArrayInputStream((byte[]) this.chunkCache.get(new Integer(chunk))));
            else chunkStream = this.getClass().getResourceAsStream(new StringBuffer().append(this.basePath.substring(0, this.basePath.length() - 4)).append(chunk).append(".pkg").toString());
            // The offset bytes are skipped by reading them into a discarded array.
            new DataInputStream(chunkStream).readFully(new byte[this.packedOffsets[idx] & 0xFFFF]);
            result = new byte[this.sizes[idx] & 0xFFFF];
            int read = 0;
            int length = this.sizes[idx] & 0xFFFF;
            // A read can return fewer bytes than asked, so reading loops until size bytes have
            // arrived; end of stream throws.
            while (read < length) {
                int n = chunkStream.read(result, read, length - read);
                if (n > 0) {
                    read += n;
                } else if (n < 0) {
                    throw new EOFException();
                }
            }
            chunkStream.close();
            return result;
        }
        catch (Exception e) {
            result = null;
        }
        return result;
    }

    public final DataInputStream openEntry(String name) throws IOException {
        byte[] entryData = this.readEntry(name);
        return new DataInputStream(new ByteArrayInputStream(entryData));
    }

    // Drops the chunks read into memory; later reads go to the jar again.
    public final void close() {
        this.chunkCache.clear();
        this.inMemory = false;
    }
}
