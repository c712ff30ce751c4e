package ru.obvonex.drivers10.fptr.settings;

/**
 * One row of a settings list. The name is the settings key the row's value is stored under;
 * text and hint are the labels shown in the row.
 */
public abstract class OptionItem {
	public enum itemType {
		itHeader,
		itCheckBox,
		itNumericEdit,
		itDevice,
		itSpinner,
		itLineEdit
	}

	public itemType type;

	private final String name;
	private final String text;
	private final String textHint;

	public OptionItem(String name, String text, String textHint) {
		this.name = name;
		this.text = text;
		this.textHint = textHint;
	}

	public itemType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String getTextHint() {
		return textHint;
	}

	public abstract String getValueAsString();

	public abstract void setValueAsString(String value);
}
