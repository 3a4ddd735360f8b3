/*
 * Immutable record of one file block: byte offset, byte length, zero-based block index and total
 * block count, built by FileUtils and read by the encryption and decryption workers.
 */
package cn.torbenia.hsm.entity;

public class SplitInfo {
    private long start;
    private int length;
    private int index;
    private long indexSize;
    
    public SplitInfo(long start, int length, int index, long indexSize) {
        this.start = start;
        this.length = length;
        this.index = index;
        this.indexSize = indexSize;
    }

    public long getStast() {
        return start;
    }
    
    public int getLenth() {
        return length;
    }
    
    public int getIndex() {
        return index;
    }

    public long getIndexSize() {
        return indexSize;
    }

        
}
