/*
 * Worker that encrypts a file block by block, writing each result at the input block's offset in
 * an output file. Instances share one SplitInfo list and each repeatedly takes its head entry
 * under the list's lock until the list is empty. The block whose index equals splitSize − 1 is
 * encrypted with the full transformation. Every other block uses the first transformation
 * component with "/ECB/NOPADDING". Any error ends this worker's run by throwing, while other
 * workers keep taking entries.
 */
package cn.torbenia.hsm.entity;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.GHSMAPI;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ThreadEncOfBigData implements Runnable {
    private Vector<SplitInfo> stack = null;
    private File inData;
    private String outPath;
    /**
     * Must equal the total block count the list was built with, because it alone decides which
     * block is treated as last.
     */
    private long splitSize = 0;
    private GHSMAPI hsm = null;
    private String keyType;
    private String symmKey;
    private String transformation;
    /**
     * A private copy of the caller's array, made in the constructor.
     */
    private byte[] initVector;
    
    public ThreadEncOfBigData(int splitSize, GHSMAPI hsm, Object path, String keyType, String symmKey, String transformation, byte[] initVector, String outPath, Vector<SplitInfo> stack) throws TAException {
        this.hsm = hsm;
        if (path instanceof String) {
            this.inData = new File(String.valueOf(path));
        } else if (path instanceof File) {
            this.inData = (File) path;
        } else {
            Logger.appendError("Param 'inData' type error.");
            throw new TAException("Param 'inData' type error.");
        }
        this.outPath = outPath;
        this.keyType = keyType;
        this.symmKey = symmKey;
        this.transformation = transformation;
        this.initVector = initVector == null ? null : initVector.clone();
        this.stack = stack;
        this.splitSize = splitSize;
    }

    @Override
    public void run() {
        // Only the algorithm part is used. For example, "SM4/CBC/PKCS5Padding" yields
        // "SM4/ECB/NOPADDING" for non-last blocks.
        String[] params = transformation.split("/");
        RandomAccessFile randomAccessFile = null;
        RandomAccessFile randomAccessFileOut = null;
        while (!stack.isEmpty()) {
            SplitInfo splitInfo;
            synchronized (stack) {
                // Another worker may have emptied the list after the outer check, so the test is
                // repeated while holding the lock before removing.
                if (stack.isEmpty()) {
                    break;
                }
                splitInfo = stack.remove(0);
            }
            try {
                randomAccessFile = new RandomAccessFile(inData, "r");
                // Each block opens its own pair of files, closed in finally. "rws" syncs content
                // and metadata on every write.
                randomAccessFileOut = new RandomAccessFile(outPath, "rws");
                randomAccessFile.seek(splitInfo.getStast());
                // The result is written where the plaintext block started, so a non-last result
                // longer or shorter than its input would shift or overlap the next block's output.
                randomAccessFileOut.seek(splitInfo.getStast());

                byte[] buff = new byte[splitInfo.getLenth()];
                int hasRead = randomAccessFile.read(buff, 0, splitInfo.getLenth());
                // The start lies at or beyond the end of the input. This worker stops without
                // error and other workers keep draining the list.
                if (hasRead == -1) {
                    Logger.appendWarn("File read return -1.");
                    return;
                } else {
                    //最后一个分块使用完整的算法模式，其余分块按 ECB 无填充处理
                    if (splitInfo.getIndex() == splitSize - 1) {
                        byte[] ret = hsm.bigDataEnc(Forms.hexStringToByte(symmKey), transformation, buff, initVector);
                        // Both branches reject a null or empty result.
                        if (null == ret || ret.length == 0) {
                            Logger.appendError("File encryption failed,encrypt return null.");
                            throw new RuntimeException("File encryption failed,encrypt return null.");
                        }
                        randomAccessFileOut.write(ret);
                    } else {
                        byte[] ret = hsm.bigDataEnc(Forms.hexStringToByte(symmKey), params[0]+"/ECB/NOPADDING", buff, initVector);
                        if (null == ret || ret.length == 0) {
                            Logger.appendError("File encryption failed,encrypt return null.");
                            throw new RuntimeException("File encryption failed,encrypt return null.");
                        }
                        randomAccessFileOut.write(ret);
                    }
                }
            } catch (Exception e) {
                Logger.appendError("File encryption failed. Thread："+ Thread.currentThread().getName(), e);
                throw new RuntimeException("File encryption failed. Thread："+ Thread.currentThread().getName(), e);
            }finally{
                try {
                    if (null != randomAccessFile) {
                        randomAccessFile.close();
                    }
                    if (null != randomAccessFileOut) {
                        randomAccessFileOut.close();
                    }
                }catch (IOException e){
                    Logger.appendError("IO stream close failed. Thread："+ Thread.currentThread().getName(), e);
                    throw new RuntimeException("IO stream close failed. Thread："+ Thread.currentThread().getName(), e);
                }
            }
        }
    }
}
