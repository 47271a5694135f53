/*
 * Runs Email for real against an in-process GreenMail SMTPS server on a free port and inspects
 * what arrived. Each test builds an EmailVO through novoEmail, adds destinatarios and anexos, and
 * calls run on this thread or another one before reading GreenMail's received messages. Setup
 * snapshots the system properties and teardown restores them. Sending changes them, and Main takes
 * its server from them.
 */
package prineren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Sends through Email, as Main does, to an in-process GreenMail SMTPS server that requires the
 * login, with Main's userName and senha.
 */
public class EmailTest {

    /**
     * Serves as login, GreenMail account and sender, so the From checks expect this address.
     */
    private static final String USUARIO = "noreply@empresa.example";
    private static final String SENHA = "SENHA_AQUI";

    @Rule
    public final TemporaryFolder pasta = new TemporaryFolder();

    private Properties propriedadesSalvas;
    private GreenMail greenMail;
    private int porta;

    @Before
    public void iniciarServidor() throws Exception {
        // A clone, so later writes to the live properties leave the snapshot unchanged.
        propriedadesSalvas = (Properties) System.getProperties().clone();
        // dynamicPort picks a free port, so the real one is read back only after start.
        greenMail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
        greenMail.start();
        // Registers the only account the server accepts, so a send with another senha is refused.
        greenMail.setUser(USUARIO, USUARIO, SENHA);
        porta = greenMail.getSmtps().getPort();
    }

    @After
    public void pararServidor() throws Exception {
        greenMail.stop();
        // Email writes into the live system properties.
        System.getProperties().keySet().retainAll(propriedadesSalvas.keySet());
        System.getProperties().putAll(propriedadesSalvas);
    }

    private Email novoEmail(String mensagem) {
        EmailVO emailVO = new EmailVO();
        emailVO.setAssuntoEmail("NFe  Alfa Tecnologia");
        // Temporary folder, so byte anexos written as nome.extensao are deleted after each test.
        emailVO.setCaminhoWeb(pasta.getRoot().getPath());
        emailVO.setSmtp("127.0.0.1");
        emailVO.setPortaSmtp(porta);
        emailVO.setUserName(USUARIO);
        emailVO.setSenha(SENHA);
        emailVO.setEmailPadrao(USUARIO);
        emailVO.setNomeRemetentePadrao("Empresa Exemplo");
        emailVO.setMensagemEmail(mensagem);
        Email email = new Email();
        email.setEmail(emailVO);
        return email;
    }

    private AnexoVO novoAnexo(Anexo tipo, String nome, byte[] conteudo, File arquivo) {
        AnexoVO anexo = new AnexoVO();
        anexo.setTipoAnexoEnum(tipo);
        anexo.setNome(nome);
        anexo.setExtensao("png");
        anexo.setAnexo(conteudo);
        anexo.setArquivo(arquivo);
        return anexo;
    }

    private MimeMessage enviarUm(Email email) throws Exception {
        // Exactly one destinatario, so GreenMail holds exactly one message; each extra address
        // would add another delivered copy.
        email.getEmail().getDestinatarios().add(new DestinatarioVO("Destinatario", "destinatario@exemplo.example"));
        // run is called directly on this thread, so the send is over before the received messages
        // are read.
        email.run();
        MimeMessage[] recebidas = greenMail.getReceivedMessages();
        assertEquals(1, recebidas.length);
        return recebidas[0];
    }

    @Test
    public void enviaAssuntoRemetenteEMensagemComOLogin() throws Exception {
        Email email = novoEmail("<html><body>Os arquivos encontram-se em anexo.</body></html>");
        MimeMessage recebida = enviarUm(email);
        MimeMultipart partes = (MimeMultipart) recebida.getContent();

        assertEquals("NFe  Alfa Tecnologia", recebida.getSubject());
        assertEquals("Empresa Exemplo <noreply@empresa.example>", recebida.getFrom()[0].toString());
        assertEquals(1, partes.getCount());
        assertEquals("<html><body>Os arquivos encontram-se em anexo.</body></html>", partes.getBodyPart(0).getContent());
    }

    @Test
    public void anexosArquivoVaoComoAnexosDeBytesEDeArquivo() throws Exception {
        File boleto = pasta.newFile("boleto.pdf");
        Files.write(boleto.toPath(), "boleto".getBytes());
        Email email = novoEmail("<p>anexos</p>");
        // Byte anexo: the file on disk is nota.png, while the attachment name stays nota without
        // the extension.
        email.adicionarObjAnexoEmailVO(novoAnexo(Anexo.ARQUIVO, "nota", "nfe".getBytes(), null));
        // File anexo with null bytes, so its content comes from boleto.pdf on disk.
        email.adicionarObjAnexoEmailVO(novoAnexo(Anexo.ARQUIVO, "boleto.pdf", null, boleto));
        MimeMultipart partes = (MimeMultipart) enviarUm(email).getContent();

        assertArrayEquals("nfe".getBytes(), Files.readAllBytes(new File(pasta.getRoot(), "nota.png").toPath()));
        // Part 0 is the HTML body, then one part per anexo in the order added: 1 + 2 = 3.
        assertEquals(3, partes.getCount());
        assertAnexo(partes.getBodyPart(1), "nota", "nfe");
        assertAnexo(partes.getBodyPart(2), "boleto.pdf", "boleto");
    }

    private void assertAnexo(BodyPart parte, String nome, String conteudo) throws Exception {
        assertEquals(BodyPart.ATTACHMENT, parte.getDisposition());
        assertEquals(nome, parte.getFileName());
        assertArrayEquals(conteudo.getBytes(), parte.getInputStream().readAllBytes());
    }

    @Test
    public void imagensLayoutVaoEmLinhaComCid() throws Exception {
        // The Content-ID is the anexo's name, not the file's.
        File rodape = pasta.newFile("imagem-rodape.png");
        // Only src values matching an anexo nome gain the cid: prefix; "outra" matches none and
        // stays as it is.
        Email email = novoEmail("<img src=\"top\" /><img src=\"rodape\" /><img src=\"outra\" />");
        email.adicionarObjAnexoEmailVO(novoAnexo(Anexo.LAYOUT, "top", new byte[] {1, 2}, null));
        email.adicionarObjAnexoEmailVO(novoAnexo(Anexo.LAYOUT, "rodape", null, rodape));
        MimeMultipart partes = (MimeMultipart) enviarUm(email).getContent();

        assertEquals("<img src=\"cid:top\" /><img src=\"cid:rodape\" /><img src=\"outra\" />", partes.getBodyPart(0).getContent());
        assertEquals("<top>", partes.getBodyPart(1).getHeader("Content-ID")[0]);
        assertEquals("<rodape>", partes.getBodyPart(2).getHeader("Content-ID")[0]);
    }

    @Test
    public void primeiroDestinatarioEmToDemaisEmCcSemRepetidos() throws Exception {
        Email email = novoEmail("<p>copias</p>");
        email.adicionarObjDestinatarioEmailVO(new DestinatarioVO("Primeiro", "primeiro@exemplo.example"));
        email.adicionarObjDestinatarioEmailVO(new DestinatarioVO("Segundo", "segundo@exemplo.example"));
        email.adicionarObjDestinatarioEmailVO(new DestinatarioVO("Repetido", "primeiro@exemplo.example"));
        // This and the next anexo share the nome "top", so run must leave one anexo.
        email.adicionarObjAnexoEmailVO(novoAnexo(Anexo.LAYOUT, "top", new byte[] {1}, null));
        email.adicionarObjAnexoEmailVO(novoAnexo(Anexo.ARQUIVO, "top", new byte[] {2}, null));
        email.run();

        assertEquals(1, email.getEmail().getAnexos().size());
        MimeMessage[] recebidas = greenMail.getReceivedMessages();
        // One copy per delivered address: Primeiro and Segundo give 2, and the repeated address
        // adds none.
        assertEquals(2, recebidas.length);
        MimeMessage recebida = recebidas[0];
        assertEquals("[Primeiro <primeiro@exemplo.example>]", Arrays.toString(recebida.getRecipients(Message.RecipientType.TO)));
        assertEquals("[Segundo <segundo@exemplo.example>]", Arrays.toString(recebida.getRecipients(Message.RecipientType.CC)));
    }

    @Test
    public void conectaPeloProxySocks() throws Exception {
        Email email = novoEmail("<p>proxy</p>");
        // run goes on another thread because it blocks on the fake proxy while this thread accepts
        // its connection.
        Thread envio = new Thread(email);
        // Port 0 takes any free port, bound on loopback only, with a backlog of 1.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 seconds, so a send that never reaches the proxy fails the
            // test instead of hanging.
            proxy.setSoTimeout(10000);
            // Java never goes through a SOCKS proxy for 127.*, so the server is named.
            email.getEmail().setSmtp("mail.empresa.example");
            email.getEmail().setUtilizarProxy(true);
            email.getEmail().setIpProxy("127.0.0.1");
            email.getEmail().setPortaProxy(proxy.getLocalPort());
            email.adicionarObjDestinatarioEmailVO(new DestinatarioVO("Destinatario", "destinatario@exemplo.example"));
            envio.start();
            try (Socket conexao = proxy.accept()) {
                // A SOCKS 5 client opens with byte 5, so this proves run used the proxy settings.
                assertEquals("SOCKS version 5 greeting", 5, conexao.getInputStream().read());
            }
        }
        // Closing the proxy also ends the plain-socket retry that JavaMail makes after the SSL one.
        envio.join(10000);
    }

    @Test
    public void falhasChegamAoChamadorSemEnviarNadaEOutroLoginEntraDepois() throws Exception {
        // No destinatarios at all: run throws instead of sending.
        assertThrows(RuntimeException.class, novoEmail("<p>ninguem</p>")::run);
        Email semPasta = novoEmail("<p>anexo</p>");
        // Folder that does not exist, so writing nota.png fails before anything is sent.
        semPasta.getEmail().setCaminhoWeb(new File(pasta.getRoot(), "inexistente").getPath());
        semPasta.adicionarObjAnexoEmailVO(novoAnexo(Anexo.ARQUIVO, "nota", "nfe".getBytes(), null));
        semPasta.adicionarObjDestinatarioEmailVO(new DestinatarioVO("Destinatario", "destinatario@exemplo.example"));
        assertThrows(RuntimeException.class, semPasta::run);
        Email senhaErrada = novoEmail("<p>senha</p>");
        senhaErrada.getEmail().setSenha("errada");
        senhaErrada.adicionarObjDestinatarioEmailVO(new DestinatarioVO("Destinatario", "destinatario@exemplo.example"));
        assertThrows(RuntimeException.class, senhaErrada::run);
        // None of the three failures delivered a message.
        assertEquals(0, greenMail.getReceivedMessages().length);
        // A later Email logs in with its own userName and senha.
        enviarUm(novoEmail("<p>senha certa</p>"));
    }

    @Test
    public void mainEnviaOAvisoAoServidorIndicado() throws Exception {
        // Main reads the server host and port from these properties; teardown removes them again.
        System.setProperty("smtp", "127.0.0.1");
        System.setProperty("portaSmtp", String.valueOf(porta));
        Main.main(new String[0]);

        // Waits up to 10 seconds rather than reading at once, so the check also holds if the send
        // ends after main returns.
        assertTrue(greenMail.waitForIncomingEmail(10000L, 1));
        MimeMessage recebida = greenMail.getReceivedMessages()[0];
        assertEquals("NFe  Alfa Tecnologia", recebida.getSubject());
        assertEquals("Empresa Exemplo <noreply@empresa.example>", recebida.getFrom()[0].toString());
        assertEquals("[Destinatario Exemplo <destinatario@exemplo.example>]", Arrays.toString(recebida.getRecipients(Message.RecipientType.TO)));
    }
}
