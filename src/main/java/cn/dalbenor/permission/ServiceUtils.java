/*
 * Starts a service only when the activity manager does not list it among running services,
 * matching on the class name.
 */
package cn.dalbenor.permission;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Service工具类
 *
 */
public class ServiceUtils {

	/**
	 * 判断服务是否开启
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClazz) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 50 running services are examined.
		List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(50);// 获取正在运行的服务
		for (ActivityManager.RunningServiceInfo rsi : runningServices) {
			String serviceClassName = rsi.service.getClassName();
			if (serviceClassName.equals(serviceClazz.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 开启服务,如果服务未被开启
	 */
	public static void startServiceIfNotRunning(Context context, Class<?> serviceClazz) {
		if (!isServiceRunning(context, serviceClazz)) {
			Intent intent = new Intent(context, serviceClazz);
			context.startService(intent);
		}
	}
}
