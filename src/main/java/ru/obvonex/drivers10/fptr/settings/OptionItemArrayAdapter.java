/*
 * Builds one row view per OptionItem for a ListView and wires each row's widget so that user edits
 * are written straight back into that item. The layout is picked from the item's type, and the
 * label and hint are filled for every type except headers. The caller keeps the same List it
 * passed in and reads the edited values from those items later, as both settings activities do
 * when they serialize. The adapter copies no values anywhere else. focusedPosition is the only
 * state the row listeners share.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.obvonex.drivers10.fptr.R;

public class OptionItemArrayAdapter extends ArrayAdapter<OptionItem> {
	private final Activity activity;
	private final List<OptionItem> list;

	/**
	 * Stays -1 until a checkbox row changes or an edit row gains focus; after that it holds that
	 * row's position.
	 */
	private int focusedPosition = -1;
		
	public OptionItemArrayAdapter(Activity activity, List<OptionItem> list) {
		super(activity, R.layout.fptr_option_item_text, list);
		this.activity = activity;
		this.list = list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int currentPosition = position;
		int resID;
		
		LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Any type not listed falls back to the plain text layout, which still gets the label and
		// hint lookup below.
		switch(list.get(position).getType()) {
			case itHeader:
				resID = R.layout.fptr_option_item_header;
				break;
			case itCheckBox:
				resID = R.layout.fptr_option_item_checkbox;
				break;
			case itNumericEdit:
				resID = R.layout.fptr_option_item_numeric_edit;
				break;
			case itDevice:
				resID = R.layout.fptr_option_item_device;
				break;
			case itSpinner:
				resID = R.layout.fptr_option_item_spinner;
				break;
			case itLineEdit:
				resID = R.layout.fptr_option_item_line_edit;
				break;
			default:
				resID = R.layout.fptr_option_item_text;
				break;
		}
		View rowView = inflator.inflate(resID, parent, false);
		
		// Header rows show their text through R.id.header in the next switch, so they skip the
		// label and hint lookup.
		if(list.get(position).getType() != OptionItem.itemType.itHeader) {
			TextView textView = (TextView) rowView.findViewById(R.id.text);
			TextView textHintView = (TextView) rowView.findViewById(R.id.textHint);
	
			textView.setText(list.get(position).getText());
			textHintView.setText(list.get(position).getTextHint());
		}
		
		switch(list.get(position).getType()) {
			case itHeader:
				final OptionItemHeader headerItem = (OptionItemHeader) list.get(position);
				
				// Headers get no click or long-click handling of their own.
				rowView.setOnClickListener(null);
				rowView.setOnLongClickListener(null);
				rowView.setLongClickable(false);
				
				TextView sectionView = (TextView) rowView.findViewById(R.id.header);
				sectionView.setText(headerItem.getValueAsString());
				break;
			case itCheckBox:
				final OptionItemCheckbox checkboxItem = (OptionItemCheckbox) list.get(position);
				CompoundButton btnCheck = (CompoundButton)rowView.findViewById(R.id.checkBox);
				
				// The checked state is set before the listener is attached, so this initial fill
				// does not write back into the item or move focusedPosition.
				btnCheck.setChecked(checkboxItem.isChecked());
				// The item rides in the button's tag and the listener reads it back from there, so
				// the callback always updates the item this button was bound to.
				btnCheck.setTag(checkboxItem);
				
				btnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						OptionItemCheckbox checkedItem = (OptionItemCheckbox) buttonView.getTag();
						checkedItem.setChecked(isChecked);
						
						focusedPosition = currentPosition;
					}
				});
				break;
			case itNumericEdit:
				final OptionItemNumericEdit numericEditItem = (OptionItemNumericEdit) list.get(position);
				EditText numericEditText = (EditText)rowView.findViewById(R.id.edit);

				// The text is set before the watcher is added, so filling the field here is not
				// copied back into the item as an edit.
				numericEditText.setText(numericEditItem.getEdit());
				numericEditText.setTag(numericEditItem);

				numericEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Done hides the soft keyboard and clears focus, which fires the focus
						// listener below with hasFocus false and stores the text. Returning true
						// marks every editor action as handled, not only Done.
						if(actionId == EditorInfo.IME_ACTION_DONE) {
							InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							v.clearFocus();
						}
						return true;
					}
				});
				
				// Text is copied into the item on every change and again when focus leaves the
				// field, so the item holds the current value even while the field is focused.
				numericEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						numericEditItem.setEdit(s.toString());
					}
				});
				numericEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						EditText editText = (EditText)v;
						// Losing focus stores the text through the item found in the tag; gaining
						// focus records this row in focusedPosition.
						if(!hasFocus)
							((OptionItemNumericEdit) v.getTag()).setEdit(editText.getText().toString());
						else
							focusedPosition = currentPosition;
					}
				});

				break;
			case itDevice:
				// The device row only shows the address. Tapping it is handled by
				// SettingsActivity's item click listener, which opens the matching editor.
				String addr = ((OptionItemDevice) list.get(position)).getDeviceAddr();
				
		        TextView txt = (TextView)rowView.findViewById(R.id.textDeviceAddr);
		        txt.setText(addr);
		        break;
		        
			case itSpinner:
				final OptionItemSpinner spinnerItem = (OptionItemSpinner) list.get(position);
				Spinner spinner = (Spinner) rowView.findViewById(R.id.spinner);

		        // The spinner shows getNames() in order, so the index from getSelectedItem() and
		        // the position passed to onItemSelected both index into that same list.
		        ArrayAdapter<String> adap = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, spinnerItem.getNames()); 
		        adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spinner.setAdapter(adap);
		        spinner.setPrompt(spinnerItem.getPrompt());
		        spinner.setSelection(spinnerItem.getSelectedItem());
		        
		        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						spinnerItem.setSelectedItem(position);
					}
		        	
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						// With nothing selected the item stores -1, so code that reads the index
						// must allow -1.
						spinnerItem.setSelectedItem(-1);
					}
		        });
				break;
			case itLineEdit:
				final OptionItemLineEdit lineEditItem = (OptionItemLineEdit) list.get(position);
				EditText lineEditText = (EditText)rowView.findViewById(R.id.edit);

				// The same order as the numeric field: setText runs before the watcher is
				// attached, so only user edits are written back into the item.
				lineEditText.setText(lineEditItem.getEdit());
				lineEditText.setTag(lineEditItem);

				lineEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if(actionId == EditorInfo.IME_ACTION_DONE) {
							InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							v.clearFocus();
						}
						return true;
					}
				});
				
				lineEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						lineEditItem.setEdit(s.toString());
					}
				});
				lineEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						EditText editText = (EditText)v;
						if(!hasFocus)
							((OptionItemLineEdit) v.getTag()).setEdit(editText.getText().toString());
						else
							focusedPosition = currentPosition;
					}
				});
				break;
				
			default:
				break;
		 }
		 
		 return rowView;
	}
}
