package br.com.ralratro.frameworknepos;

public interface MBFrameworkNEPOSListener {

    /**
     * O usuário foi autorizado no NEPOS. Os três valores permitem iniciar o framework depois com
     * a sessão já existente.
     *
     * @param token Token da sessão NEPOS.
     * @param codigo Código (id) do usuário NEPOS.
     * @param chave Chave da sessão, usada para criptografar o cartão.
     */
    void sucessoAoAutenticar(String token, String codigo, String chave);

    /**
     * @param mensagem Mensagem do erro ocorrido ao autorizar o usuário.
     */
    void erroAoAutenticar(String mensagem);

    /**
     * O ticket foi pago. Os valores são os do comprovante.
     */
    void sucessoAoRealizarPagamento(String numeroTicket, String valorPago, String valorTotal,
                                    String dataPagamento, String horaPagamento,
                                    String dataEntrada, String horaEntrada, String saidaAte,
                                    String periodoTotal, String tid, String numeroAutorizacao,
                                    String cartao);

    /**
     * @param mensagem Mensagem do erro ocorrido ao pagar o ticket.
     */
    void erroAoRealizarPagamento(String mensagem);

    /**
     * O cartão usado no pagamento foi gravado, a pedido do usuário.
     *
     * @param cartaoMascarado Cartão mascarado, só com os quatro últimos dígitos.
     * @param bandeira Bandeira do cartão.
     */
    void cartaoGravadoComBandeira(String cartaoMascarado, String bandeira);
}
