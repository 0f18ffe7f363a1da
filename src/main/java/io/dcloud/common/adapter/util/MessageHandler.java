/*
 * Posts a callback and its argument to the main looper through a new Handler on each call;
 * sendMessage returns before execute runs.
 */
package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程执行消息
 */
public class MessageHandler {

	public interface IMessages {
		public void execute(Object arg);
	}

	public static void sendMessage(final IMessages msg, final Object arg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				msg.execute(arg);
			}
		});
	}
}
