/*
 * Stores the context of the most recent subclass construction in a static field shared by every
 * subclass.
 */
package cn.sinata;

import android.content.Context;

/**
 * 基础业务处理类需要继承该类，通过上下文进行初始化
 * 
 */
public abstract class BLL {

	/* 操作上下文 */
	protected static Context _context;

	public BLL(Context context) {
		BLL._context = context;
	}
}
