/*
 * Builds its view in code in onCreate: twelve fixed swatches, four to a row, then a full-width
 * Default swatch below them. Every swatch is a Button. Clicking one passes the dialog's key and
 * that swatch's colour to the listener, then dismisses. The listener therefore hears exactly one
 * colour per pick, or nothing if the dialog is cancelled.
 */
package com.jalvorio.android.DiagramMaker.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Colour picker: a grid of colour swatches, the current colour marked "Now", and a Default
 * button. Choosing one calls colorChanged with the key and that colour, then closes the dialog.
 */
public class MyColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(String key, int color);
	}

	private static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY,
			Color.WHITE, Color.RED, 0xFFFF9000, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };

	/**
	 * Twelve colours give three full rows. A count not divisible by this value would leave a
	 * shorter last row.
	 */
	private static final int COLUMNS = 4;

	private OnColorChangedListener listener;
	private String key;
	private int defaultColor;
	private int initialColor;

	public MyColorPickerDialog(Context context, OnColorChangedListener listener, String key,
			int defaultColor, int initialColor) {
		super(context);
		this.listener = listener;
		this.key = key;
		this.defaultColor = defaultColor;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a colour");
		LinearLayout grid = new LinearLayout(getContext());
		grid.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// New rows start at indexes 0, 4 and 8. row is never null when used, because index 0
			// always opens one.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				grid.addView(row);
			}
			// Width 0 with weight 1 splits each row evenly. Only an exact match is marked Now, so
			// an initial colour that is not in the list gets no mark.
			row.addView(createSwatch(COLORS[i], COLORS[i] == initialColor ? "Now" : ""),
					new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Added straight to the vertical layout rather than to a row, so it spans the full width.
		// It appears even when the default equals a grid colour.
		grid.addView(createSwatch(defaultColor, "Default"));
		setContentView(grid);
	}

	private Button createSwatch(final int color, String word) {
		Button swatch = new Button(getContext());
		swatch.setBackgroundColor(color);
		// White text with a dark shadow stays readable on light and dark swatches alike.
		swatch.setText(word);
		swatch.setTextColor(Color.WHITE);
		swatch.setShadowLayer(3, 0, 0, Color.BLACK);
		swatch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.colorChanged(key, color);
				dismiss();
			}
		});
		return swatch;
	}
}
