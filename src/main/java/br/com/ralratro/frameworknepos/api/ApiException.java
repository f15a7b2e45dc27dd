/*
 * Carries a numeric error code with a message for the screens. The message is either looked up
 * from string resources by code or given directly by the caller. Both code fields always hold the
 * same value.
 */
package br.com.ralratro.frameworknepos.api;

import android.content.Context;

import br.com.ralratro.frameworknepos.R;

public final class ApiException extends Exception {

    private String message;
    public int code;
    /** The same code under the name the screens read. */
    public int codigo;

    /**
     * Maps the code to a string resource. -1000 and -1002 share one message, and -404 and -500
     * share another. Any unlisted code, such as the -422 used by PaymentRequest, falls to the
     * default message. The context must be non-null to resolve the string.
     */
    public ApiException(Context context, int errorCodeType) {
        super();
        int messageId;
        this.code = errorCodeType;
        this.codigo = errorCodeType;
        switch(errorCodeType) {
            case -1002:
            case -1000:
                messageId = R.string.sem_internet_lista;
                break;
            case -500:
            case -404:
                messageId = R.string.alerta_erro_autorizacao_nepos;
                break;
            case -409:
                messageId = R.string.erro_conexao_acessar_servico;
                break;
            case -401:
                messageId = R.string.erro_sessao_expirada;
                break;
            case -1001:
                messageId = R.string.erro_conexao_parser;
                break;
            default:
                messageId = R.string.erro_conexao_inesperado;
                break;
        }
        this.message = context.getResources().getString(messageId);
    }

    public ApiException(int errorCodeType, String message) {
        super();
        this.code = errorCodeType;
        this.codigo = errorCodeType;
        this.message = message;
    }

    /**
     * Returns an empty string rather than null, for example when the second constructor was given
     * a null message.
     */
    public String getErrorMessage() {
        if (this.message != null) {
            return this.message;
        }
        return "";
    }

    public String getMensagem() {
        return getErrorMessage();
    }
}
