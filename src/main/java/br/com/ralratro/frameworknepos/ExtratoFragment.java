/*
 * Shows a list of Recibo entries passed in the "extrato" argument and forwards the tapped entry to
 * the hosting activity, which must implement ExtratoListener. onCreate builds the adapter from the
 * arguments, so the fragment must be created with that bundle. onAttach enforces the listener
 * contract by throwing a ClassCastException with a clearer message.
 */
package br.com.ralratro.frameworknepos;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import br.com.ralratro.frameworknepos.adapter.StatementAdapter;
import br.com.ralratro.frameworknepos.modelo.Recibo;

import java.util.ArrayList;

/**
 * Fragmento responsável por exibir o extrato de transações do usuário.
 */
public final class ExtratoFragment extends ListFragment {

    private ExtratoListener listener;
    private StatementAdapter adapter;
    /**
     * Set to true as soon as onCreate installs the adapter.
     */
    private boolean carregado;

    /**
     * Read from the "posicaoInicial" argument, or -1 when the argument is absent.
     */
    private int posicaoInicial;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();

        ArrayList<Recibo> extrato = args.getParcelableArrayList("extrato");

        this.posicaoInicial = args.getInt("posicaoInicial", -1);

        this.adapter = new StatementAdapter(this.getActivity(), extrato);

        this.carregado = true;
        this.setListAdapter(this.adapter);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.extrato_frag, container, false);

        ListView list = view.findViewById(android.R.id.list);
        // ListFragment needs the custom layout to contain a ListView with id android.R.id.list.
        // Its scrolling cache is turned off here.
        list.setScrollingCacheEnabled(false);

        return view;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.listener = (ExtratoListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement ExtratoListener");
        }
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Maps the clicked position back to its Recibo through the adapter and passes it to the
        // activity's listener.
        Recibo transacao = this.adapter.getTransaction(position);
        this.listener.onItemSelected(transacao);
    }

    /**
     * Listener que deverá ser implementado pela Activity que contém o Fragmento.
     */
    public interface ExtratoListener {

        void onItemSelected(Recibo transacao);
    }

}
