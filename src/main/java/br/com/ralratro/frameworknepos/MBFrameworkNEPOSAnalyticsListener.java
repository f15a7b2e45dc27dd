package br.com.ralratro.frameworknepos;

public interface MBFrameworkNEPOSAnalyticsListener {

    /**
     * Objeto monitor de analytics externo. Recebe as telas exibidas dentro do SDK.
     *
     * @param pagina Página do app que foi exibida.
     * @param iniciou Informa se a página está sendo iniciada (true) ou parada (false).
     * @param categoria Nome do fluxo principal do app que o usuário está fazendo.
     * @param rotulo Mais detalhado mas ainda abstrato do que a categoria.
     */
    void exibiuTela(String pagina, boolean iniciou, String categoria, String rotulo);

    /**
     * Objeto monitor de analytics externo. Recebe os eventos realizados dentro do SDK.
     *
     * @param categoria Nome do fluxo principal do app que o usuário está fazendo.
     * @param acao Ação que o usuário fez.
     * @param rotulo Mais detalhado mas ainda abstrato do que a categoria.
     * @param interacao Indica se o evento é de interação.
     * @param nomeExecucao Nome do elemento ao qual o evento se refere.
     * @param valor Valor do evento.
     */
    void realizouEvento(String categoria, String acao, String rotulo, boolean interacao,
                        String nomeExecucao, String valor);

}
