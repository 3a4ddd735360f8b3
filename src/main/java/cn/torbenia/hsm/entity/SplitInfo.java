package cn.torbenia.hsm.entity;

public class SplitInfo {
    private long stast;
    private int lenth;
    private int index;
    private long indexSize;
    
    public SplitInfo(long stast, int lenth, int index, long indexSize) {
        this.stast = stast;
        this.lenth = lenth;
        this.index = index;
        this.indexSize = indexSize;
    }

    public long getStast() {
        return stast;
    }
    
    public int getLenth() {
        return lenth;
    }
    
    public int getIndex() {
        return index;
    }

    public long getIndexSize() {
        return indexSize;
    }

        
}
