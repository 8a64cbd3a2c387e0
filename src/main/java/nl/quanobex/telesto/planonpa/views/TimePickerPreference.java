/*
 * Stores a time of day as an "HH:mm" string preference and edits it in a 24-hour TimePicker
 * dialog. The initial value comes from storage or the XML default; it is shown as the title and
 * split into lastHour and lastMinute. Opening the dialog creates the picker and loads those fields
 * into it. Confirming writes the picked time back to the fields, the title and storage.
 */
package nl.quanobex.telesto.planonpa.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.utilities.XLog;

/**
 * A {@linkplain DialogPreference} which allows to pick a time
 */
public class TimePickerPreference extends DialogPreference{

    private TimePicker timePicker;

    private Integer lastHour = 0;
    private Integer lastMinute = 0;


    public TimePickerPreference(Context context) {
        this(context, null);
    }

    /**
     * The one-argument constructor also passes through here, so only direct use of the
     * three-argument form keeps the default button texts.
     */
    public TimePickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        setPositiveButtonText(R.string.text_dialog_set);
        setNegativeButtonText(R.string.text_dialog_cancel);
    }

    public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Parses the part before the first colon, so "7:05" gives 7. A non-numeric part throws
     * NumberFormatException.
     */
    public static Integer getHour(String time) {

        String[] pieces = time.split(":");

        return Integer.valueOf(pieces[0]);
    }

    /**
     * Missing minutes count as zero: "07" gives 0, and "07:30" gives 30.
     */
    public static Integer getMinute(String time) {

        String[] pieces = time.split(":");
        if (pieces.length == 2) {
            return Integer.valueOf(pieces[1]);
        }
        return 0;
    }

    @Override
    protected void onBindDialogView(View view) {
        XLog.debug("Bind timepicker");
        super.onBindDialogView(view);

        XLog.debug(String.format(Locale.US, "%02d:%02d",lastHour, lastMinute));

        // timePicker is created in onCreateDialogView, which the dialog calls before this binding
        // step.
        if(lastHour != null) {
            timePicker.setCurrentHour(lastHour);
        }
        if(lastMinute != null) {
            timePicker.setCurrentMinute(lastMinute);
        }
    }

    @Override
    protected View onCreateDialogView() {
        XLog.debug("Create timepicker");
        timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(true);
        return (timePicker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        XLog.debug("Close timepicker");
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            lastHour = timePicker.getCurrentHour();
            lastMinute = timePicker.getCurrentMinute();

            // Two-digit padding keeps the stored format stable: hour 9 and minute 5 become
            // "09:05".
            String time = String.format(Locale.US, "%02d:%02d",lastHour, lastMinute);
            XLog.debug(time);
            setTitle(time);

            // A listener that rejects the value only stops it being persisted; the title and last
            // fields have already changed.
            if (callChangeListener(time)) {
                persistString(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        XLog.debug("Get default value timepicker");
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        XLog.debug("Set initial time timepicker");
        String time;

        if (restoreValue) {
            if (defaultValue == null) {
                time = getPersistedString("00:00");
                XLog.debug("set value from setting with default 00:00");
            } else {
                time = getPersistedString(defaultValue.toString());
                XLog.debug("Set value from setting with default " + defaultValue.toString());
            }
        } else {
            time = defaultValue.toString();
            XLog.debug("Set default value");
        }

        XLog.debug("Time: " + time);

        setTitle(time);

        lastHour = getHour(time);
        lastMinute = getMinute(time);
    }
}
