/*
 * Sends one HTML email over SMTPS, with an optional SOCKS proxy, built from the EmailVO held by
 * this object. It can be called directly or run as a Runnable on its own thread.
 * realizarEnvioEmail first turns every attachment into a MIME part, then rewrites layout image src
 * attributes in the HTML to cid: references, places the HTML first in a multipart/related body,
 * adds recipients and sends. Attachment names and the HTML must agree: a LAYOUT attachment named
 * top gets Content-ID <top> and is linked only where the HTML contains src="top". The add methods
 * fill the VO's lists while skipping duplicates.
 */
package prineren;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Email implements Runnable {
    
    /**
     * Lazily created by getEmail; executarAlteracaoNomeImagem writes the rewritten HTML back into
     * it, so a send changes this VO.
     */
    private EmailVO email;
    /**
     * Cached by getAuthenticator: once set, later calls keep the first credentials, so setAuth
     * must be used before sending to replace it.
     */
    private Authenticator auth;
    
    /**
     * <code>run()</code> é o Método Run da Thread
     */
    public void run() {
        // Any failure surfaces as a RuntimeException on the running thread, not in the code that
        // started it.
        realizarEnvioEmail();
    }
    
    public void realizarEnvioEmail() {
        try {
            // Attachments are built first, so a failed file write aborts before any session or
            // connection is set up.
            Multipart anexos = realizarCriacaoAnexo();
            // This is the JVM-wide property set itself, so every key put below stays set for the
            // whole process after the call.
            Properties props = System.getProperties();
            //inicio propriedade para usar SMTPS
            props.put("mail.transport.protocol", "smtps");
            props.put("mail.smtp.host", getEmail().getSmtp());
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.port", getEmail().getPortaSmtp().toString());
            props.put("mail.smtp.socketFactory.port", getEmail().getPortaSmtp().toString());
            // Forces an SSL socket on the SMTP port, so the connection is encrypted from the first
            // byte rather than upgraded later.
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            //acesso via proxy SOCKS
            if(getEmail().getUtilizarProxy()){
                props.setProperty("proxySet", "true");
                // socksProxyHost and socksProxyPort are java.net system properties, so once set
                // here they stay in the process-wide property set.
                props.setProperty("socksProxyHost", getEmail().getIpProxy());
                props.setProperty("socksProxyPort", getEmail().getPortaProxy().toString());
            }
            //fim propriedade para usar SMTPS
            Session session = Session.getInstance(props, getAuthenticator(getEmail().getUserName(), getEmail().getSenha()));
            // Debug mode prints the whole SMTP dialogue to standard output.
            session.setDebug(true);
            MimeMessage message = new MimeMessage(session);
            
            message.setSentDate(new Date());
            message.setFrom(new InternetAddress(getEmail().getEmailPadrao(), getEmail().getNomeRemetentePadrao()));
            message.setSubject(getEmail().getAssuntoEmail());
            // Must run before the HTML is put in the body part below, because it rewrites
            // getMensagemEmail in place.
            executarAlteracaoNomeImagem();
            
            BodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(getEmail().getMensagemEmail(), "text/html; charset=ISO-8859-1");
            // Index 0 puts the HTML ahead of the image and file parts, so the multipart/related
            // body treats it as the root part.
            anexos.addBodyPart(messageBodyPart, 0);
            message.setContent(anexos);
            message.saveChanges();
                        
            InternetAddress destinatario;
            // The first recipient goes in TO and the rest in CC. An empty list leaves no
            // recipients, so the send fails.
            boolean to = true;
            for (DestinatarioVO destinatarioEmailVO1 : getEmail().getDestinatarios()) {
                destinatario = new InternetAddress(destinatarioEmailVO1.getEmail(), destinatarioEmailVO1.getNome());
                if (to) {
                    //primeiro Destinatario
                    message.addRecipient(Message.RecipientType.TO, destinatario);
                    to = false;//demais Destinatários
                } else {
                    //demais Destinatarios em copia
                    message.addRecipient(Message.RecipientType.CC, destinatario);
                }
            }
            //inicio para usar SMTPS
            Transport.send(message);
            //fim para usar SMTPS
        } catch (Exception e) {
            // Every failure is printed and passed on, so the caller learns the mail was not sent.
            System.out.println(e.getMessage());
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Troca o src das imagens de layout por referencias cid: aos anexos.
     */
    public void executarAlteracaoNomeImagem() {
        String mensagem = getEmail().getMensagemEmail();
        
        // Only LAYOUT entries are rewritten: for a name top, every src="top" becomes
        // src="cid:top", while src="top.png" is left alone. A second run finds no plain src="top"
        // left, so nothing is rewritten twice.
        for (AnexoVO anexo : getEmail().getAnexos()) {
            if (anexo.getTipoAnexoEnum().equals(Anexo.LAYOUT)) {
                if(mensagem.contains("src=\"" + anexo.getNome() + "\"")) {
                    mensagem = mensagem.replace("src=\"" + anexo.getNome() + "\"", "src=\"cid:" + anexo.getNome() + "\"");
                }
            }
        }
        getEmail().setMensagemEmail(mensagem);
        
        
    }
    //SE PRECISAR SOBREESCREVER TENHO QUE COMENTAR O PRIVATE E COLOCAR ALGUM MODIFICADOR PARA ACESSO PUBLICO
    private Authenticator getAuthenticator(final String userName, final String senha) {
        if (auth == null) {
           auth= new Authenticator() {
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(userName, senha);
                }
            };
        }
        return auth;
    }
    
    private Multipart realizarCriacaoAnexo() throws Exception {
        // The related subtype ties the inline images to the HTML root part inserted later at index
        // 0.
        MimeMultipart multipart = new MimeMultipart("related");
        try {
            BodyPart messageBodyPart = null;
            DataSource fds = null;
            File file = null;
            for (AnexoVO anexoEmailVO : getEmail().getAnexos()) {
                // Raw bytes take precedence and are written to a file under getCaminhoWeb;
                // otherwise getArquivo is used as a path; entries with neither are skipped.
                if (anexoEmailVO.getAnexo() != null) {
                    file = realizarTransformacaoDeAnexoEmailVOEmFile(anexoEmailVO, getEmail().getCaminhoWeb());
                    fds = new FileDataSource(file);
                    messageBodyPart = new MimeBodyPart();
                    if (anexoEmailVO.getTipoAnexoEnum().equals(Anexo.ARQUIVO)) {
                        messageBodyPart.setDisposition("attachment"); //anexo seja visto como anexo no email
                        messageBodyPart.setDataHandler(new DataHandler(fds));
                        messageBodyPart.setFileName(anexoEmailVO.getNome());
                    } else if (anexoEmailVO.getTipoAnexoEnum().equals(Anexo.LAYOUT)) {
                        messageBodyPart.setDataHandler(new DataHandler(fds));
                        // file.getName() is nome.extensao, so cutting at the last dot gives nome
                        // back: for nome top and extension png the file is top.png and the header
                        // is <top>, matching cid:top.
                        messageBodyPart.setHeader("Content-ID", "<" + file.getName().substring(0, file.getName().lastIndexOf(".")) + ">");
                    }
                    multipart.addBodyPart(messageBodyPart);
                } else if (anexoEmailVO.getArquivo() != null) {
                    fds = new FileDataSource(anexoEmailVO.getArquivo());
                    messageBodyPart = new MimeBodyPart();
                    if (anexoEmailVO.getTipoAnexoEnum().equals(Anexo.ARQUIVO)) {
                        messageBodyPart.setDisposition("attachment"); //anexo seja visto como anexo no email
                        messageBodyPart.setDataHandler(new DataHandler(fds));
                        messageBodyPart.setFileName(anexoEmailVO.getNome());
                    } else if (anexoEmailVO.getTipoAnexoEnum().equals(Anexo.LAYOUT)) {
                        messageBodyPart.setDataHandler(new DataHandler(fds));
                        // The Content-ID is getNome, the cid written into the HTML.
                        messageBodyPart.setHeader("Content-ID", "<" + anexoEmailVO.getNome() + ">");
                    }
                    multipart.addBodyPart(messageBodyPart);
                }
            }
            fds = null;
            messageBodyPart = null;
        } catch (Exception e) {
            throw e;
        } catch (Throwable e) {
            //demais erros tambem sao repassados; o email nao sai sem anexos
            throw e;
        }
        return multipart;
    }
    
    private File realizarTransformacaoDeAnexoEmailVOEmFile(AnexoVO obj, String caminhoBase) throws FileNotFoundException, IOException, Exception {
        // The path depends only on base folder, name and extension, so attachments with equal name
        // and extension share one file; an earlier file there is deleted and replaced, and the
        // written file stays on disk after sending.
        File file = new File(caminhoBase + File.separator + obj.getNome() + "." + obj.getExtensao());
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        OutputStream os = new FileOutputStream(file);
        os.write(obj.getAnexo());
        os.flush();
        os.close();
        file.length();
        return file;
    }
    
    public void adicionarObjDestinatarioEmailVO(DestinatarioVO destinatarioEmailVO) {
        for (DestinatarioVO destinatarioEmailVO1 : getEmail().getDestinatarios()) {
            // Addresses are compared with exact, case-sensitive equals; the first entry for an
            // address is kept and later ones are dropped.
            if (destinatarioEmailVO.getEmail().equals(destinatarioEmailVO1.getEmail())) {
                return;
            }
        }
        this.getEmail().getDestinatarios().add(destinatarioEmailVO);
    }
    
    public void adicionarObjAnexoEmailVO(AnexoVO anexoEmailVO) {
        for (AnexoVO anexoEmailVO1 : getEmail().getAnexos()) {
            // Names must be unique because they become the file name and the Content-ID; a second
            // attachment with an existing name is ignored.
            if (anexoEmailVO1.getNome().equals(anexoEmailVO.getNome())) {
                return;
            }
        }
        this.getEmail().getAnexos().add(anexoEmailVO);
    }

    /**
     * @return the auth
     */
    public Authenticator getAuth() {
        return auth;
    }

    /**
     * @param auth the auth to set
     */
    public void setAuth(Authenticator auth) {
        this.auth = auth;
    }

    /**
     * @return the email
     */
    public EmailVO getEmail() {
        // Never returns null: a missing VO, including after setEmail(null), is replaced by a new
        // empty one.
        if(email == null){
            email = new EmailVO();
        }
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(EmailVO email) {
        this.email = email;
    }
}
