/*
 * An EditText that refuses any typed or pasted chunk containing a surrogate or other-symbol
 * character and disables long-press; all three constructors end in init, so the filter is
 * installed however the view is created.
 */
package ru.obbeto.chat;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

public class iloeEdi extends android.support.v7.widget.AppCompatEditText {

    // КОНСТРУКТОР
    public iloeEdi(Context c) {
        super(c);
        init();
    }

    public iloeEdi(Context c, AttributeSet a) {
        super(c, a);
        init();
    }

    public iloeEdi(Context c, AttributeSet a, int s) {
        super(c, a, s);
        init();
    }


    // ИНИЦИАЛИЗАЦИЯ
    private void init() {
        // setFilters replaces the whole filter array, so any filter the superclass constructor set
        // from layout attributes, such as a maximum length, is dropped here.
        setFilters(new InputFilter[] {new CharTypeFilter()});
        setLongClickable(false);
    }


    // ФИЛЬТР, ОТКЛОНЯЮЩИЙ ВВОД С СИМВОЛАМИ SURROGATE И OTHER_SYMBOL
    private final class CharTypeFilter implements InputFilter {
        public final CharSequence filter(CharSequence s, int start, int end, Spanned d, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                int type = Character.getType(s.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    // Returning an empty string rejects the entire inserted range, not only the
                    // offending character: pasting ordinary letters together with one character
                    // stored as a surrogate pair drops all of them. Returning null keeps the input
                    // unchanged.
                    return "";
                }
            }
            return null;
        }
    }
}
