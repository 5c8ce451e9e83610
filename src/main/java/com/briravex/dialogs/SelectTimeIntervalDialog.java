package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.briravex.initd.R;
import com.briravex.utilities.LogUtilities;

/**
 * A number picker from min to max followed by the name of units[unit], with an optional checkbox.
 */
public class SelectTimeIntervalDialog extends AlertDialog {
	private NumberPicker iNumberPicker;
	private CheckBox iCheckBox;

	public SelectTimeIntervalDialog(Context context, String description, int value, int min, int max, String[] units, int unit, boolean showCheckBox, String checkBoxText, boolean checked) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.select_time_interval_dialog, null, false);
		((TextView) view.findViewById(R.id.description)).setText(description);
		iNumberPicker = view.findViewById(R.id.number_picker);
		iNumberPicker.setMinValue(min);
		iNumberPicker.setMaxValue(max);
		iNumberPicker.setValue(value);
		((TextView) view.findViewById(R.id.unit)).setText(units[unit]);
		iCheckBox = view.findViewById(R.id.checkbox);
		iCheckBox.setVisibility(showCheckBox?View.VISIBLE:View.GONE);
		iCheckBox.setText(checkBoxText);
		iCheckBox.setChecked(checked);
		setView(view);
		LogUtilities.show(this, "Class created");
	}

	public int getValue() {
		// Taking the focus away commits a number still being typed in the picker.
		iNumberPicker.clearFocus();
		return iNumberPicker.getValue();
	}

	/**
	 * A hidden checkbox always reads as false.
	 */
	public boolean isChecked() {
		return ((iCheckBox.getVisibility() == View.VISIBLE) && iCheckBox.isChecked());
	}
}
