/*
 * Serializable holder for a server response's status code and success flag, exposed only through
 * getters.
 */
package analytics;

import java.io.Serializable;

/**
 * 服务器返回基类信息
 *
 */
public class ApiResponse<T> implements Serializable
{

	private static final long serialVersionUID = 1L;
	private int code;// 状态码
	private boolean success;// 是否请求成功

	/**
	 * 获取状态码
	 */
	public int getCode()
	{
		return code;
	}

	public boolean isSuccess()
	{
		return success;
	}
}
