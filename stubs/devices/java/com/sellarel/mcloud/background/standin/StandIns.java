package com.sellarel.mcloud.background.standin;

import com.sellarel.mcloud.background.util.MyTimeStamp;

/**
 * Not product code: puts the stand-in of a device (stubs/devices) in place, with values from
 * system properties, so that the start can drive it.
 */
public class StandIns {

	public static void install(int device) {
		switch (device) {
		case 1: // blood pressure: BLE, or classic Bluetooth with -Dbt2=true
			if (Boolean.getBoolean("bt2")) {
				MeterStandIn.pressureMeter(Integer.getInteger("high", 128), Integer.getInteger("low", 84),
						Integer.getInteger("pulse", 71));
			} else {
				new BleBloodPressureMeter(Integer.getInteger("high", 135), Integer.getInteger("low", 88),
						Integer.getInteger("pulse", 64)).install();
			}
			break;
		case 2:
			MeterStandIn.oximeter(Integer.getInteger("oxygen", 97), Integer.getInteger("heartRate", 76));
			break;
		case 3: // ear thermometer, -Dtemperature (°C)
			AudioJackMeter thermometer = new AudioJackMeter(AudioJackMeter.THERMOMETER, new byte[] {0x12, 0x34});
			thermometer.temperature = Double.parseDouble(System.getProperty("temperature", "36.5"));
			thermometer.plug(true);
			break;
		case 4: // glucose meter, -Dglucose (mmol/L) and -Dvoltage (mV), measured as soon as plugged
			AudioJackMeter meter = new AudioJackMeter(AudioJackMeter.GLUCOSE_METER, new byte[] {0x0a, 0x1b});
			meter.plug(true);
			meter.measure(Double.parseDouble(System.getProperty("glucose", "6.0")),
					Double.parseDouble(System.getProperty("voltage", "30.0")), 25);
			break;
		case 5:
			FetalHeartProbe.plug(Double.parseDouble(System.getProperty("bpm", "140")));
			break;
		case 7:
			new UrineAnalyser(System.getProperty("strip", "LEU -;NIT -;PRO -;PH 6.0;GLU -")).install();
			break;
		case 6: // Holter recorder: -Drecords (ids 1..n, a day each), -Devents, -Dminutes of heart rate and 2-channel ECG
			HolterRecorder holter = new HolterRecorder();
			for (int i = 1; i <= Integer.getInteger("records", 20); i++) {
				holter.records.add(new int[] {i, 1700000000 + i * 86400, 1700080000 + i * 86400});
			}
			for (int i = 0; i < Integer.getInteger("events", 30); i++) {
				holter.events.add(new int[] {MyTimeStamp.getTimeStampByGap(i * 10000L), 1 + i % 3});
			}
			int seconds = Integer.getInteger("minutes", 5) * 60;
			holter.rates = new byte[seconds];
			java.util.Arrays.fill(holter.rates, (byte) 72);
			holter.channels = 2;
			holter.ecg = new short[seconds * 250 * 2];
			holter.install();
			break;
		case 100: // -Dname, -Dsex (1 male, 2 female), -Dnation (code), -Dbirthday, -Daddress, -Did
			new IdCardReader(System.getProperty("name", "张三"), System.getProperty("sex", "1"),
					System.getProperty("nation", "01"), System.getProperty("birthday", "19900102"),
					System.getProperty("address", "北京市东城区东华门街道1号"), System.getProperty("id", "110101199001021234"));
			break;
		case 101: // -DidFile, -DwelfareFile
			new WelfareCardReader(System.getProperty("idFile", "110101199001021234"),
					System.getProperty("welfareFile", "WF20240307-0258"));
			break;
		default:
			System.out.println("no stand-in for device " + device);
			break;
		}
	}
}
