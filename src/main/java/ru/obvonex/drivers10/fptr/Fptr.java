/*
 * Keeps driver parameters in a per-instance map keyed by ID and answers choice-list requests from
 * fixed tables. A caller sets parameter 65652 to a setting name, calls utilMapping(), then reads
 * the JSON list from parameter 65653 with getParamString. The default settings are a constant that
 * setParam never changes.
 */
package ru.obvonex.drivers10.fptr;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings side of the driver: its default settings and the lists of choices of the settings
 * that have them. Talking to the device is not done here.
 */
public class Fptr implements IFptr {
	/**
	 * Input of utilMapping: the name of the setting.
	 */
	private static final int PARAM_MAPPING_KEY = 65652;
	/**
	 * Output of utilMapping: that setting's choice list.
	 */
	private static final int PARAM_MAPPING_VALUE = 65653;

	/**
	 * Returned as is by getSettings. The values of Model, Port and OfdChannel match the value
	 * fields of their lists in MAPPINGS.
	 */
	private static final String SETTINGS = "{"
			+ "\"AutoReconnect\":false,"
			+ "\"Model\":\"0\","
			+ "\"AccessPassword\":\"0\","
			+ "\"UserPassword\":\"30\","
			+ "\"Port\":\"1\","
			+ "\"ComFile\":\"/dev/ttyMT1\","
			+ "\"BaudRate\":\"115200\","
			+ "\"IPAddress\":\"192.168.1.1\","
			+ "\"IPPort\":\"5555\","
			+ "\"MACAddress\":\"\","
			+ "\"AutoEnableBluetooth\":false,"
			+ "\"AutoDisableBluetooth\":false,"
			+ "\"OfdChannel\":\"0\","
			+ "\"InvertCashDrawerStatus\":false"
			+ "}";

	/**
	 * Only BaudRate, Model, Port and OfdChannel have choice lists.
	 */
	private static final Map<String, String> MAPPINGS = new HashMap<>();
	static {
		MAPPINGS.put("BaudRate", "["
				+ "{\"value\":\"1200\",\"name\":\"1200\"},"
				+ "{\"value\":\"2400\",\"name\":\"2400\"},"
				+ "{\"value\":\"4800\",\"name\":\"4800\"},"
				+ "{\"value\":\"9600\",\"name\":\"9600\"},"
				+ "{\"value\":\"19200\",\"name\":\"19200\"},"
				+ "{\"value\":\"38400\",\"name\":\"38400\"},"
				+ "{\"value\":\"57600\",\"name\":\"57600\"},"
				+ "{\"value\":\"115200\",\"name\":\"115200\"}"
				+ "]");
		MAPPINGS.put("Model", "["
				+ "{\"value\":\"0\",\"name\":\"Автоматически\"}"
				+ "]");
		MAPPINGS.put("Port", "["
				+ "{\"value\":\"0\",\"name\":\"COM\"},"
				+ "{\"value\":\"1\",\"name\":\"USB\"},"
				+ "{\"value\":\"2\",\"name\":\"TCP/IP\"},"
				+ "{\"value\":\"3\",\"name\":\"Bluetooth\"}"
				+ "]");
		MAPPINGS.put("OfdChannel", "["
				+ "{\"value\":\"0\",\"name\":\"Нет\"},"
				+ "{\"value\":\"1\",\"name\":\"Через приложение\"},"
				+ "{\"value\":\"2\",\"name\":\"Канал ККТ\"}"
				+ "]");
	}

	private final Map<Integer, String> params = new HashMap<>();

	public Fptr(Context context) {
	}

	@Override
	public String getSettings() {
		return SETTINGS;
	}

	@Override
	public void setParam(int paramId, String value) {
		params.put(paramId, value);
	}

	@Override
	public void utilMapping() {
		// If 65652 was never set, the lookup key is null, which matches no entry. For example,
		// "Port" yields a four-entry array, while "ComFile" yields "".
		String mapping = MAPPINGS.get(params.get(PARAM_MAPPING_KEY));
		params.put(PARAM_MAPPING_VALUE, mapping == null ? "" : mapping);
	}

	@Override
	public String getParamString(int paramId) {
		String value = params.get(paramId);
		// Callers get "" instead of null for a missing parameter.
		return value == null ? "" : value;
	}

	@Override
	public void destroy() {
		// Afterwards every getParamString returns "", while getSettings still returns the
		// defaults.
		params.clear();
	}
}
