/*
 * Base for list adapters that mark one row as selected. Subclasses call the two final helpers from
 * getView to switch a row between the selected drawable and a transparent background, both looked
 * up through the stored context.
 */
package br.com.ralratro.frameworknepos.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import br.com.ralratro.frameworknepos.R;

public abstract class SelectableBaseAdapter extends BaseAdapter {

    protected Context context;

    public SelectableBaseAdapter(Context context) { this.context = context; }

    public final void setSelectedBackground(View view)
    {
        view.setBackground(context.getDrawable(R.drawable.lista_selector_selecionado));
    }

    public final void setTransparentBackground(View view)
    {
        view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
    }
}
