package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.obvonex.drivers10.fptr.R;

/**
 * Edits ComFile and BaudRate and returns them as string extras under those keys, which
 * SettingsActivity reads. The baud rates to choose from come as the JSON text BaudRateList.
 */
public class TTYSettingsActivity extends AppCompatActivity {
	private List<OptionItem> options = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fptr_tty_settings_activity);

		if(getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		if(getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// The list of choices is read from the launching intent also after recreation; the
		// values come from the saved state then.
		String baudRateList = getIntent().getStringExtra("BaudRateList");
		if(savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();

		options = new ArrayList<>();

		OptionItemLineEdit optionComFile = new OptionItemLineEdit("ComFile", "Файл устройства", "");
		optionComFile.setValueAsString(savedInstanceState.getString("ComFile"));
		options.add(optionComFile);

		// A list that cannot be parsed leaves the baud rate without a row.
		try {
			OptionItemSpinner optionBaudRate = new OptionItemSpinner("BaudRate", "Скорость", "", new JSONArray(baudRateList));
			optionBaudRate.setPrompt("Выберите скорость");
			optionBaudRate.setValueAsString(savedInstanceState.getString("BaudRate"));
			options.add(optionBaudRate);
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}

		((ListView)findViewById(R.id.param_list)).setAdapter(new OptionItemArrayAdapter(this, options));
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
		savedInstanceState.putAll(serializeSettings());
		super.onSaveInstanceState(savedInstanceState);
	}

	private Bundle serializeSettings() {
		Bundle settings = new Bundle();

		for(int i = 0; i < options.size(); i++) {
			OptionItem o = options.get(i);
			settings.putString(o.getName(), o.getValueAsString());
		}

		return settings;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
		}
		return super.onOptionsItemSelected( item );
	}
}
