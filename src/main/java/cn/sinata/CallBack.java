package cn.sinata;

/**
 * 回调函数，访问数据结束后进行回调，回调中应注意trycatch
 */
public abstract class CallBack {
	/**
	 * 运行结束后
	 * 
	 * @param isError
	 *            是否有错误，假如有错误，内部的object值为null
	 * @param data
	 */
	public abstract void run(boolean isError, Object data);
}
