/*
 * Lets the user pick an integer interval in a dialog and stores it as an int preference.
 * onSetInitialValue loads or seeds the value and sets the summary, onBindDialogView puts the
 * slider on it, the seek bar callbacks move the value and a floating hint, and onDialogClosed
 * writes it only on OK.
 */
package com.lorvara.likes.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference that picks an interval with a seek bar.
 * Progress 0..25 maps to an interval of 5..30.
 */

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	public SeekBar seekBar;
	public TextView hintView;
	public LinearLayout dialogLayout;
	public int paddingLeft;
	/**
	 * Working value shared by all callbacks: loaded from storage, changed on every slider move,
	 * written back only when OK closes the dialog.
	 */
	public Integer interval;
	public Context context;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setDialogLayoutResource(R.layout.seekbar_preference_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		dialogLayout = view.findViewById(R.id.layout);
		seekBar = view.findViewById(R.id.seekBar);
		hintView = view.findViewById(R.id.seekBar_hint);
		// Cached here because onProgressChanged needs it on every move to place the hint.
		paddingLeft = dialogLayout.getPaddingLeft();
		// The stored value becomes a slider position, so a stored 10 shows as progress 5.
		seekBar.setProgress(interval - 5);
		seekBar.setMax(25);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Only OK persists and updates the summary. Cancelling leaves the stored interval as
			// it was and takes the slider's value back to it.
			persistInt(interval);
			setSummary(context.getString(R.string.settings_interval_summary, interval));
		} else {
			interval = getPersistedInt(10);
		}
	}

	@Override
	public Object onGetDefaultValue(TypedArray typedArray, int index) {
		// With no readable integer the fallback 1 gives 10. An attribute value of 3 gives an
		// interval of 12.
		return 9 + typedArray.getInteger(index, 1);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		float thumbCenterX = seekBar.getThumb().getBounds().exactCenterX();
		// Progress 7 becomes an interval of 12.
		interval = 5 + progress;
		hintView.setText(interval.toString());
		// Keep the hint above the thumb
		hintView.setX(thumbCenterX + paddingLeft);
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Falls back to 10 when nothing has been stored yet.
		if (restoreValue)
			interval = this.getPersistedInt(10);
		else {
			interval = (Integer) defaultValue;
			// Saves the default so a later restore finds it.
			persistInt(interval);
		}

		setSummary(context.getString(R.string.settings_interval_summary, interval));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		hintView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		hintView.setVisibility(View.INVISIBLE);
	}
}
