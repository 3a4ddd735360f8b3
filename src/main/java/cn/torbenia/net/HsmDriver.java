/*
 * Abstract framing layer for device messages: a subclass decides how the length head is built and
 * read, how a command is wrapped with the message head and tail and unwrapped from a response, and
 * how heartbeat, serial-number and cluster-list requests are built and parsed. The base holds only
 * the model name, the head, the tail and their lengths.
 */
package cn.torbenia.net;

import cn.torbenia.exceptions.TAException;

/**
 * 设备驱动基类: 报文的长度头、消息头与消息尾, 以及链路管理(心跳、序列号、集群列表)报文
 */
public abstract class HsmDriver {

	protected String hsmModel;

	protected byte[] msgHead;

	protected byte[] msgTail = new byte[0];

	protected int msgHeadLength;

	protected int msgTailLength = 0;

	/** 长度头的字节数 */
	protected int lengthHeadSize;

	/** 总链路数 */
	protected int totalLinkNum;

	protected HsmDriver(String hsmModel, byte[] msgHead, short lengthHeadSize) {
		this.hsmModel = hsmModel;
		// A null head becomes an empty array, so msgHeadLength is 0 in that case rather than the
		// length read failing.
		this.msgHead = msgHead == null ? new byte[0] : msgHead;
		this.msgHeadLength = this.msgHead.length;
		this.lengthHeadSize = lengthHeadSize;
	}

	protected abstract int parseRspLength(byte[] lengthHead) throws TAException;

	protected abstract byte[] calcLengthHead(int cmdLength);

	protected abstract byte[] packageSendMsg(byte[] command);

	protected abstract byte[] parseRspMsg(byte[] response) throws TAException;

	protected abstract byte[] packageHeartbeat();

	protected abstract boolean parseHeartbeat(byte[] response);

	protected abstract byte[] packageGetSerial();

	protected abstract String parseGetSerial(byte[] response);

	protected abstract byte[] packageGetClusterList();

	protected abstract boolean parseGetClusterList(byte[] response);

	protected abstract byte[] getClusterListInfo(byte[] response);
}
