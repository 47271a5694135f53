/*
 * Holds one attachment as plain mutable state that callers fill through setters and Email reads
 * back. Nothing is checked or copied, so the byte array given to setAnexo stays shared with the
 * caller.
 */
package prineren;

import java.io.File;

/**
 * Um anexo do email: o conteudo em bytes (gravado como nome.extensao) ou um arquivo ja existente.
 */
public class AnexoVO {

    private String nome;
    private String extensao;
    /**
     * Content held in memory, used when there is no arquivo; in the tests nome "nota" with
     * extensao "png" is written as nota.png under caminhoWeb.
     */
    private byte[] anexo;
    private File arquivo;
    /**
     * In the tests LAYOUT goes inline with a Content-ID of nome, while ARQUIVO goes as a plain
     * attachment.
     */
    private Anexo tipoAnexoEnum;

    /**
     * @return the nome
     */
    public String getNome() {
        return nome;
    }

    /**
     * @param nome the nome to set
     */
    public void setNome(String nome) {
        this.nome = nome;
    }

    /**
     * @return the extensao
     */
    public String getExtensao() {
        return extensao;
    }

    /**
     * @param extensao the extensao to set
     */
    public void setExtensao(String extensao) {
        this.extensao = extensao;
    }

    /**
     * @return the anexo
     */
    public byte[] getAnexo() {
        return anexo;
    }

    /**
     * @param anexo the anexo to set
     */
    public void setAnexo(byte[] anexo) {
        this.anexo = anexo;
    }

    /**
     * @return the arquivo
     */
    public File getArquivo() {
        return arquivo;
    }

    /**
     * @param arquivo the arquivo to set
     */
    public void setArquivo(File arquivo) {
        this.arquivo = arquivo;
    }

    /**
     * @return the tipoAnexoEnum
     */
    public Anexo getTipoAnexoEnum() {
        return tipoAnexoEnum;
    }

    /**
     * @param tipoAnexoEnum the tipoAnexoEnum to set
     */
    public void setTipoAnexoEnum(Anexo tipoAnexoEnum) {
        this.tipoAnexoEnum = tipoAnexoEnum;
    }
}
