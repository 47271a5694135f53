/*
 * Pair set only by the constructor; two entries with the same email count as one recipient,
 * whatever their names.
 */
package prineren;

/**
 * Um destinatario do email: nome e endereco.
 */
public class DestinatarioVO {

    private String nome;
    private String email;

    public DestinatarioVO(String nome, String email) {
        this.nome = nome;
        this.email = email;
    }

    /**
     * @return the nome
     */
    public String getNome() {
        return nome;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }
}
