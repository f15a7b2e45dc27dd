package br.com.ralratro.frameworknepos;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameworkScreenTest {

    @Test
    public void estacionamentoStartsWithItsLayoutAndToolbarTitle() {
        EstacionamentoActivity activity = Robolectric.buildActivity(EstacionamentoActivity.class).setup().get();

        TextView titulo = activity.findViewById(R.id.tituloToolbarTextView);
        assertEquals(activity.getString(R.string.actionbar_estacionamento), titulo.getText().toString());
    }
}
