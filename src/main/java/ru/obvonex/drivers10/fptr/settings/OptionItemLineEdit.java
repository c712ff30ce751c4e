/*
 * Holds a row's one-line text, which starts empty. getEdit/setEdit and the string value read and
 * write the same field, and the numeric row reuses it by extending this class.
 */
package ru.obvonex.drivers10.fptr.settings;

/**
 * A row with a one-line text field.
 */
public class OptionItemLineEdit extends OptionItem {
	private String edit = "";

	public OptionItemLineEdit(String name, String text, String textHint) {
		super(name, text, textHint);
		type = itemType.itLineEdit;
	}

	public String getEdit() {
		return edit;
	}

	public void setEdit(String edit) {
		this.edit = edit;
	}

	@Override
	public String getValueAsString() {
		return edit;
	}

	@Override
	public void setValueAsString(String value) {
		edit = value;
	}
}
