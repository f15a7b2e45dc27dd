/*
 * Firebase Realtime Database model that holds one string per named shopping key in six public
 * fields. @IgnoreExtraProperties makes the mapper skip keys with no matching field.
 */
package am4.almeidajr.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class LinkAppShopping {

    public String balneario;
    public String garten;
    public String nacoes;
    public String neumarkt;
    public String norte;
    public String continente;

    /**
     * The no-argument constructor lets the Firebase mapper create the object before it fills the
     * public fields.
     */
    LinkAppShopping() {
    }

    LinkAppShopping(String balneario, String garten, String nacoes, String neumarkt, String norte,
                    String continente){
        this.balneario = balneario;
        this.garten = garten;
        this.nacoes = nacoes;
        this.neumarkt = neumarkt;
        this.norte = norte;
        this.continente = continente;
    }

}
