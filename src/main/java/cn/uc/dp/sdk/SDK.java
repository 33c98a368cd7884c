/*
 * Process-wide entry point. init builds one LocalStore and passes it to the event queue, device
 * manager and uploader. It then fills the DeviceInfo singleton, starts a single-thread scheduler
 * and passes the installed app list to the app helper. The scheduler calls run repeatedly; each
 * run sends a heartbeat at most once per interval and uploads one batch when the network is up.
 * recordEvent only writes to the store, so events are sent by the timer, not inline. Because init
 * sets the fields the other methods use, it must run first.
 */
package cn.uc.dp.sdk;

import android.content.Context;

import cn.uc.dp.sdk.events.UserEvent;
import cn.uc.dp.sdk.helpers.AppHelper;
import cn.uc.dp.sdk.helpers.GameHelper;
import cn.uc.dp.sdk.tools.MyLocation;
import cn.uc.dp.sdk.tools.NGDID;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SDK implements Runnable {
	public static SDK getInstance() {
		return SingletonHolder.instance;
	}

	private AppHelper aeHelper;
	private String apiToken;
	private String appId;
	private String ch;
	private Context context;
	private DeviceInfo deviceInfo;
	private DeviceInfoManager deviceInfoManager;
	private EventQueue eventQueue;
	private GameHelper geHelper;
	/**
	 * Starting at 0 makes the first run always send a heartbeat, since the current time minus 0
	 * exceeds 120000.
	 */
	private long lastPostHeartbeatTime = 0;
	private LocalStore localStore;
	/**
	 * This instance is built while localStore is still null. initBase replaces it with one bound
	 * to the real store.
	 */
	MessageProcessor messageProcessor = new MessageProcessor(localStore);
	private Constants.Mode mode;
	private MyLocation myLocation;
	private NGDID ngdid;
	private ScheduledExecutorService timer;

	private SDK() {
	}

	/**
	 * With runs every 3 s, a heartbeat goes out on the first run and then only once more than
	 * 120000 ms have passed since the last one.
	 */
	private void heartbeat() {
		long ts = System.currentTimeMillis();
		if ((ts - lastPostHeartbeatTime) > Constants.heartbeatInterval) {
			lastPostHeartbeatTime = ts;
			aeHelper.appHeartbeat();
		}
	}

	private void initBase(Context context, String packageName, String token,
			String ch) {
		localStore = new LocalStore(context);
		messageProcessor = new MessageProcessor(localStore);
		eventQueue = new EventQueue(localStore);
		deviceInfoManager = new DeviceInfoManager(localStore);
		appId = packageName;
		apiToken = token;
		this.ch = ch;
		this.context = context;
		// parseArgsFromSDK reads the context and channel through this object, so those assignments
		// must come first.
		deviceInfo = DeviceInfo.getInstance().parseArgsFromSDK(this);
		myLocation = MyLocation.getInstance(this);
		ngdid = NGDID.getInstance(this);

		geHelper = new GameHelper(this);
		aeHelper = new AppHelper(this);
		// The log line below reports failure only if onCheck left the timer null.
		onCheck();
		Logger.info("DP SDK init " + (timer == null ? "failed" : "success"));
		aeHelper.appList(Utils.getAppList(context));

	}

	public String getApiToken() {
		return apiToken;
	}

	public AppHelper getAppEventHelper() {
		return aeHelper;
	}

	public String getAppId() {
		return appId;
	}

	public String getCh() {
		return ch;
	}

	public Context getContext() {
		return context;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public GameHelper getGameEventHelper() {
		return geHelper;
	}

	public Constants.Mode getMode() {
		return mode;
	}

	public String getServerBaseUrl() {
		// mode is set only by init. Before that, this call throws NullPointerException.
		return getMode().getUrl();
	}

	public void init(Context context, String packageName, String token,
			String ch, Constants.Mode mode) {
		this.mode = mode;
		initBase(context, packageName, token, ch);
	}

	public void onCheck() {
		// A new executor is created only when none is running, so calling onCheck after onStop
		// restarts uploads. The first run comes after 15 s, then each later run starts 3 s after
		// the previous one ends.
		if (timer == null || timer.isTerminated() || timer.isShutdown()) {
			timer = Executors.newSingleThreadScheduledExecutor();
			// 延时发送
			timer.scheduleWithFixedDelay(this, Constants.postMessageInterval * 5,
					Constants.postMessageInterval, TimeUnit.SECONDS);
			Logger.info("create timer:" + timer);
		}
	}

	public void onStop() {
		Logger.warn("close timer");
		if (timer != null) {
			// shutdown lets a running pass finish but cancels later runs. Events recorded
			// afterwards stay in the store.
			timer.shutdown();
		}
	}

	public void recordEvent(UserEvent e) {
		// The event is still stored when the timer is missing and is sent once a timer runs.
		if (timer == null) {
			Logger.warn("timer null");
		}
		Logger.debug("record event:" + e.toString());
		eventQueue.recordEvent(e);
	}

	@Override
	public void run() {
		try {
			Logger.debug("dp-sdk run ...");
			heartbeat();

			// While offline the upload is skipped and messages stay queued.
			if (Utils.checkNetWorkStatus(context)) {
				messageProcessor.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("run exception", e);
		}
	}

	public void setLoggerEnabled(boolean enabled) {
		// The flag is static, so it switches logging for every Logger call in the process.
		Logger.logEnabled = enabled;
	}

	public void updateDeviceInfo(DeviceInfo deviceInfo) {
		deviceInfoManager.updateDevice(deviceInfo);
	}

	private static class SingletonHolder {
		static final SDK instance = new SDK();
	}

}
