package ru.obvonex.drivers10.fptr;

/**
 * The driver as the settings screens use it: its settings, and the lists of choices of a
 * setting. A request is made by setting its input parameters and calling the method; the answer
 * is read back as an output parameter.
 */
public interface IFptr {
	/** The driver's current settings as a JSON object. */
	String getSettings();

	void setParam(int paramId, String value);

	/**
	 * Puts into parameter 65653 the list of choices of the setting named in parameter 65652: a
	 * JSON array of objects {"value": ..., "name": ...}. An unknown setting gives an empty string.
	 */
	void utilMapping();

	/** The parameter's value, an empty string when it was never set. */
	String getParamString(int paramId);

	/** Frees the driver; its parameters are gone. */
	void destroy();
}
