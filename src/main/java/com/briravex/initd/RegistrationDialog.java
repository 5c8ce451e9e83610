package com.briravex.initd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.LogUtilities;

/**
 * Asks for the account to register and its key. The positive button doesn't dismiss the dialog:
 * its listener decides, so an invalid key leaves the dialog open for another try.
 */
public class RegistrationDialog extends AlertDialog {
	private Spinner iAccount;
	private EditText iKey;
	private DialogInterface.OnClickListener iAcceptListener;

	public RegistrationDialog(Activity activity) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.registration_dialog, null, false);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, Main.getInstance().getRegistrationAvailableAccounts());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		iAccount = view.findViewById(R.id.account);
		iAccount.setAdapter(adapter);
		iKey = view.findViewById(R.id.key);
		setView(view);
		LogUtilities.show(this, "Class created");
	}

	@Override
	public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
		if (whichButton == BUTTON_POSITIVE) iAcceptListener = listener;
		super.setButton(whichButton, text, listener);
	}

	/**
	 * The positive button exists only once shown, so its dismissing click handler is replaced here.
	 */
	@Override
	public void show() {
		super.show();
		getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iAcceptListener.onClick(RegistrationDialog.this, BUTTON_POSITIVE);
			}
		});
	}

	public String getAccount() {
		return (String) iAccount.getSelectedItem();
	}

	public String getKey() {
		return iKey.getText().toString();
	}
}
