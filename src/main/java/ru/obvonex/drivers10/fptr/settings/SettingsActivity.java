/*
 * Edits a device's connection settings, which are held as one JSON object and shown as a list of
 * OptionItem rows. The JSON arrives as a string under DEVICE_SETTINGS from saved state or the
 * launching intent. If it is missing or cannot be parsed, it is read from a new Fptr instead.
 * createOptionsAdapter turns the JSON into items and asks the Fptr for each spinner's choices.
 * Tapping the device row opens a Bluetooth, TCP or TTY editor, chosen by the selected port, and
 * that editor's result updates the device item. Leaving through back or the home button writes
 * every item back into the JSON and returns its string under the same key.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;
import ru.obvonex.drivers10.fptr.R;

public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * This one key carries the JSON string in the incoming intent, in saved instance state and in
	 * the result intent.
	 */
	public static final String DEVICE_SETTINGS = "DEVICE_SETTINGS";
	private static final String LIBFPTR_SETTING_DEVICE = "Device";

	private static final int REQUEST_DEVICE_SETTINGS = 1;
	
	/**
	 * This list is shared with the adapter, so the rows edit these items in place and
	 * serializeSettings later reads them back.
	 */
	private List<OptionItem> options = null;
	private OptionItemArrayAdapter optionsAdapter;

	private JSONArray baudRateList = null;
	private JSONObject settings;
	
	/**
	 * These two items are kept as fields because the device row's meaning depends on the port
	 * row's current value.
	 */
	private OptionItemSpinner optionPort;
	private OptionItemDevice optionDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fptr_settings_activity);

		if(getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		if(getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Saved state wins over the intent, so a recreated activity keeps unsaved edits that
		// onSaveInstanceState stored.
		Bundle b = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
        try {
			// A missing bundle throws NullPointerException, and that exception or a JSONException
			// is swallowed, leaving settings null for createOptionsAdapter to fill.
			settings = new JSONObject(b.getString(DEVICE_SETTINGS));
		} catch (JSONException | NullPointerException e) {}

        createOptionsAdapter();
        // The adapter is built only after createOptionsAdapter has filled options, because it
        // wraps that exact list.
        optionsAdapter = new OptionItemArrayAdapter(this, options);
		((ListView)findViewById(R.id.param_list)).setAdapter(optionsAdapter);
		((ListView)findViewById(R.id.param_list)).setOnItemClickListener(this);
	}
	
	private void createOptionsAdapter() {
        options = new ArrayList<>();
        IFptr fptr = new Fptr(this.getApplication());

        //Если настройки не были инициализированы - создаем их из настроек устройства
        if(settings == null) {
            try {
                settings = new JSONObject(fptr.getSettings());
            } catch (JSONException e1) {
				e1.printStackTrace();
			}
        }
		
		// Each choice list is fetched the same way: the setting name goes in through parameter
		// 65652, utilMapping runs, and a JSON array string is read from 65653. A JSONException
		// skips only the item being built.
		try {
			fptr.setParam(65652, "BaudRate");
			fptr.utilMapping();
			baudRateList = new JSONArray(fptr.getParamString(65653));
		} catch (JSONException e) {
			e.printStackTrace();
		}

        // Items are added in the order they appear on screen.
        OptionItemCheckbox optionAutoReconnect = new OptionItemCheckbox("AutoReconnect", "Автоматически восстанавливать связь с ККТ", "");
        optionAutoReconnect.setChecked(settings.optBoolean("AutoReconnect", false));
        options.add(optionAutoReconnect);

        try {
            fptr.setParam(65652, "Model");
            fptr.utilMapping();

            OptionItemSpinner optionModel = new OptionItemSpinner("Model", "Модель ККТ", "", new JSONArray(fptr.getParamString(65653)));
            optionModel.setPrompt("Выберите модель ККТ");
            optionModel.setValueAsString(settings.optString("Model"));
            options.add(optionModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

		OptionItemLineEdit optionAccessPassword = new OptionItemLineEdit("AccessPassword", "Пароль доступа", "Пароль доступа к ККТ");
		optionAccessPassword.setValueAsString(settings.optString("AccessPassword", "0"));
		options.add(optionAccessPassword);

		OptionItemLineEdit optionUserPassword = new OptionItemLineEdit("UserPassword", "Пароль пользователя", "Пароль пользователя по умолчанию");
		optionUserPassword.setValueAsString(settings.optString("UserPassword", "30"));
		options.add(optionUserPassword);

		try {
			fptr.setParam(65652, "Port");
			fptr.utilMapping();

			optionPort = new OptionItemSpinner("Port", "Порт", "Способ связи с ККТ", new JSONArray(fptr.getParamString(65653)));
	        optionPort.setPrompt("Выберите порт");
			// The port value falls back to "1" when the key is absent.
			optionPort.setValueAsString(settings.optString("Port", String.valueOf(1)));
			options.add(optionPort);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
		// The device address is built in a per-port format that serializeSettings splits again.
		// Port 0 gives "ComFile:BaudRate", for example "/dev/ttyMT1:115200" by default. Port 2
		// gives "IPAddress:IPPort", port 3 gives the bare MACAddress, and port 1 gives an empty
		// string.
		int port = Integer.parseInt(settings.optString("Port", String.valueOf(1)));
        optionDevice = new OptionItemDevice(LIBFPTR_SETTING_DEVICE, "Устройство", "");
        if(port == 3) {
        	optionDevice.setDeviceAddr(settings.optString("MACAddress"));
        } else if(port == 2) {
        	optionDevice.setDeviceAddr(settings.optString("IPAddress", "192.168.1.1") + ":" + 
        			settings.optString("IPPort", "5555"));
        } else if(port == 1) {
        	optionDevice.setDeviceAddr("");
        } else if(port == 0) {
        	optionDevice.setDeviceAddr(settings.optString("ComFile", "/dev/ttyMT1") + ":" + 
        			settings.optString("BaudRate", String.valueOf(115200)));
        }
        options.add(optionDevice);

		try {
			fptr.setParam(65652, "OfdChannel");
			fptr.utilMapping();
			OptionItemSpinner optionOfdChannel = new OptionItemSpinner("OfdChannel", "Канал до ОФД", "", new JSONArray(fptr.getParamString(65653)));
			optionOfdChannel.setPrompt("Выберите канал до ОФД");
			optionOfdChannel.setValueAsString(settings.optString("OfdChannel", String.valueOf(0)));
			options.add(optionOfdChannel);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		OptionItemCheckbox optionInvertCashDrawerStatus = new OptionItemCheckbox("InvertCashDrawerStatus", "Инвертировать состояние денежного ящика", "");
		optionInvertCashDrawerStatus.setChecked(settings.optBoolean("InvertCashDrawerStatus", false));
		options.add(optionInvertCashDrawerStatus);

		// The Fptr is only needed for these lookups and is destroyed once every item is built.
		fptr.destroy();
     	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if(requestCode == REQUEST_DEVICE_SETTINGS && resultCode == Activity.RESULT_OK) {
	        Bundle extras = data.getExtras();
	        
	        // The port comes from the spinner item, not from settings, so a port the user just
	        // chose decides how the editor's extras are read.
	        int port = Integer.parseInt(optionPort.getValueAsString());
	        if(port == 3) {
	        	// If the editor returns no MACAddress, the current address is kept.
	        	optionDevice.setDeviceAddr(extras.getString("MACAddress", optionDevice.getDeviceAddr()));
	            try {
					// The Bluetooth flags have no row of their own, so they go straight into
					// settings.
					settings.put("AutoEnableBluetooth", extras.getBoolean("AutoEnableBluetooth"));
					settings.put("AutoDisableBluetooth", extras.getBoolean("AutoDisableBluetooth"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        } else if(port == 2) {
	        	optionDevice.setDeviceAddr(extras.getString("IPAddress") + ":" + extras.getString("IPPort"));
	        } else if(port == 0) {
	        	optionDevice.setDeviceAddr(extras.getString("ComFile") + ":" + extras.getString("BaudRate"));
	        }

	        // The rows are rebuilt so the device row shows the new address.
	        optionsAdapter.notifyDataSetChanged();
	    }
	}

	@Override
	public void onBackPressed() {
	    Intent intent = new Intent();
	    // setResult must come before super.onBackPressed, which finishes the activity.
	    intent.putExtra(DEVICE_SETTINGS, serializeSettings());

	    setResult(Activity.RESULT_OK, intent);
	    
		super.onBackPressed();
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the current edits so that onCreate restores them ahead of the intent extras.
		savedInstanceState.putString(DEVICE_SETTINGS, serializeSettings());  
		super.onSaveInstanceState(savedInstanceState);  
	}
	
	private String serializeSettings() {
		// settings is updated in place, so keys with no row, such as the Bluetooth flags, survive
		// into the returned string.
		for(int i = 0; i < options.size(); i++) {
			OptionItem o = options.get(i);
			
			try {
				if(o.type == OptionItem.itemType.itDevice) {
					OptionItemDevice device = (OptionItemDevice) o;
					// The device address is split back into the per-port keys. Port 1 and unknown
					// ports write nothing, and the "Device" name itself is never stored.
					int port = Integer.parseInt(optionPort.getValueAsString());
					String addr = device.getDeviceAddr();
					switch (port) {
						case 0:
							// "/dev/ttyMT1:115200" splits into two parts and is stored. Any other
							// part count, such as an empty address, leaves the old ComFile and
							// BaudRate in place.
							String[] parts = addr.split(":");
							if (parts.length == 2) {
								settings.put("ComFile", parts[0]);
								settings.put("BaudRate", parts[1]);
							}
							break;
						case 2:
							parts = addr.split(":");
							if (parts.length == 2) {
								settings.put("IPAddress", parts[0]);
								settings.put("IPPort", parts[1]);
							}
							break;
						case 3:
							// The MAC address is stored whole, without splitting on ':'.
							settings.put("MACAddress", addr);
							break;
					}
				} else {
		    		// Checkboxes are stored as JSON booleans and every other item as its string
		    		// value.
		    		if(o.type == OptionItem.itemType.itCheckBox)
						settings.put(o.getName(), ((OptionItemCheckbox)o).isChecked());
		    		else
		    			settings.put(o.getName(), o.getValueAsString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	    
	    return settings.toString();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // Home goes through the back path so that the result is set before the activity
	        // closes.
	        onBackPressed();
	    }
	    return super.onOptionsItemSelected( item );
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {
		switch(options.get(position).type) {
			case itDevice:
				Intent intent;
				// Only ports 0, 2 and 3 have an editor. Any other port leaves through the else
				// branch without starting anything.
				int port = Integer.parseInt(optionPort.getValueAsString());
				if(port == 3) {
					intent = new Intent(this, BluetoothSettingsActivity.class);
					intent.putExtra("AutoEnableBluetooth", settings.optBoolean("AutoEnableBluetooth"));
					intent.putExtra("AutoDisableBluetooth", settings.optBoolean("AutoDisableBluetooth"));
				} else if(port == 2) {
					intent = new Intent(this, TCPSettingsActivity.class);
					intent.putExtra("IPAddress", settings.optString("IPAddress"));
					intent.putExtra("IPPort", settings.optString("IPPort"));
				} else if(port == 0) {
					intent = new Intent(this, TTYSettingsActivity.class);
					intent.putExtra("ComFile", settings.optString("ComFile"));
					intent.putExtra("BaudRate", settings.optString("BaudRate"));
					// The TTY editor also receives the baud rate choices fetched in
					// createOptionsAdapter.
					intent.putExtra("BaudRateList", baudRateList.toString());
				}
				else
					break;
				startActivityForResult(intent, REQUEST_DEVICE_SETTINGS);
				break;
			case itCheckBox:
				OptionItemCheckbox item = (OptionItemCheckbox) options.get(position);
				// Tapping anywhere on a checkbox row toggles the button, and the button's listener
				// in the adapter updates the item.
				CompoundButton btn = (CompoundButton) v.findViewById(R.id.checkBox);
				if(btn != null)
					btn.setChecked(!item.isChecked());
				break;
			default:
				break;
		}
	}
}
