package br.com.ralratro.frameworknepos;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The framework uses no member of the app's MyApplication; the plain Application lets this run in
 * the framework-only build (-Ddev.exclude='am4/**'), where MyApplication is not compiled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameworkScreenTest {

    @Test
    public void estacionamentoStartsWithItsLayoutAndToolbarTitle() {
        EstacionamentoActivity activity = Robolectric.buildActivity(EstacionamentoActivity.class).setup().get();

        TextView titulo = activity.findViewById(R.id.tituloToolbarTextView);
        assertEquals(activity.getString(R.string.actionbar_estacionamento), titulo.getText().toString());
    }
}
