/*
 * A one-message popup on the tutorial overlay layout that shows the MESSAGE argument in an
 * auto-resizing label and closes when its done button is tapped. setText can replace the message
 * later, but only after onCreateView has created the label.
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evvetor.monsterkingdom.R;
import com.evvetor.views.AutoResizeTextView;

public class MKDialog extends ZDialog
{
	public static final String TAG = "MKDialog";
	public static final String MESSAGE = "message";
	protected String message;
	protected ImageButton okButton;
	protected AutoResizeTextView textLabel;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.tutorial_overlay, container, false);

		// Arguments must be set before the dialog is shown; with none, getArguments returns null
		// and this line throws.
		Bundle args = getArguments();
		message = args.getString(MESSAGE);

		textLabel = (AutoResizeTextView)v.findViewById(R.id.textLabel);
		okButton = (ImageButton)v.findViewById(R.id.doneButton);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		textLabel.setText(message);

		return v;
	}

	/**
	 * Overridden to do nothing, so the base class's version of this step is skipped here.
	 */
	protected void addCloseButton()
	{
	}

	/**
	 * textLabel is null until onCreateView has run, so calling this earlier throws.
	 */
	public void setText(String message)
	{
		this.message = message;
		textLabel.setText(message);
	}
}
