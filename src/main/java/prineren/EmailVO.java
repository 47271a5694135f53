/*
 * Gathers everything one send needs in a single mutable bean: server and login, sender, subject,
 * HTML body, the folder for written attachments, and proxy settings. Scalar fields start null
 * except utilizarProxy, which starts false so the proxy stays off unless turned on. The two lists
 * start empty and have no setters. Their getters hand out the live lists, so callers fill them in
 * place.
 */
package prineren;

import java.util.ArrayList;
import java.util.List;

/**
 * Os dados de um envio: servidor SMTPS e login, remetente, assunto, mensagem HTML, destinatarios,
 * anexos e o proxy SOCKS opcional.
 */
public class EmailVO {

    private String assuntoEmail;
    private String mensagemEmail;
    /**
     * Folder where byte anexos are written before sending; the tests expect run to fail, sending
     * nothing, when this folder does not exist.
     */
    private String caminhoWeb;
    /**
     * Host of the SMTPS server, which in the tests only accepts userName and senha as its login.
     */
    private String smtp;
    /**
     * Boxed, so it stays null until set; the tests always set it before sending.
     */
    private Integer portaSmtp;
    private String userName;
    private String senha;
    private String emailPadrao;
    private String nomeRemetentePadrao;
    /**
     * Defaults to false; when true, ipProxy and portaProxy give the SOCKS proxy, and the tests see
     * a SOCKS version 5 greeting arrive at that address.
     */
    private Boolean utilizarProxy = false;
    private String ipProxy;
    private Integer portaProxy;
    /**
     * Order matters: the first entry goes in To and the rest in Cc, and an entry whose email
     * repeats an earlier one is not sent again.
     */
    private List<DestinatarioVO> destinatarios = new ArrayList<DestinatarioVO>();
    /**
     * Added through Email.adicionarObjAnexoEmailVO, a second anexo whose nome is already present
     * does not stay, so the tests find one entry left.
     */
    private List<AnexoVO> anexos = new ArrayList<AnexoVO>();

    /**
     * @return the assuntoEmail
     */
    public String getAssuntoEmail() {
        return assuntoEmail;
    }

    /**
     * @param assuntoEmail the assuntoEmail to set
     */
    public void setAssuntoEmail(String assuntoEmail) {
        this.assuntoEmail = assuntoEmail;
    }

    /**
     * @return the mensagemEmail
     */
    public String getMensagemEmail() {
        return mensagemEmail;
    }

    /**
     * @param mensagemEmail the mensagemEmail to set
     */
    public void setMensagemEmail(String mensagemEmail) {
        this.mensagemEmail = mensagemEmail;
    }

    /**
     * @return the caminhoWeb
     */
    public String getCaminhoWeb() {
        return caminhoWeb;
    }

    /**
     * @param caminhoWeb the caminhoWeb to set
     */
    public void setCaminhoWeb(String caminhoWeb) {
        this.caminhoWeb = caminhoWeb;
    }

    /**
     * @return the smtp
     */
    public String getSmtp() {
        return smtp;
    }

    /**
     * @param smtp the smtp to set
     */
    public void setSmtp(String smtp) {
        this.smtp = smtp;
    }

    /**
     * @return the portaSmtp
     */
    public Integer getPortaSmtp() {
        return portaSmtp;
    }

    /**
     * @param portaSmtp the portaSmtp to set
     */
    public void setPortaSmtp(Integer portaSmtp) {
        this.portaSmtp = portaSmtp;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the senha
     */
    public String getSenha() {
        return senha;
    }

    /**
     * @param senha the senha to set
     */
    public void setSenha(String senha) {
        this.senha = senha;
    }

    /**
     * @return the emailPadrao
     */
    public String getEmailPadrao() {
        return emailPadrao;
    }

    /**
     * @param emailPadrao the emailPadrao to set
     */
    public void setEmailPadrao(String emailPadrao) {
        this.emailPadrao = emailPadrao;
    }

    /**
     * @return the nomeRemetentePadrao
     */
    public String getNomeRemetentePadrao() {
        return nomeRemetentePadrao;
    }

    /**
     * @param nomeRemetentePadrao the nomeRemetentePadrao to set
     */
    public void setNomeRemetentePadrao(String nomeRemetentePadrao) {
        this.nomeRemetentePadrao = nomeRemetentePadrao;
    }

    /**
     * @return the utilizarProxy
     */
    public Boolean getUtilizarProxy() {
        return utilizarProxy;
    }

    /**
     * @param utilizarProxy the utilizarProxy to set
     */
    public void setUtilizarProxy(Boolean utilizarProxy) {
        this.utilizarProxy = utilizarProxy;
    }

    /**
     * @return the ipProxy
     */
    public String getIpProxy() {
        return ipProxy;
    }

    /**
     * @param ipProxy the ipProxy to set
     */
    public void setIpProxy(String ipProxy) {
        this.ipProxy = ipProxy;
    }

    /**
     * @return the portaProxy
     */
    public Integer getPortaProxy() {
        return portaProxy;
    }

    /**
     * @param portaProxy the portaProxy to set
     */
    public void setPortaProxy(Integer portaProxy) {
        this.portaProxy = portaProxy;
    }

    /**
     * @return the destinatarios
     */
    public List<DestinatarioVO> getDestinatarios() {
        return destinatarios;
    }

    /**
     * @return the anexos
     */
    public List<AnexoVO> getAnexos() {
        return anexos;
    }
}
