/*
 * Robolectric checks on the framework's parking screen and on its custom-font widgets built from
 * XML attribute sets.
 */
package br.com.ralratro.frameworknepos;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import br.com.ralratro.frameworknepos.componente.TextViewCustomFont;
import br.com.ralratro.frameworknepos.componente.ToolbarCustomFont;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameworkScreenTest {

    @Test
    public void estacionamentoStartsWithItsLayoutAndToolbarTitle() {
        // setup() takes the activity through create, start, resume and visible, so the layout and
        // the toolbar title are in place before findViewById.
        EstacionamentoActivity activity = Robolectric.buildActivity(EstacionamentoActivity.class).setup().get();

        TextView titulo = activity.findViewById(R.id.tituloToolbarTextView);
        assertEquals(activity.getString(R.string.actionbar_estacionamento), titulo.getText().toString());
    }

    @Test
    public void attributesTheBaseConstructorAppliesFromXmlHold() {
        EstacionamentoActivity activity = Robolectric.buildActivity(EstacionamentoActivity.class).setup().get();

        // TextView's default maxLines is Integer.MAX_VALUE, so reading 2 shows the attribute set
        // reached the base constructor.
        TextViewCustomFont texto = new TextViewCustomFont(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "2").build());
        // The toolbar below has no assertion: that part passes as long as building it with a title
        // attribute does not throw.
        assertEquals(2, texto.getMaxLines());

        // a title in XML reaches setTitle before the toolbar has its title view
        new ToolbarCustomFont(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.title, "Estacionamento").build());
    }
}
