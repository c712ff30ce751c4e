package ru.obvonex.drivers10.fptr.settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row with a list of choices, given as a JSON array of objects {"value": ..., "name": ...}
 * (the form the driver's mapping returns). The spinner shows the names; the row's value is the
 * "value" of the selected choice, as a string. The selection is an index into the names, -1 for
 * none. A list in any other form throws JSONException.
 */
public class OptionItemSpinner extends OptionItem {
	private final String[] names;
	private final String[] values;
	private int selectedItem = -1;
	private String prompt = "";

	public OptionItemSpinner(String name, String text, String textHint, JSONArray items) throws JSONException {
		super(name, text, textHint);
		type = itemType.itSpinner;
		names = new String[items.length()];
		values = new String[items.length()];
		for(int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			names[i] = item.getString("name");
			values[i] = item.getString("value");
		}
	}

	public String[] getNames() {
		return names;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}

	@Override
	public String getValueAsString() {
		if(selectedItem < 0 || selectedItem >= values.length)
			return "";
		return values[selectedItem];
	}

	// A value that is not in the list selects nothing.
	@Override
	public void setValueAsString(String value) {
		selectedItem = -1;
		for(int i = 0; i < values.length; i++) {
			if(values[i].equals(value)) {
				selectedItem = i;
				break;
			}
		}
	}
}
