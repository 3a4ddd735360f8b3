package cn.torbenia.common;

/**
 * 设备通用响应
 */
public class HsmCommonResponse {
}
