package ru.obvonex.drivers10.fptr.settings;

/**
 * A checkbox row. As a string its value is "true" or "false".
 */
public class OptionItemCheckbox extends OptionItem {
	private boolean checked = false;

	public OptionItemCheckbox(String name, String text, String textHint) {
		super(name, text, textHint);
		type = itemType.itCheckBox;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public String getValueAsString() {
		return String.valueOf(checked);
	}

	@Override
	public void setValueAsString(String value) {
		checked = Boolean.parseBoolean(value);
	}
}
