/*
 * Lets TAException and Logger carry any error-code type through its int code and its description.
 */
package cn.torbenia.common.inf;

/**
 * 错误码接口
 */
public interface ErrorCodesInf {

	int getCode();

	String getDescribe();
}
