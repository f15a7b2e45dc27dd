package br.com.ralratro.frameworknepos.modelo;

/**
 * Cliente do app hospedeiro: nome e CPF são obrigatórios para iniciar o framework e cadastrar o
 * usuário no NEPOS; sobrenome e celular vão no cadastro quando existirem.
 */
public class MBClienteNEPOS {

    private String nome;
    private String sobrenome;
    private String CPF;
    private String celular;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getSobrenome() {
        return sobrenome;
    }

    public String getCPF() {
        return CPF;
    }

    public void setCPF(String CPF) {
        this.CPF = CPF;
    }

    public String getCelular() {
        return celular;
    }
}
