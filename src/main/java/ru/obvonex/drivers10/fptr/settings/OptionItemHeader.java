package ru.obvonex.drivers10.fptr.settings;

/**
 * A section header row. Its value is the header text itself.
 */
public class OptionItemHeader extends OptionItem {
	private String header;

	public OptionItemHeader(String name, String text, String textHint) {
		super(name, text, textHint);
		type = itemType.itHeader;
		header = text;
	}

	@Override
	public String getValueAsString() {
		return header;
	}

	@Override
	public void setValueAsString(String value) {
		header = value;
	}
}
