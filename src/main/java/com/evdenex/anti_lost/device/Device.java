/*
 * Holds one tag's stored settings, as filled in by DeviceDao, together with its live signal
 * readings. Readings enter through addRssi into a window of at most five negative samples, which
 * isRssiStable, getFilteredRssi and getAverageRssi all read. The separate rssi field, set through
 * setRssi, is what the two getters return while the window holds fewer samples than they need.
 * With no samples at all, both getters return -90.
 */
package com.evdenex.anti_lost.device;

import java.util.concurrent.CopyOnWriteArrayList;

public class Device {
	/**
	 * RSSI取样缓存
	 */
	private CopyOnWriteArrayList<Integer> rssiHistory = new CopyOnWriteArrayList<Integer>();
	/**
	 * 设备名称
	 */
	private String devName = "示例蓝牙防丢";
	/**
	 * 设备蓝牙地址
	 */
	private String devAddr = "";
	/**
	 * 设备类型
	 */
	private int mode = 1;
	/**
	 * RSSI
	 */
	private int rssi;
	/**
	 * TX功率
	 */
	private int txPower;
	/**
	 * 是否允许蜂鸣器报警
	 */
	private boolean allowBeel = true;
	/**
	 * 是否允许震动报警
	 */
	private boolean allowShock = true;
	/**
	 * 灵敏度等级
	 */
	private int level = 3;
	/**
	 * 定位位置纬度
	 */
	private double latitude = 0.0d;
	/**
	 * 定位位置经度
	 */
	private double longitude = 0.0d;
	/**
	 * 定位位置地址
	 */
	private String address = "";
	/**
	 * 定位时间
	 */
	private long locTime = 0;
	/**
	 * 报警铃声路径
	 */
	private String alarmPath = "";
	/**
	 * 是否忽略
	 */
	private boolean ignore;
	/**
	 * 忽略的时间
	 */
	private long ignoreTime;
	
	/**
	 * 是否允许通用防丢报警
	 */
	private boolean allowAntiLost = true;
	/**
	 * 是否允许防丢报警 - 蜂鸣器
	 */
	private boolean allowBeepAlarm = true;
	/**
	 * 是否允许防丢报警 - 闪光灯
	 */
	private boolean allowFlashAlarm = true;
	
	/**
	 * Loaded from column 17 and written by DeviceDao.updateConnectedTime; it is zero until set.
	 */
	private long connectedTime;
	
	/**
	 * Loaded from column 19 by DeviceDao; it is an empty string until set.
	 */
	private String connectState = "";

	/**
	 * 列表行的倒计时
	 */
	private int countdown;

	public Device() {
		super();
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	/**
	 * 设置取样RSSI（用于RSSI过滤），只保留最近的负值样本
	 * @param rssi
	 */
	public void addRssi(int rssi){
		// Zero and positive readings are dropped, so only negative values enter the window.
		if (rssiHistory != null) {
			if(rssi < 0){
				rssiHistory.add(rssi);
			}
		}
		// Caps the window at five by dropping the oldest sample after each add. For example, with
		// five held, adding -70 makes six, and index 0 is removed.
		if (rssiHistory.size() > 5) {
			rssiHistory.remove(0);
		}
	}

	public void setLocTime(long locTime) {
		this.locTime = locTime;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public void setAllowBeel(boolean allowBeel) {
		this.allowBeel = allowBeel;
	}

	/**
	 * 判断RSSI是否稳定
	 * @return
	 */
	public boolean isRssiStable() {
		// Needs a full window of 5 samples. Returns true only when every sample lies within 10 of
		// the integer mean. Example: -60,-62,-58,-61,-59 averages -60, and every delta is under
		// 10.
		boolean result = false;
		final int LIMIT = 10;
		int size = rssiHistory.size();
		if (size < 5) {
			result = false;
		} else {
			int sum = 0;
			for (int i = 0; i < size; i++) {
				sum += rssiHistory.get(i);
			}
			// Integer division truncates toward zero, so -301 / 5 gives -60, not -61.
			int average = sum / size;
			result = true;
			for (int i = 0; i < size; i++) {
				int delta = Math.abs(rssiHistory.get(i) - average);
				// A delta of exactly 10 already fails, so each sample must lie strictly less than
				// 10 from the mean.
				if (delta >= LIMIT) {
					result = false;
				}
			}	
		}
		return result;
	}
	
	public void clearRssiHistory() {
		rssiHistory.clear();
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Holds the devType column value read by DeviceDao.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setIgnoreTime(long ignoreTime) {
		this.ignoreTime = ignoreTime;
	}

	public void setDevAddr(String devAddr) {
		this.devAddr = devAddr;
	}

	public void setAllowShock(boolean allowShock) {
		this.allowShock = allowShock;
	}

	/**
	 * 获取过滤后的RSSI值
	 * @return
	 */
	public int getFilteredRssi() {
		// This value is returned when the window is empty.
		int result = -90;
		
		if(rssiHistory != null && rssiHistory.size() >= 3){
			final int LIMIT = 5;
			int size = rssiHistory.size();
			// Indices count back from the end, so these are the three most recent samples even
			// when five are held.
			int newest = rssiHistory.get(size -1);
			int previous = rssiHistory.get(size -2);
			int oldest = rssiHistory.get(size -3);
			// When the oldest sample is stronger than both newer ones and the newer two agree
			// within 5, the newest is used alone. Example: -60,-75,-72, oldest first, gives -72.
			// Otherwise the three are averaged, so -60,-62,-64 gives -62.
			if(oldest > newest && oldest > previous){
				if (Math.abs(previous - newest) <= LIMIT) {
					result = newest;
				}else{
					result = (oldest + newest + previous) / 3;
				}
			}else{
				result = (oldest + newest + previous) / 3;
			}
		}else if(rssiHistory != null && rssiHistory.size() >= 1){
			// With one or two samples, this returns the last value given to setRssi rather than a
			// window sample, so the result depends on setRssi being called alongside addRssi.
			result = rssi;
		}
		
		return  result;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setConnectedTime(long connectedTime) {
		this.connectedTime = connectedTime;
	}

	public void setAlarmPath(String alarmPath) {
		this.alarmPath = alarmPath;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}
	
	/**
	 * 获取平滑后的RSSI值
	 * @return
	 */
	public int getAverageRssi() {
		int result = -90;
		// Because addRssi caps the window at five, this branch averages exactly five samples, and
		// the quotient truncates toward zero.
		if(rssiHistory != null && rssiHistory.size() >= 5){
			int size = rssiHistory.size();
			int sum = 0;
			for (int i = size - 1; i >=0; i--) {
				sum += rssiHistory.get(i);
			}
			result = sum / size; 
		}else if(rssiHistory != null && rssiHistory.size() >= 1){
			// With one to four samples, this returns the rssi field, the same fallback
			// getFilteredRssi uses.
			result = rssi;
		}
		return result;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}

	public void setConnectState(String connectState) {
		this.connectState = connectState;
	}

	public void setAllowAntiLost(boolean allowAntiLost) {
		this.allowAntiLost = allowAntiLost;
	}

	public String getDevName() {
		return devName;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setAllowBeepAlarm(boolean allowBeepAlarm) {
		this.allowBeepAlarm = allowBeepAlarm;
	}

	public String getDevAddr() {
		return devAddr;
	}

	public void setAllowFlashAlarm(boolean allowFlashAlarm) {
		this.allowFlashAlarm = allowFlashAlarm;
	}

	public int getMode() {
		return mode;
	}

	public int getRssi() {
		return rssi;
	}

	public int getTxPower() {
		return txPower;
	}

	public boolean isAllowBeel() {
		return allowBeel;
	}

	public boolean isAllowShock() {
		return allowShock;
	}

	public int getLevel() {
		return level;
	}

	public long getLocTime() {
		return locTime;
	}

	public String getAlarmPath() {
		return alarmPath;
	}

	public boolean isIgnore() {
		return ignore;
	}

	public long getIgnoreTime() {
		return ignoreTime;
	}

	public boolean isAllowAntiLost() {
		return allowAntiLost;
	}

	public boolean isAllowBeepAlarm() {
		return allowBeepAlarm;
	}

	public boolean isAllowFlashAlarm() {
		return allowFlashAlarm;
	}

	public long getConnectedTime() {
		return connectedTime;
	}

	public String getConnectState() {
		return connectState;
	}

	public void setCountdown(int countdown) {
		this.countdown = countdown;
	}

	public int getCountdown() {
		return countdown;
	}

	@Override
	public String toString() {
		// Prints settings only; mode, the RSSI values, txPower, address, ignoreTime, the
		// connection fields and countdown are left out.
		return "Device [devName=" + devName + ", devAddr=" + devAddr
				+ ", allowBeel=" + allowBeel + ", allowShock=" + allowShock
				+ ", level=" + level + ", latitude=" + latitude + ", longitude="
				+ longitude + ", locTime=" + locTime + ", alarmPath="
				+ alarmPath + ", isIgnore=" + ignore + ", allowAntiLost="
				+ allowAntiLost + ", allowBeepAlarm=" + allowBeepAlarm
				+ ", allowFlashAlarm=" + allowFlashAlarm + "]";
	}
}
