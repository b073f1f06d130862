/*
 * Limits a text field to whole numbers in an inclusive range by checking the text each edit would
 * produce.
 */
package sa.weltavio.hadir.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting number is outside [min, max].
 */
public class InputFilterMinMax implements InputFilter {
	private int min;
	private int max;

	public InputFilterMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// Rebuilds the field as it would read after the edit: with "1" in the field and "5" typed
		// at its end, result is "15".
		String result = dest.subSequence(0, dstart).toString()
				+ source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		// An empty field is allowed, so the user can delete everything.
		if (result.isEmpty())
			return null;
		try {
			int input = Integer.parseInt(result);
			if (input >= min && input <= max)
				return null;
		} catch (NumberFormatException e) {
			// not a number: refused below
		}
		// An empty string drops the typed text, while null keeps the edit; with min 1 and max 31,
		// "15" passes, and "45" or "1a" ends up here.
		return "";
	}
}
