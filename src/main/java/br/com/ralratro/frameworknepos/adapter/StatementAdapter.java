/*
 * Shows a list of Recibo receipts as rows of exit date and amount, recycling row views through a
 * ViewHolder kept in each view's tag and highlighting the one row whose index equals
 * selectedPosition.
 */
package br.com.ralratro.frameworknepos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.ralratro.frameworknepos.R;
import br.com.ralratro.frameworknepos.modelo.Recibo;

import java.util.List;

public final class StatementAdapter extends SelectableBaseAdapter {

    protected List<Recibo> items;

    protected LayoutInflater inflater;

    /**
     * Index of the highlighted row. The value -1 matches no position because list positions start
     * at 0, so no row is highlighted until this changes.
     */
    protected int selectedPosition;

    public StatementAdapter(Context context, List<Recibo> items) {
        super(context);
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedPosition = -1;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return getTransaction(position);
    }

    public final Recibo getTransaction(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled view without a tag holds no ViewHolder, so it is inflated again; only views
        // created here carry a holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.extrato_nepos_celula, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Recibo item = getTransaction(position);
        holder.dateView.setText(item.exitUntil);
        // The amount is shown as it is after the "R$ " prefix, with no number formatting applied
        // here.
        holder.tariffView.setText("R$ " + item.amountPaid);

        // Both branches are needed because a recycled view may still carry the selected background
        // from an earlier position.
        if(selectedPosition == position)
            setSelectedBackground(convertView);
        else
            setTransparentBackground(convertView);

        return convertView;
    }

    protected final class ViewHolder
    {
        public TextView dateView;
        public TextView tariffView;

        public ViewHolder(View rowView)
        {
            dateView = rowView.findViewById(R.id.extrato_lista_celula_data_saida);
            tariffView = rowView.findViewById(R.id.extrato_lista_celula_tarifa);
        }
    }
}
