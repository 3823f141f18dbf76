/*
 * Carries one decoded reader reply: the command and status inherited from Reply, plus the text
 * fields parsed from a read-info frame. toString returns errCode when it is set. Otherwise it
 * returns a "user" key-value fragment without enclosing braces, with name used for both username
 * and nickname.
 */
package com.sellarel.mcloud.background.idcard;

import com.sellarel.mcloud.background.abHelper.Reply;

public class IDInfo extends Reply {

	public int length = 0;

	public String errCode;

	public String name;
	public String sex;
	public String nation;
	public String birthday;
	public String addr;
	public String id;
	public String makeBy;
	public String timeStart;
	public String timeEnd;
	public String other;
	public String headPortrait;

	@Override
	public String toString() {
		if (errCode != null)
			return errCode;
		else
			return "\"user\":{\"username\":\"" + name + "\",\n"
					+ "\"nickname\":\"" + name + "\",\n" + "\"location\":\""
					+ addr + "\",\n" + "\"birthday\":\"" + // 身份证日期已经是格式化，带“-”
					birthday + "\",\n" + "\"gender\":\"" + sex + "\",\n"
					+ "\"id\":\"" + id + "\"}";
	}
}
