package ru.obvonex.drivers10.fptr.settings;

/**
 * A row with a field that takes digits only (its layout sets the input type). The number is
 * kept as the text typed.
 */
public class OptionItemNumericEdit extends OptionItemLineEdit {
	public OptionItemNumericEdit(String name, String text, String textHint) {
		super(name, text, textHint);
		type = itemType.itNumericEdit;
	}
}
