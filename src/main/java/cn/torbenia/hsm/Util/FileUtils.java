/*
 * Computes the block layout used to process a file in pieces, and writes bytes to a file channel
 * under an exclusive lock. Both split methods turn a path or File into a list of SplitInfo entries
 * (offset, length, index, total count) for worker runnables to consume. For the same input, both
 * return the same list. writeFileIO locks the whole channel, writes once, then releases the lock
 * and closes the channel on every path.
 */
package cn.torbenia.hsm.Util;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.entity.SplitInfo;
import cn.torbenia.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Vector;

public class FileUtils {
    
    /**
     * Shared, mutable threshold in bytes. A file of at most this size becomes a single block
     * whatever buffSize is, and changing it affects every later split call.
     */
    public static int maxBlockSize = 4096;
    
    /**
     * 把文件按照给定的基数大小进行拆分，包含最后剩余的不满一个整数的内容；
     * 文件不大于 maxBlockSize 时只拆成一块
     * @param path 文件路径或文件对象
     * @param buffSize 基数块大小
     * @return 拆分结果，
     *         包含：起始位置，长度，块索引，总块数
     * @throws TAException 参数类型错误，或文件不存在、为空
     */
    public Vector<SplitInfo> splitFileByInput(Object path, int buffSize) throws TAException {
        // path must be a String or a File; any other type, including null, falls to the else
        // branch and is rejected before the file is touched.
        File file = null;
        if (path instanceof String) {
            file = new File(String.valueOf(path));
        } else if (path instanceof File) {
            file = (File) path;
        } else {
            Logger.appendError("Param 'inData' type error.");
            throw new TAException("Param 'inData' type error.");
        }
        if (!file.exists() || file.length() == 0) {
            Logger.appendError("File not found or file is empty.");
            throw new TAException("File not found or file is empty.");
        }
        Vector<SplitInfo> stack = new Vector<SplitInfo>();
        long splitSize = 0;
        long fileLen = file.length();
        // Example: a 3000-byte file gives the single entry (0, 3000, 0, 1), even when buffSize is
        // 1024.
        if(fileLen <=maxBlockSize){
            SplitInfo splitInfo=new SplitInfo(0, (int)fileLen, 0, 1);
            stack.add(splitInfo);
        }else{
            // buffSize must be positive, since zero divides by zero here. Example with fileLen
            // 10000 and buffSize 4096: endLength is 1808, so splitSize is 3 and the entries are
            // (0,4096,0,3), (4096,4096,1,3), (8192,1808,2,3). A zero remainder makes the last
            // block full size instead of empty.
            int endLength = (int) (fileLen % buffSize);
            if (endLength == 0) {
                splitSize = file.length() / buffSize;
            } else {
                splitSize = (file.length() / buffSize)+1;
            }
            for (int i = 0; i < splitSize; i++) {
                SplitInfo splitInfo;
                if (i == splitSize - 1) {
                    // The offset is multiplied as a long, so blocks beyond the int range get
                    // correct start positions.
                    splitInfo = new SplitInfo((long) i * buffSize, endLength == 0 ? buffSize : endLength, i, splitSize);
                } else {
                    splitInfo = new SplitInfo((long) i * buffSize, buffSize, i, splitSize);
                }
                stack.add(splitInfo);
            }
        }
        return stack;
    }
    
    /**
     * 把文件按照给定的基数大小进行拆分,包含最后剩余的不满一个整数的内容；
     * 文件不大于 maxBlockSize 时只拆成一块
     * @param path 文件路径或文件对象
     * @param buffSize 基数块大小
     * @return 拆分结果，
     *         包含：起始位置，长度，块索引，总块数
     * @throws TAException 参数类型错误，或文件不存在、为空
     */
    public Vector<SplitInfo> splitFileByInputForDec(Object path, int buffSize) throws TAException {
        File file = null;
        if (path instanceof String) {
            file = new File(String.valueOf(path));
        } else if (path instanceof File) {
            file = (File) path;
        } else {
            Logger.appendError("Param 'inData' type error.");
            throw new TAException("Param 'inData' type error.");
        }
        if (!file.exists() || file.length() == 0) {
            Logger.appendError("File not found or file is empty.");
            throw new TAException("File not found or file is empty.");
        }
        Vector<SplitInfo> stack = new Vector<SplitInfo>();
        long splitSize = 0;
        long fileLen = file.length();
        if(fileLen <=maxBlockSize){
            SplitInfo splitInfo=new SplitInfo(0, (int)fileLen, 0, 1);
            stack.add(splitInfo);
        }else{
            int endLength = (int) (fileLen % buffSize);
            if (endLength == 0) {
                splitSize = file.length() / buffSize;
            } else {
                splitSize = (file.length() / buffSize)+1;
            }
            // Same layout as splitFileByInput; the last block's length is simply resolved once
            // before the loop instead of inside it.
            int lastDataLength;
            if(endLength==0){
                lastDataLength=buffSize;
            }else{
                lastDataLength=endLength;
            }
            for (int i = 0; i < splitSize; i++) {
                SplitInfo splitInfo;
                if (i == splitSize - 1) {
                    splitInfo = new SplitInfo((long) i * buffSize,lastDataLength, i, splitSize);
                } else {
                    splitInfo = new SplitInfo((long) i * buffSize, buffSize, i, splitSize);
                }
                stack.add(splitInfo);
            }
        }
        return stack;
    }
    
    /**
     * Writes at the channel's current position, so the caller positions the channel first. The
     * channel is closed on return whether the write succeeded or failed, so it cannot be reused
     * afterwards.
     */
    public static void writeFileIO(byte[] content, FileChannel fileChannel) throws TAException {
        FileLock fl = null;
        try {
            // 本虚拟机内另一线程持有锁时，等待后重试加锁
            while (true) {
                try {
                    // lock() covers the whole file and blocks while another process holds a lock
                    // on it. The sleep-and-retry path only handles overlap with a lock already
                    // held inside this JVM.
                    if ((fl = fileChannel.lock()) != null && fl.isValid()) {
                        break;
                    }
                } catch (OverlappingFileLockException ex) {
                    Thread.sleep(10);
                }
            }
            fileChannel.write(ByteBuffer.wrap(content));
        } catch (Exception ex) {
            Logger.appendError("File write failed.", ex);
            throw new TAException("File write failed.", ex);
        } finally {
            // The lock is released before the channel is closed. If close fails, its TAException
            // replaces any exception already thrown from the try block.
            try {
                if (null != fl && fl.isValid()) {
                    fl.release();
                }
                fileChannel.close();
            } catch (IOException ex) {
                Logger.appendError("File close failed.", ex);
                throw new TAException("File close failed.", ex);
            }
        }
    }
    
}
