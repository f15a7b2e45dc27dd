package br.com.ralratro.frameworknepos.componente;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.ralratro.frameworknepos.R;

public class ToolbarCustomFont extends Toolbar {

    private Context context;

    public ToolbarCustomFont(Context context) {
        super(context);
        this.context = context;
    }

    public ToolbarCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ToolbarCustomFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public void setTitle(int resId) {
        // Resolves the string and routes it through the CharSequence overload, so the custom view
        // receives it.
        setTitle(context.getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Clears the built-in title so the text is shown only once, in the custom view.
        super.setTitle("");
        // Needs a child with this id inside the toolbar. The base constructor sets a title from
        // XML before the children exist; findViewById then returns null.
        TextView tituloToolbarTextView = findViewById(R.id.tituloToolbarTextView);

        if (tituloToolbarTextView != null)
            tituloToolbarTextView.setText(title);
    }
}
