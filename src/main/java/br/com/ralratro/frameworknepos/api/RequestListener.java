/*
 * Receives each task's outcome; either callback gets the finished task itself.
 */
package br.com.ralratro.frameworknepos.api;

public interface RequestListener {
    public void conexaoRetornouComSucesso(ApiRequestTask entidade);
    public void conexaoRetornouComErro(ApiRequestTask entidade);
}
