package com.sellarel.mcloud.background;

/**
 * 为测量需求提供的设备类型总则
 * 
 */
public enum DeviceType {
	/**
	 * The service maps msg.arg1 to these values through BFactory.getDeviceEnum.
	 */
	BLOOD_PRESSURE, // 血压
	BLOOD_OXYGEN, // 血氧
	TEMPERATURE, // 体温
	BLOOD_SUGURE, // 血糖
	FETAL_HEART, // 胎心
	HOLTER, // 动态心电
	URINE_ANALYSIS, // 尿液分析
	BASE_TEMPERATURE,//基础体温
	ID_CARD,//ID卡
	WELFARE_CARD,//福利卡
}
