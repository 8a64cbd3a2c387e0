/*
 * Screen for writing a chosen sensor definition to an NFC tag. On create, it sets up an NfcHandler
 * for its own MIME type and registers for write results. It reads the sensor definition as JSON
 * from the launching intent's master extras and shows its name. Each write result is reported to
 * the user as a message and clears the write-mode flag.
 */
package nl.quanobex.telesto.planonpa.activities.iot;

import android.os.Bundle;
import android.widget.TextView;

import java.util.HashMap;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.nfc.NfcHandler;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.webservice.IoT.api.model.SensorDefinitionRenderModel;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;

public class BurnSensorActivity extends BasePlanonActivity implements NfcHandler.OnNfcWriteResultListener, NfcHandler.OnNfcReadResultListener
{

	/**
	 * The MIME type given to NfcHandler for this activity's tags.
	 */
	private static final String MIMETYPE = "application/vnd.telesto";
	private NfcHandler nfcHandler;
	private boolean isInWriteMode = false;
	private SensorDefinitionRenderModel chosenSensorDefinition;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iot_burn_sensor);

		nfcHandler = new NfcHandler(this, MIMETYPE);
		// Only the write-result listener is registered on the handler here.
		nfcHandler.setOnNfcWriteResultListener(this);

		final Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{
			// The launcher passes a HashMap under "key_master_extras"; the sensor definition sits
			// in it under "key_iot_object" as a JSON string.
			final Object o = extras.get("key_master_extras");
			if (o != null)
			{
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> master_extras = (HashMap<String, Object>) o;

				if (master_extras.containsKey("key_iot_object"))
				{
					// Deserializes the definition and shows its name; without the key,
					// chosenSensorDefinition stays null.
					chosenSensorDefinition = JsonObjectSerializer.fromJson(master_extras.get("key_iot_object").toString(), SensorDefinitionRenderModel.class);
					final TextView chosenSensorText = (TextView) findViewById(R.id.chosenSensorText);
					chosenSensorText.setText(chosenSensorDefinition.getDefinition().getName());
				}

			}

		}

	}

	@Override
	public void onNfcReadResult(final String nfcResult)
	{
		// Read results are passed on to the base activity unchanged.
		super.onNfcReadResult(nfcResult);
	}

	@Override
	public void onNfcWriteResult(final NfcHandler.NfcWriteException ex)
	{
		// A null exception means the write succeeded; otherwise the exception's message is shown.
		if (ex == null)
		{
			Notifier.info(getString(R.string.toast_nfc_written));
		}
		else
		{
			Notifier.info(ex.getMessage());
		}
		isInWriteMode = false;
	}
}
