/*
 * Service base whose lifecycle callbacks are final and forward to overridable *Impl hooks. The
 * platform's onCreate runs before onCreateImpl, onDestroyImpl runs before the platform's
 * onDestroy, and onStartCommandImpl by default returns the platform's own start result.
 */
package io.src.dcloud.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 运行时的Service基类：生命周期转给子类的 *Impl 方法
 */
public abstract class DCloudBaseService extends Service {
	protected Service that = this;

	public abstract IBinder onBindImpl(Intent intent);

	public void onCreateImpl() {
	}

	public int onStartCommandImpl(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroyImpl() {
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return onBindImpl(intent);
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		onCreateImpl();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		return onStartCommandImpl(intent, flags, startId);
	}

	@Override
	public final void onDestroy() {
		onDestroyImpl();
		super.onDestroy();
	}
}
