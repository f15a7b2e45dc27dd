/*
 * Holds one parking payment receipt as plain public fields, filled either from a JSON transaction
 * object or from a Parcel, and written back to a Parcel so it can pass between Android components.
 * The JSON constructor reads every text field through texto, so a missing or null key becomes an
 * empty string. It sets success to true and leaves comprovanteEstacionamento false. The Parcel
 * form packs the 22 text fields into one string array in a fixed order, followed by the two flags
 * as bytes. The Parcel constructor has to read the array indices and the bytes in exactly that
 * same order.
 */
package br.com.ralratro.frameworknepos.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comprovante de um pagamento de estacionamento: o que a resposta de /pagamento devolve e cada
 * item de "transacoes" no extrato, com as mesmas chaves JSON.
 */
public class Recibo implements Parcelable {

    public String establishmentName;
    public String establishmentAddress;
    public String establishmentCnpj;
    public String ccm;
    public String establishmentStateRegistration;
    public String authorizationCode;
    public String tid;
    public String barcode;
    public String cardNumber;
    public String series;
    public String rpsNumber;
    public String operator;
    public String entryDate;
    public String entryTime;
    public String paymentDate;
    public String paymentTime;
    public String totalPeriod;
    public String exitUntil;
    public String amountPaid;
    public String total;
    public String gatewayName;
    public String pan;
    public boolean success;
    /**
     * true para o comprovante exibido logo após o pagamento, false para um item do extrato.
     */
    public boolean comprovanteEstacionamento;

    /**
     * Leaves every text field null and both flags false, so the caller must fill in whatever it
     * needs.
     */
    public Recibo() {
    }

    /**
     * Um item de "transacoes"; chave ausente ou nula vira "".
     */
    public Recibo(JSONObject json) throws JSONException {
        establishmentName = texto(json, "nomeEstabelecimento");
        establishmentAddress = texto(json, "enderecoEstabelecimento");
        establishmentCnpj = texto(json, "cnpjEstabelecimento");
        ccm = texto(json, "ccm");
        establishmentStateRegistration = texto(json, "ieEstabelecimento");
        authorizationCode = texto(json, "codAutorizacao");
        tid = texto(json, "tid");
        barcode = texto(json, "codBarras");
        cardNumber = texto(json, "numeroCartao");
        series = texto(json, "serie");
        rpsNumber = texto(json, "numeroRps");
        operator = texto(json, "operador");
        entryDate = texto(json, "dataEntrada");
        entryTime = texto(json, "horaEntrada");
        paymentDate = texto(json, "dataPagamento");
        paymentTime = texto(json, "horaPagamento");
        totalPeriod = texto(json, "periodoTotal");
        exitUntil = texto(json, "saidaAte");
        amountPaid = texto(json, "valorPago");
        total = texto(json, "total");
        gatewayName = texto(json, "nomeGateway");
        pan = texto(json, "pan");
        // Set unconditionally, because no success key is read from the JSON. Only
        // comprovanteEstacionamento keeps its default of false here.
        success = true;
    }

    /**
     * isNull is true both when the key is absent and when it maps to JSON null, so both cases give
     * "" instead of a JSONException. Otherwise getString reads the value.
     */
    private static String texto(JSONObject json, String chave) throws JSONException {
        return json.isNull(chave) ? "" : json.getString(chave);
    }

    protected Recibo(Parcel in) {
        // The array is the one writeToParcel wrote, so index 0 to 21 must follow that method's
        // order exactly. A new text field has to be added at the same position in both places, or
        // every later field shifts by one.
        String[] textos = in.createStringArray();
        establishmentName = textos[0];
        establishmentAddress = textos[1];
        establishmentCnpj = textos[2];
        ccm = textos[3];
        establishmentStateRegistration = textos[4];
        authorizationCode = textos[5];
        tid = textos[6];
        barcode = textos[7];
        cardNumber = textos[8];
        series = textos[9];
        rpsNumber = textos[10];
        operator = textos[11];
        entryDate = textos[12];
        entryTime = textos[13];
        paymentDate = textos[14];
        paymentTime = textos[15];
        totalPeriod = textos[16];
        exitUntil = textos[17];
        amountPaid = textos[18];
        total = textos[19];
        gatewayName = textos[20];
        pan = textos[21];
        // The flags come after the string array and in the same order they are written. Any
        // nonzero byte counts as true.
        success = in.readByte() != 0;
        comprovanteEstacionamento = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This array order is the layout the Parcel constructor relies on. With 22 entries, pan
        // lands at index 21.
        dest.writeStringArray(new String[]{establishmentName, establishmentAddress,
                establishmentCnpj, ccm, establishmentStateRegistration, authorizationCode, tid,
                barcode, cardNumber, series, rpsNumber, operator, entryDate, entryTime, paymentDate,
                paymentTime, totalPeriod, exitUntil, amountPaid, total, gatewayName, pan});
        // Parcel has no boolean writer used here, so each flag travels as a single byte, 1 or 0.
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeByte((byte) (comprovanteEstacionamento ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    /**
     * Android rebuilds a Recibo from a Parcel, or allocates arrays of them, through this static
     * field. Parcelable requires it to be named CREATOR.
     */
    public static final Creator<Recibo> CREATOR = new Creator<Recibo>() {
        @Override
        public Recibo createFromParcel(Parcel in) {
            return new Recibo(in);
        }

        @Override
        public Recibo[] newArray(int size) {
            return new Recibo[size];
        }
    };
}
