/*
 * Lets the user bind a Bluetooth device to the door whose id arrives in the launching intent, or
 * clear that binding. On each resume the list is refilled with bonded devices. The refresh button
 * starts a discovery once coarse location permission is held, and a broadcast receiver appends the
 * devices it finds; that receiver is registered only between onResume and onPause. Picking a
 * device stores its upper-cased address on the door, marks the door not synchronized, saves it
 * through the location service and leaves the screen. The delete button does the same with a null
 * address. The receiver also shows a spinner while discovery runs and cancels discovery whenever
 * that spinner is dismissed.
 */
package com.pelbezo.punku.presentation;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Puerta;

import java.util.Set;

public class BluetoothPreference extends BaseActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private LocacionService locacionService;
    /**
     * Read from the "puertaId" extra, so the launching intent must carry extras; a missing key
     * gives getInt's default of 0.
     */
    private int puertaId;
    private Puerta puerta;
    /**
     * Null on a device without Bluetooth hardware; onResume and the refresh handler both test for
     * this before touching it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private DiscoveryBroadcastReceiver mReceiver;
    private DeviceAdapter mDeviceAdapter;
    private IntentFilter mIntentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_device_picker);
        puertaId = getIntent().getExtras().getInt("puertaId");
        // The returned door is dereferenced at once by setTitle, so the id must match a stored
        // door.
        puerta = getLocacionService().findPuerta(puertaId);
        setTitle(puerta.getNombre());
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The same adapter instance is filled by onResume with bonded devices and by the receiver
        // with discovered ones.
        mDeviceAdapter = new DeviceAdapter(BluetoothPreference.this);
        ((ListView) findViewById(R.id.list)).setAdapter(mDeviceAdapter);
        ((ListView) findViewById(R.id.list)).setOnItemClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The receiver is built once and gets this activity as context for its spinner dialog; the
        // filter covers found devices and the start and end of discovery.
        mReceiver = new DiscoveryBroadcastReceiver(this);
        mIntentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 matches the request code used in pedirPermisos. On a grant, the refresh click
			// is replayed so discovery starts without a second tap. A denial or an empty result
			// array, as from an interrupted request, does nothing.
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) onClick(findViewById(R.id.refresh));
				break;
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the early return below, so the unregister in onPause always has a
        // matching registration.
        registerReceiver(mReceiver, mIntentFilter);

        // Cleared before refilling so repeated resumes do not duplicate rows; devices found by an
        // earlier scan but not bonded are dropped here.
        mDeviceAdapter.clear();
        if (mBluetoothAdapter == null) return;
        Set<BluetoothDevice> dispositivosVinculados = mBluetoothAdapter.getBondedDevices();
        if (dispositivosVinculados.size() > 0) {
            for (BluetoothDevice dispositivo : dispositivosVinculados) {
                mDeviceAdapter.add(dispositivo);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado;
        // Only the home/up item is handled, by going back; any other item returns false so the
        // framework can process it.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                resultado = true;
                break;
            default:
                resultado = false;
        }

        return resultado;
    }

	private LocacionService getLocacionService() {
		// Created lazily on first use and reused afterwards, backed by the database helper from
		// the base activity.
		if (locacionService == null) { locacionService = new LocacionServiceImpl(getPunkuDBHelper()); }
		return locacionService;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.refresh) {
			// pedirPermisos returns true only when the permission is already held; otherwise the
			// request runs asynchronously and onRequestPermissionsResult calls back into this
			// method.
			if (pedirPermisos()) {
				if (mBluetoothAdapter == null) {
					Toast toast = Toast.makeText(this,
							getResources().getString(R.string.puerta_error_NoExisteHardwareBluetooth), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				// The enable prompt is launched asynchronously; the code does not wait for its
				// result and goes on to the discovery calls below.
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBT, 0xdeadbeef);
				}

				// A running scan is cancelled first, so repeated taps restart discovery rather
				// than overlap it.
				if (mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
				mBluetoothAdapter.startDiscovery();
			}
		}

		if (v.getId() == R.id.delete) {
			// If the door update throws UnsupportedOperationException, its message is shown as a
			// toast and the screen stays open; otherwise the screen is closed after saving.
			try {
				puerta.setDireccionMAC(null);
				puerta.setNoSincronizada();
				getLocacionService().updatePuerta(puerta);
				super.onBackPressed();
			}
			catch (UnsupportedOperationException error) { showValidationMessage(error.getMessage(), Toast.LENGTH_SHORT); }
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			BluetoothDevice bluetoothDevice = mDeviceAdapter.getItem(position);
			// The address is upper-cased so it is stored in the same form the list row displays.
			puerta.setDireccionMAC(bluetoothDevice.getAddress().toUpperCase());
			puerta.setNoSincronizada();
			getLocacionService().updatePuerta(puerta);
			super.onBackPressed();
		}
		catch (UnsupportedOperationException error) { showValidationMessage(error.getMessage(), Toast.LENGTH_SHORT); }
	}

	/**
	 * Returns true only if coarse location is already granted. Otherwise it either shows a
	 * rationale dialog whose Accept button requests the permission, or requests it directly. In
	 * both cases it returns false, and the answer arrives in onRequestPermissionsResult with
	 * request code 1.
	 */
	private boolean pedirPermisos() {
		boolean permitido = false;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Permisos requeridos");
				builder.setMessage("Esta función requiere permisos de ubicación.");
				builder.setCancelable(true);
				builder.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ActivityCompat.requestPermissions(BluetoothPreference.this,
										new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
										1);
							}
						});
				builder.setNegativeButton("Cancelar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						1);
			}
		} else permitido = true;

		return permitido;
	}
	
	/* Display a toast with the specified message */
	public void showValidationMessage(String validationMessage, int duration) {		
		Toast toast = Toast.makeText(getApplicationContext(), validationMessage, duration);
		toast.show();
	}

    /**
     * Rows show the device name and its upper-cased address. A recycled row reuses the ViewHolder
     * stored in its tag, which avoids repeated findViewById lookups.
     */
    public static class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

        public DeviceAdapter(Context context) {
            super(context, R.layout.item_device);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is passed in; the holder is created
            // alongside it and attached as the tag.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_device, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.text = (TextView) v.findViewById(R.id.text);
                viewHolder.subtext = (TextView) v.findViewById(R.id.subtext);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            BluetoothDevice device = getItem(position);
            if (device != null) {
                viewHolder.text.setText(device.getName());
                viewHolder.subtext.setText(device.getAddress().toUpperCase());
            }
            return v;

        }

        static class ViewHolder {
            TextView text;
            TextView subtext;
        }
    }

    /**
     * A non-static inner class, so it can reach the activity's device list and Bluetooth adapter
     * directly.
     */
    private class DiscoveryBroadcastReceiver extends BroadcastReceiver {

        ProgressDialog progressDialog;

        public DiscoveryBroadcastReceiver(Context context) {
            // The dialog is built once per receiver and reused for every scan, shown on the start
            // broadcast and hidden on the finish broadcast.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Buscando dispositivos");
            progressDialog.setMessage("Esta operación puede tardar unos segundos...");
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    progressDialog.dismiss();
                }
            });
            progressDialog.setCancelable(true);
            // Every dismissal calls cancelDiscovery: the Cancel button, the back key (the dialog
            // is cancelable) and the dismiss triggered by the finished broadcast.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mBluetoothAdapter.cancelDiscovery();
                }
            });

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Dispositivo encontrado -> Se agrega a la lista si todavía no está
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // getPosition compares with equals, so a device already listed, for example a
                // bonded one added in onResume, is not added a second time.
                if (mDeviceAdapter.getPosition(device) == -1) mDeviceAdapter.add(device);
            }
            //Empezó la búsqueda, mostramos el ProgressDialog
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // The isShowing guard keeps a repeated start broadcast from showing the dialog
                // again.
                if (!progressDialog.isShowing()) progressDialog.show();
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //Terminó la búsqueda, ocultamos el ProgressDialog
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
        }
    }

}
