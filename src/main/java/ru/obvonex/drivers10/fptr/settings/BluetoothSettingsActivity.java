/*
 * Shows two checkbox rows, a header and one row for each paired device, and returns its choice
 * through setResult. The starting flags come from saved state or, on first launch, from the intent
 * extras. serializeSettings gathers the checkbox states for back, for the up arrow, for a device
 * click and for state saving, so each exit returns the current flags.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import ru.obvonex.drivers10.fptr.R;

/**
 * Picks a paired Bluetooth device and edits AutoEnableBluetooth and AutoDisableBluetooth. A click
 * on a device returns its address as MACAddress with both flags; back returns the flags alone,
 * so SettingsActivity keeps its current address.
 */
public class BluetoothSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Positions in this list match the ListView rows, and onItemClick indexes it by position, so
	 * the add order must match the display order.
	 */
	private List<OptionItem> options = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fptr_bluetooth_settings_activity);

		// Both the framework and support action bars get the up arrow, whichever one is present.
		if(getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		if(getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// After recreation the flags come from what onSaveInstanceState wrote. Otherwise they come
		// from the launching intent, and a missing key reads as false.
		if(savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();

		options = new ArrayList<>();

		OptionItemCheckbox optionAutoEnable = new OptionItemCheckbox("AutoEnableBluetooth", "Включать Bluetooth автоматически", "");
		optionAutoEnable.setChecked(savedInstanceState.getBoolean("AutoEnableBluetooth"));
		options.add(optionAutoEnable);

		OptionItemCheckbox optionAutoDisable = new OptionItemCheckbox("AutoDisableBluetooth", "Выключать Bluetooth после работы", "");
		optionAutoDisable.setChecked(savedInstanceState.getBoolean("AutoDisableBluetooth"));
		options.add(optionAutoDisable);

		options.add(new OptionItemHeader("Devices", "Сопряжённые устройства", ""));

		// One row a paired device; a phone without Bluetooth lists none.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter != null) {
			for(BluetoothDevice device : adapter.getBondedDevices()) {
				// The address serves as both the row's name and its device address. The device
				// name is the text shown.
				OptionItemDevice optionDevice = new OptionItemDevice(device.getAddress(), device.getName(), "");
				optionDevice.setDeviceAddr(device.getAddress());
				options.add(optionDevice);
			}
		}

		((ListView)findViewById(R.id.param_list)).setAdapter(new OptionItemArrayAdapter(this, options));
		((ListView)findViewById(R.id.param_list)).setOnItemClickListener(this);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtras(serializeSettings());

		setResult(Activity.RESULT_OK, intent);

		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the flags so a recreated screen restores the edits instead of the intent's values.
		savedInstanceState.putAll(serializeSettings());
		super.onSaveInstanceState(savedInstanceState);
	}

	// Only the two flags: the device rows are not settings.
	private Bundle serializeSettings() {
		Bundle settings = new Bundle();

		// Only checkbox rows are written, each under its setting name, for example
		// AutoEnableBluetooth.
		for(int i = 0; i < options.size(); i++) {
			OptionItem o = options.get(i);
			if(o.type == OptionItem.itemType.itCheckBox)
				settings.putBoolean(o.getName(), ((OptionItemCheckbox)o).isChecked());
		}

		return settings;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow behaves like back, so it also returns the flags.
		case android.R.id.home:
			onBackPressed();
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {
		// Header rows fall to default and do nothing.
		switch(options.get(position).type) {
			case itDevice:
				Intent intent = new Intent();
				intent.putExtras(serializeSettings());
				// The chosen address is added on top of both flags.
				intent.putExtra("MACAddress", ((OptionItemDevice) options.get(position)).getDeviceAddr());
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case itCheckBox:
				OptionItemCheckbox item = (OptionItemCheckbox) options.get(position);
				// The row's checkbox view is set opposite to the item's stored state. A row
				// without that view is left unchanged.
				CompoundButton btn = (CompoundButton) v.findViewById(R.id.checkBox);
				if(btn != null)
					btn.setChecked(!item.isChecked());
				break;
			default:
				break;
		}
	}
}
