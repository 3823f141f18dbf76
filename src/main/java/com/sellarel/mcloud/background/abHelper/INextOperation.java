/*
 * Configured with a parameter map, then maps each Reply to the next Request.
 */
package com.sellarel.mcloud.background.abHelper;

import java.util.HashMap;

/**
 * 为服务的扩展操作设置内部接口
 * 
 */
public interface INextOperation {

	void configure(HashMap<?, ?> params);
	
	Request operate(Reply reply);
}
