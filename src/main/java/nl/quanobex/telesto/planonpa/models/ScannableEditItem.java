package nl.quanobex.telesto.planonpa.models;

import android.widget.TextView;

import nl.quanobex.telesto.webservice.api.model.EditValue;

/**
 * Class for storing the EditValue and its corresponding TextView to allow
 * for easy programmatic styling and text changing to the TextView.
 *
 **/
public class ScannableEditItem {

	public EditValue value;
	public TextView text;

	public String oldTextValue;
	public String oldValue;

	public ScannableEditItem (EditValue value, TextView text) {
		this.value = value;
		this.text = text;

		this.oldTextValue = this.text.getText().toString();
		if (value.getObject(String.class) != null) {
			this.oldValue = value.getObject(String.class).toString();
		}
	}

	public void reset () {
		text.setText(oldTextValue);
		value.set(oldValue);
	}
}
