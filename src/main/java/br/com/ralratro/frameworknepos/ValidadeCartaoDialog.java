/*
 * Lets the user pick a card expiry month and two-digit year from two spinners, preselecting any
 * "MM/yyyy" text passed in the validade argument. onCreateDialog builds both lists with a prompt
 * entry at position 0. onResume then installs the real handler for the positive button, which
 * checks that neither spinner is still on its prompt. If one is, it shows the errors in a toast
 * and keeps the dialog open. Otherwise it notifies the host activity's
 * ValidadeCartaoDialogListener with the dialog itself and dismisses.
 */
package br.com.ralratro.frameworknepos;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class ValidadeCartaoDialog extends DialogFragment {

    /**
     * Argument key for the initial expiry, expected in MM/yyyy form.
     */
    public static String ARG_VALIDADE = "validade";

    /**
     * Position 0 of each spinner holds a prompt label, so real months and years start at position
     * 1.
     */
    Spinner spinnerMes;
    Spinner spinnerAno;

    private String mensagemErro;

    private ValidadeCartaoDialogListener listener;

    public interface ValidadeCartaoDialogListener {

        void onValidadeConfirmada(ValidadeCartaoDialog dialog);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setTitle(this.getString(R.string.validade));

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.validade_cartao_dialog, null);

        List<String> listaMeses = new ArrayList<>();
        List<String> listaAnos = new ArrayList<>();

        listaMeses.add(this.getString(R.string.mes));
        DecimalFormat dcf = new DecimalFormat("00");
        // Months 1 to 12 are zero-padded to two digits, so 3 becomes "03", which matches the "MM"
        // text preencherValidade searches for.
        for (int i = 1; i < 13; i++) {
            listaMeses.add(dcf.format(i));
        }

        listaAnos.add(this.getString(R.string.ano));
        Calendar calendar = Calendar.getInstance();
        int anoAtual = calendar.get(Calendar.YEAR);

        // Lists eleven years, from the current year through ten years ahead. Each keeps only its
        // last two characters, the same "yy" form that preencherValidade matches.
        for (int i = anoAtual; i <= (anoAtual + 10); i++) {
            String ano = Integer.toString(i);
            listaAnos.add(ano.substring(ano.length() - 2));
        }

        this.spinnerMes = view.findViewById(R.id.validade_cartao_mes);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, listaMeses);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerMes.setAdapter(adapter);

        this.spinnerAno = view.findViewById(R.id.validade_cartao_ano);
        adapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, listaAnos);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerAno.setAdapter(adapter);

        Bundle args = this.getArguments();
        // With no arguments, the empty string makes preencherValidade return at once, leaving both
        // spinners on their prompts.
        this.preencherValidade(args != null ? args.getString(ValidadeCartaoDialog.ARG_VALIDADE) : "");  //$NON-NLS-1$

        // setPositiveButton creates the OK button that onResume later rewires. If the dialog's own
        // click handling stayed in place, a click would close the dialog even on invalid input.
        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Sobrescrevemos o comportamento do botão no método onResume
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancels the dialog without calling the listener.
                        ValidadeCartaoDialog.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // When the hosting activity lacks the listener interface, this fails immediately with
            // a message naming it.
            this.listener = (ValidadeCartaoDialogListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement ValidadeCartaoDialogListener");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // An AlertDialog's buttons exist only once it is shown, so the override happens here
        // rather than in onCreateDialog. A View.OnClickListener set directly on the button
        // replaces the dialog's dismissing handler.
        AlertDialog dialog = (AlertDialog) this.getDialog();
        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                boolean possuiErros = false;
                // The message is rebuilt on every tap, so errors from an earlier attempt do not
                // linger.
                ValidadeCartaoDialog.this.mensagemErro = "";  //$NON-NLS-1$

                if (ValidadeCartaoDialog.this.spinnerMes.getSelectedItemPosition() == 0) {
                    ValidadeCartaoDialog.this.mensagemErro = ValidadeCartaoDialog.this.getString(R.string.mes_vazio);
                    possuiErros = true;
                }

                if (ValidadeCartaoDialog.this.spinnerAno.getSelectedItemPosition() == 0) {
                    // When both spinners are unset, the two messages are joined by a newline into
                    // one toast: mes_vazio on the first line and ano_vazio on the second.
                    if (!ValidadeCartaoDialog.this.mensagemErro.equalsIgnoreCase("")) {  //$NON-NLS-1$
                        ValidadeCartaoDialog.this.mensagemErro += "\n";
                    }
                    ValidadeCartaoDialog.this.mensagemErro += ValidadeCartaoDialog.this.getString(R.string.ano_vazio);

                    possuiErros = true;
                }

                if (possuiErros) {
                    Toast toast = Toast.makeText(ValidadeCartaoDialog.this.getActivity(), ValidadeCartaoDialog.this.mensagemErro, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();

                    return;
                }

                // The listener runs before dismissal, while the spinners still hold the selection.
                ValidadeCartaoDialog.this.listener.onValidadeConfirmada(ValidadeCartaoDialog.this);

                ValidadeCartaoDialog.this.getDialog().dismiss();
            }
        });
    }

    private void preencherValidade(String validade) {
        // validade must not be null. An empty string means there is nothing to preselect.
        if (validade.equalsIgnoreCase("")) {  //$NON-NLS-1$
            return;
        }

        try {
            // The month comes from parsing with "MM/yyyy" and formatting as "MM", which zero-pads
            // it to match the list. The same text is then parsed with "MM/yy" and formatted as
            // "yy" to get the year's two digits.
            SimpleDateFormat format = new SimpleDateFormat("MM/yyyy");  //$NON-NLS-1$
            Date data = format.parse(validade);
            String mes = new SimpleDateFormat("MM").format(data);  //$NON-NLS-1$

            format = new SimpleDateFormat("MM/yy");  //$NON-NLS-1$
            data = format.parse(validade);
            String ano = new SimpleDateFormat("yy").format(data);  //$NON-NLS-1$

            // The selection stays on the prompt when no entry matches, for example a year earlier
            // than the current one, which is not in the list.
            for (int i = 0; i < this.spinnerMes.getCount(); i++) {
                if (this.spinnerMes.getItemAtPosition(i).toString().equalsIgnoreCase(mes)) {
                    this.spinnerMes.setSelection(i);
                    break;
                }
            }

            for (int i = 0; i < this.spinnerAno.getCount(); i++) {
                if (this.spinnerAno.getItemAtPosition(i).toString().equalsIgnoreCase(ano)) {
                    this.spinnerAno.setSelection(i);
                    break;
                }
            }
        } catch (ParseException ex) {
            // Both parses run before any selection is made, so text that fails to parse is only
            // logged and leaves both spinners on their prompts.
            ex.printStackTrace();
        }
    }

}
