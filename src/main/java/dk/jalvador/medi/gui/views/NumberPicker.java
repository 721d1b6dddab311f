/*
 * A horizontal widget made in code: a minus button, a centred number and a plus button. Both
 * buttons go through setValue, which updates the public field and the shown text together.
 */
package dk.jalvador.medi.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A whole number from 0 up, set with "-" and "+". The chosen number is in value.
 */
public class NumberPicker extends LinearLayout {

	/**
	 * Read directly by callers. Writing it without setValue leaves the shown text stale.
	 */
	public int value;
	private TextView text;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		Button minus = new Button(context);
		minus.setText("-");
		minus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the minus button keeps the floor at 0. setValue itself accepts any int.
				if (value > 0)
					setValue(value - 1);
			}
		});
		addView(minus);

		text = new TextView(context);
		text.setMinEms(2);
		text.setGravity(Gravity.CENTER);
		addView(text);

		Button plus = new Button(context);
		plus.setText("+");
		plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setValue(value + 1);
			}
		});
		addView(plus);

		// Gives the text view its first content; the field alone would already be 0.
		setValue(0);
	}

	public void setValue(int value) {
		this.value = value;
		text.setText(String.valueOf(value));
	}
}
