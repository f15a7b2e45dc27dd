package am4.almeidajr.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks where "#" stands for a digit, e.g. "###.###.###-##" for a CPF or "##/##/####" for a
 * date.
 */
public class Mask {

    /** The digits of a masked text, without the mask's characters. */
    public static String unmask(String text) {
        return text.replaceAll("[.\\-/()\\s]", "");
    }

    /**
     * Keeps the field in the mask's shape while the user types: only digits are kept, the mask's
     * characters are put between them, and digits beyond the mask are dropped.
     */
    public static TextWatcher insert(final String mask, final EditText field) {
        return new TextWatcher() {

            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                String digits = s.toString().replaceAll("\\D", "");
                StringBuilder masked = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (i >= digits.length()) {
                        break;
                    }
                    if (m == '#') {
                        masked.append(digits.charAt(i++));
                    } else {
                        masked.append(m);
                    }
                }
                if (!masked.toString().equals(s.toString())) {
                    isUpdating = true;
                    field.setText(masked.toString());
                    field.setSelection(masked.length());
                    isUpdating = false;
                }
            }
        };
    }
}
