/*
 * Lets the user edit a TCP host and port. Both are seeded from the IPAddress and IPPort string
 * extras of the launching intent, or from saved state, and both are returned as string extras when
 * the user leaves. The option names double as Bundle keys, so serializeSettings writes exactly the
 * keys that SettingsActivity reads in onActivityResult.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.obvonex.drivers10.fptr.R;

public class TCPSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    // Extras
    public static final String EXTRA_DEVICE_ADDRESS = "IPAddress";
	public static final String EXTRA_DEVICE_PORT = "IPPort";

	private List<OptionItem> options = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.fptr_tcp_settings_activity);

		if(getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		if(getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Saved state, when present, replaces the intent extras as the source of the initial
		// values.
		if(savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();

		options = new ArrayList<>();
			
		OptionItemLineEdit optionHost = new OptionItemLineEdit("IPAddress", "IP-адрес", "");
		optionHost.setValueAsString(savedInstanceState.getString("IPAddress"));
		options.add(optionHost);

		OptionItemNumericEdit optionPort = new OptionItemNumericEdit("IPPort", "IP-порт", "");
		optionPort.setValueAsString(savedInstanceState.getString("IPPort"));
		options.add(optionPort);


		((ListView)findViewById(R.id.param_list)).setAdapter(new OptionItemArrayAdapter(this, options));
		((ListView)findViewById(R.id.param_list)).setOnItemClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
	    Intent intent = new Intent();
	    // The result is set before super.onBackPressed finishes the activity. The home button
	    // reaches this same path through onOptionsItemSelected.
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
    		// Every item is stored as a string under its name, so the numeric port also comes back
    		// as a string, matching SettingsActivity's getString calls.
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
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	}
}
