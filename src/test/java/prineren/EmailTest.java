package prineren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;

/**
 * Sends through Email, as Main does, to an in-process GreenMail SMTPS server that requires the
 * login. Session.getDefaultInstance keeps the first authenticator for the JVM, so every test logs
 * in with Main's userName and senha. GreenMail runs in a class loader of its own, with its own
 * javax.mail: it calls Session.getDefaultInstance without an authenticator, which the default
 * session that Email creates with one refuses within one class loader.
 */
public class EmailTest {

    private static final String USUARIO = "noreply@empresa.example";
    private static final String SENHA = "SENHA_AQUI";

    @Rule
    public final TemporaryFolder pasta = new TemporaryFolder();

    private Properties propriedadesSalvas;
    private Object greenMail;
    private int porta;

    @Before
    public void iniciarServidor() throws Exception {
        propriedadesSalvas = (Properties) System.getProperties().clone();
        ClassLoader carregador = new URLClassLoader(new URL[] {local(GreenMail.class), local(Session.class),
                local(DataSource.class), local(org.slf4j.Logger.class)}, ClassLoader.getPlatformClassLoader());
        Object setup = chamar(carregador.loadClass("com.icegreen.greenmail.util.ServerSetupTest").getField("SMTPS").get(null), "dynamicPort");
        greenMail = carregador.loadClass(GreenMail.class.getName()).getConstructor(setup.getClass()).newInstance(setup);
        // Its server threads inherit the context class loader, which javax.mail looks up providers with.
        ClassLoader anterior = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(carregador);
        chamar(greenMail, "start");
        Thread.currentThread().setContextClassLoader(anterior);
        greenMail.getClass().getMethod("setUser", String.class, String.class, String.class).invoke(greenMail, USUARIO, USUARIO, SENHA);
        porta = (Integer) chamar(chamar(greenMail, "getSmtps"), "getPort");
    }

    private static URL local(Class<?> classe) {
        return classe.getProtectionDomain().getCodeSource().getLocation();
    }

    private static Object chamar(Object alvo, String metodo) throws Exception {
        return alvo.getClass().getMethod(metodo).invoke(alvo);
    }

    /**
     * The messages GreenMail received, copied into this class loader's MimeMessage.
     */
    private MimeMessage[] recebidas() throws Exception {
        Object[] mensagens = (Object[]) chamar(greenMail, "getReceivedMessages");
        MimeMessage[] copias = new MimeMessage[mensagens.length];
        for (int i = 0; i < mensagens.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            mensagens[i].getClass().getMethod("writeTo", OutputStream.class).invoke(mensagens[i], bytes);
            copias[i] = new MimeMessage(null, new ByteArrayInputStream(bytes.toByteArray()));
        }
        return copias;
    }

    @After
    public void pararServidor() throws Exception {
        chamar(greenMail, "stop");
        // Email writes into the live system properties, which the default session keeps reading.
        System.getProperties().keySet().retainAll(propriedadesSalvas.keySet());
        System.getProperties().putAll(propriedadesSalvas);
    }

    private Email novoEmail(String mensagem) {
        EmailVO emailVO = new EmailVO();
        emailVO.setAssuntoEmail("NFe  Alfa Tecnologia");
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
        email.getEmail().getDestinatarios().add(new DestinatarioVO("Destinatario", "destinatario@exemplo.example"));
        email.run();
        MimeMessage[] recebidas = recebidas();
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
        email.adicionarObjAnexoEmailVO(novoAnexo(Anexo.ARQUIVO, "nota", "nfe".getBytes(), null));
        email.adicionarObjAnexoEmailVO(novoAnexo(Anexo.ARQUIVO, "boleto.pdf", null, boleto));
        MimeMultipart partes = (MimeMultipart) enviarUm(email).getContent();

        assertArrayEquals("nfe".getBytes(), Files.readAllBytes(new File(pasta.getRoot(), "nota.png").toPath()));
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
        File rodape = pasta.newFile("rodape.png");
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
        email.adicionarObjAnexoEmailVO(novoAnexo(Anexo.LAYOUT, "top", new byte[] {1}, null));
        email.adicionarObjAnexoEmailVO(novoAnexo(Anexo.ARQUIVO, "top", new byte[] {2}, null));
        email.run();

        assertEquals(1, email.getEmail().getAnexos().size());
        MimeMessage[] recebidas = recebidas();
        assertEquals(2, recebidas.length);
        MimeMessage recebida = recebidas[0];
        assertEquals("[Primeiro <primeiro@exemplo.example>]", Arrays.toString(recebida.getRecipients(Message.RecipientType.TO)));
        assertEquals("[Segundo <segundo@exemplo.example>]", Arrays.toString(recebida.getRecipients(Message.RecipientType.CC)));
    }

    @Test
    public void conectaPeloProxySocks() throws Exception {
        Email email = novoEmail("<p>proxy</p>");
        Thread envio = new Thread(email);
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(10000);
            // Java never goes through a SOCKS proxy for 127.*, so the server is named.
            email.getEmail().setSmtp("mail.empresa.example");
            email.getEmail().setUtilizarProxy(true);
            email.getEmail().setIpProxy("127.0.0.1");
            email.getEmail().setPortaProxy(proxy.getLocalPort());
            email.adicionarObjDestinatarioEmailVO(new DestinatarioVO("Destinatario", "destinatario@exemplo.example"));
            envio.start();
            try (Socket conexao = proxy.accept()) {
                assertEquals("SOCKS version 5 greeting", 5, conexao.getInputStream().read());
            }
        }
        // Closing the proxy also ends the plain-socket retry that JavaMail makes after the SSL one.
        envio.join(10000);
    }

    @Test
    public void semDestinatariosNadaEEnviadoESemExcecao() throws Exception {
        novoEmail("<p>ninguem</p>").run();
        assertEquals(0, recebidas().length);
    }

    @Test
    public void mainEnviaOAvisoAoServidorIndicado() throws Exception {
        System.setProperty("smtp", "127.0.0.1");
        System.setProperty("portaSmtp", String.valueOf(porta));
        Main.main(new String[0]);

        assertTrue((Boolean) greenMail.getClass().getMethod("waitForIncomingEmail", long.class, int.class).invoke(greenMail, 10000L, 1));
        MimeMessage recebida = recebidas()[0];
        assertEquals("NFe  Alfa Tecnologia", recebida.getSubject());
        assertEquals("Empresa Exemplo <noreply@empresa.example>", recebida.getFrom()[0].toString());
        assertEquals("[Destinatario Exemplo <destinatario@exemplo.example>]", Arrays.toString(recebida.getRecipients(Message.RecipientType.TO)));
    }
}
