/*
 * Builds an AlertDialog whose content view is inflated from a layout holding a message text, an
 * optional icon and an optional checkbox. Every constructor ends in init, which must run first
 * because it assigns the checkbox that the text setters and isCheckChecked read.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.initd.R;
import com.briravex.utilities.LogUtilities;

public class ShowMessageDialog extends AlertDialog {
	private CheckBox iCheckBox;

    /**
     * The boolean here becomes the checkbox's initial checked state, while the checkbox itself is
     * always made visible.
     */
    public ShowMessageDialog(Context context, String message, int iconId, boolean showCheckBox) {
    	super(context);
    	init(message, iconId, true, showCheckBox);
        LogUtilities.show(this, "Class created");
    }

    /**
     * No checkbox is shown, and an iconId of 0 hides the icon view as well.
     */
    public ShowMessageDialog(Context context, String message, int iconId) {
    	super(context);
    	init(message, iconId, false, false);
        LogUtilities.show(this, "Class created");
    }
    
    public ShowMessageDialog(Context context, String message) {
    	this(context, message, 0);
    }
    
    public ShowMessageDialog(Context context, String message, boolean showCheckBox) {
    	this(context, message, 0, showCheckBox);
    }

    /**
     * setCheckText has to follow the chained call, since the checkbox field stays null until init
     * has run.
     */
    public ShowMessageDialog(Context context, String message, String checkBoxMessage, boolean showCheckBox) {
    	this(context, message, 0, showCheckBox);
    	setCheckText(checkBoxMessage);
    }
    
    public void init(String message, int iconId, boolean showCheckBox, boolean checkState) {
    	View view;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.show_message_dialog, null, false);
		((TextView) view.findViewById(R.id.description)).setText(message);
		iCheckBox = view.findViewById(R.id.checkbox);
		iCheckBox.setVisibility(showCheckBox?View.VISIBLE:View.GONE);
		iCheckBox.setChecked(checkState);
		// Zero means no icon: the image is only set for a nonzero id, and otherwise the view is
		// collapsed with GONE so it takes no space.
		if (iconId != 0) ((ImageView) view.findViewById(R.id.icon)).setImageResource(iconId);
		view.findViewById(R.id.icon).setVisibility(iconId != 0?View.VISIBLE:View.GONE);
    	setView(view);
    }
    
    public boolean isCheckChecked() {
    	// A hidden checkbox always yields false, even if its checked state is true.
    	return ((iCheckBox.getVisibility() == View.VISIBLE) && iCheckBox.isChecked());
    }

    public boolean isNotShowAnymoreChecked() {
    	return isCheckChecked();
    }

    public void setCheckText(String text) {
    	iCheckBox.setText(text);
    }
	
    public void setCheckText(int id) {
    	iCheckBox.setText(id);
    }

	public static void show(Context context, String title, String message, String clickOkText) {
	    ShowMessageDialog dialog = new ShowMessageDialog(context, message);
	    dialog.setTitle(title);
	    // With a null listener the neutral button only dismisses the dialog.
	    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, clickOkText, (DialogInterface.OnClickListener) null);
	    dialog.show();
	}
}
