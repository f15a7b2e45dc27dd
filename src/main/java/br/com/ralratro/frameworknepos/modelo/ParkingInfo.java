package br.com.ralratro.frameworknepos.modelo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Ticket consultado no NEPOS (objeto "nepos" da resposta de /consulta/estacionamento). Levado à
 * tela de pagamento no extra "ticketNEPOS"; seus campos voltam no pedido de pagamento.
 */
public class ParkingInfo implements Serializable {

    public String numeroTicket;
    public String idNepos;
    public String idCardEstacionamento;
    public String dataHoraEntrada;
    public String dataHoraValidar;
    /**
     * Valor a pagar, em centavos.
     */
    public int valorPagamento;
    /**
     * 1 quando o número foi digitado, 0 quando veio do leitor; copiado da consulta.
     */
    public int captureType;

    public ParkingInfo(JSONObject neposJSON) throws JSONException {
        this.numeroTicket = neposJSON.getString("numeroCartao");
        this.idNepos = neposJSON.getString("idNepos");
        this.idCardEstacionamento = neposJSON.getString("idCardEstacionamento");
        this.dataHoraEntrada = neposJSON.getString("dataHoraEntrada");
        this.dataHoraValidar = neposJSON.getString("dataHoraValidar");
        this.valorPagamento = neposJSON.getInt("valorPagamento");
    }
}
