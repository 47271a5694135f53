/*
 * Builds a fixed HTML notice and sends it once on a background thread through Email. The HTML
 * refers to images by the bare names top and rodape, which Email turns into cid: links only if
 * LAYOUT attachments with those names are added; none are added here. SMTP host and port come from
 * the system properties smtp and portaSmtp, each with a default.
 */
package prineren;

import java.io.File;

public class Main {
    
    /**
     * Shared between main and envio1; main must fill it before envio1 reads it.
     */
    static StringBuilder mensagem;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        mensagem = new StringBuilder("");
        mensagem.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
        mensagem.append("<head>");
        mensagem.append("<title>Alfa Tecnologia</title>");
        mensagem.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
        mensagem.append("</head>");
        mensagem.append("<body bgcolor=\"#ffffff\">");
        mensagem.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"650\">");
        mensagem.append("  <tr>");
        // src="top" is matched literally by Email.executarAlteracaoNomeImagem, so renaming it
        // needs an attachment with the same name.
        mensagem.append("   <td colspan=\"3\"><img src=\"top\" width=\"650\" height=\"65\" border=\"0\" /></td>");
        mensagem.append("  </tr>");
        mensagem.append("  <tr>");
        mensagem.append("   <td valign=\"top\" bgcolor=\"#ffffff\"><p style=\"margin:0px\"></p></td>");
        mensagem.append("   <td valign=\"top\" bgcolor=\"#ffffff\"><p style=\"margin:0px\">");
        mensagem.append("Os arquivos encontram-se em anexo.<br>Este é um email automático<br>Por favor não responde-lo");
        mensagem.append("</p></td>");
        mensagem.append("   <td valign=\"top\" bgcolor=\"#ffffff\"><p style=\"margin:0px\"></p></td>");
        mensagem.append("  </tr>");
        mensagem.append("  <tr>");
        mensagem.append("   <td colspan=\"3\"><img src=\"rodape\" width=\"650\" height=\"63\" border=\"0\" /></td>");
        mensagem.append("  </tr>");
        mensagem.append("</table>");        
        mensagem.append("</body>");
        mensagem.append("</html>");
        
        envio1();
    }
    
    public static void envio1(){
        EmailVO emailVO = new EmailVO();
        emailVO.setAssuntoEmail("NFe  Alfa Tecnologia");
         emailVO.setCaminhoWeb("E:"+File.separator+"ALFA"+File.separator+"PROGRAMA"+File.separator+"Email");
         emailVO.setSmtp(System.getProperty("smtp", "mail.empresa.example"));
         emailVO.setUserName("noreply@empresa.example");
         emailVO.setSenha("SENHA_AQUI");
         emailVO.setEmailPadrao("noreply@empresa.example");
         // Integer.getInteger reads the portaSmtp system property and falls back to 587 when it is
         // absent or not a number.
         emailVO.setPortaSmtp(Integer.getInteger("portaSmtp", 587));
         emailVO.setNomeRemetentePadrao("Empresa Exemplo");
         emailVO.setMensagemEmail(mensagem.toString());
         
         emailVO.getDestinatarios().add(new DestinatarioVO("Destinatario Exemplo", "destinatario@exemplo.example"));
        Email email = new Email();
        email.setEmail(emailVO);        
        // Sending runs on a separate non-daemon thread, so main returns at once while the JVM
        // stays up until the send ends; errors appear only on that thread.
        new Thread(email).start();
    }
}
