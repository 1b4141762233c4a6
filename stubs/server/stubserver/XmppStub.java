// Part of the replacement of the app's HTTP/XMPP server: the XMPP side, an embedded Apache Vysper on 127.0.0.1
// whose users are the accounts (user id @ domain, the account password).
package stubserver;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class XmppStub implements StubData.AccountListener {

    /** The made key store, kept for later servers of this JVM (making one takes seconds). */
    private static byte[] keyStore;
    private static String keyStorePass;
    private static String keyStoreDomain;

    private final String domain;
    private final int wantedPort;
    private XMPPServer server;
    private AccountManagement accounts;
    private LoopbackEndpoint endpoint;

    XmppStub(String domain, int port) {
        this.domain = domain;
        this.wantedPort = port;
    }

    void start(StubData data) throws Exception {
        server = new XMPPServer(domain);
        MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
        accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
        for (StubData.Account a : data.getAccounts()) {
            onPassword(a);
        }
        server.setStorageProviderRegistry(registry);
        synchronized (XmppStub.class) {
            if (keyStore == null || !domain.equals(keyStoreDomain)) {
                keyStorePass = Long.toHexString(new SecureRandom().nextLong());
                keyStore = makeKeyStore(keyStorePass);
                keyStoreDomain = domain;
            }
            server.setTLSCertificateInfo(new ByteArrayInputStream(keyStore), keyStorePass);
        }
        endpoint = new LoopbackEndpoint(wantedPort);
        server.addEndpoint(endpoint);
        server.start();
        // StartTLS at TLS 1.2: the app's TLS (Conscrypt under Robolectric) and this Vysper's MINA don't get past a
        // TLS 1.3 handshake
        final String pass = keyStorePass;
        final byte[] store = keyStore;
        DefaultServerRuntimeContext context = (DefaultServerRuntimeContext) server.getServerRuntimeContext();
        context.setTlsContextFactory(() -> {
            KeyStore keys = KeyStore.getInstance("JKS");
            keys.load(new ByteArrayInputStream(store), pass.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, pass.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLSv1.2");
            tls.init(factory.getKeyManagers(), null, null);
            return tls12(tls);
        });
        // stanzas reach a user in the order they were sent (Vysper's relay hands each to any of its threads)
        DeliveringInternalInboundStanzaRelay relay = new DeliveringInternalInboundStanzaRelay(
                context.getServerEnitity(), context.getResourceRegistry(), registry) {
            {
                executor = Executors.newSingleThreadExecutor();
            }
        };
        relay.setServerRuntimeContext(context);
        // the messages to an account that a service takes go to it, the others to the relay
        ((StanzaRelayBroker) context.getStanzaRelay()).setInternalRelay(new StanzaRelay() {
            public void relay(Entity to, Stanza stanza, DeliveryFailureStrategy failure) throws DeliveryException {
                Service service = to.getNode() == null ? null : services.get(to.getNode());
                if (service == null) {
                    relay.relay(to, stanza, failure);
                    return;
                }
                List<XMLElement> body = stanza.getInnerElementsNamed("body");
                if ("message".equals(stanza.getName()) && !body.isEmpty() && body.get(0).getInnerText() != null) {
                    service.take(stanza.getFrom().getNode(), body.get(0).getInnerText().getText());
                }
            }
        });
        data.setListener(this);
    }

    /**
     * The context whose engines take TLS 1.2 only: a JDK context named TLSv1.2 still lets a server engine take TLS 1.3,
     * whose client may send its first data with its last handshake message; MINA then holds that data until more comes.
     */
    private static SSLContext tls12(SSLContext context) {
        return new SSLContext(new SSLContextSpi() {
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
                context.init(km, tm, random);
            }

            protected SSLSocketFactory engineGetSocketFactory() {
                return context.getSocketFactory();
            }

            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return context.getServerSocketFactory();
            }

            protected SSLEngine engineCreateSSLEngine() {
                SSLEngine engine = context.createSSLEngine();
                engine.setEnabledProtocols(new String[] { "TLSv1.2" });
                return engine;
            }

            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return engineCreateSSLEngine();
            }

            protected SSLSessionContext engineGetServerSessionContext() {
                return context.getServerSessionContext();
            }

            protected SSLSessionContext engineGetClientSessionContext() {
                return context.getClientSessionContext();
            }
        }, context.getProvider(), context.getProtocol()) {
        };
    }

    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    int getPort() {
        return endpoint == null ? -1 : endpoint.boundPort;
    }

    /** Adds the account's XMPP user, or sets its password when it is there already. */
    public void onPassword(StubData.Account account) {
        Entity jid = EntityImpl.parseUnchecked(account.id + "@" + domain);
        try {
            if (accounts.verifyAccountExists(jid)) {
                accounts.changePassword(jid, account.password);
            } else {
                accounts.addUser(jid, account.password);
            }
        } catch (AccountCreationException e) {
            throw new IllegalStateException("XMPP user " + jid + ": " + e.getMessage(), e);
        }
    }

    /**
     * A chat message from an account (null: the server, the domain) to each signed-in client of an account, even
     * one that has not yet said it is available (the stand-in keeps no messages for later).
     */
    void send(String fromId, String toId, String body) {
        ServerRuntimeContext context = server.getServerRuntimeContext();
        Entity from = EntityImpl.parseUnchecked(fromId == null ? domain : fromId + "@" + domain);
        for (String resource : context.getResourceRegistry().getBoundResources(
                EntityImpl.parseUnchecked(toId + "@" + domain), false)) {
            Entity to = new EntityImpl(toId, domain, resource);
            StanzaBuilder message = StanzaBuilder.createMessageStanza(from, to, MessageStanzaType.CHAT, null, body);
            message.addAttribute("id", UUID.randomUUID().toString());
            try {
                context.getStanzaRelay().relay(to, message.build(), IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            } catch (DeliveryException e) {
                throw new IllegalStateException("XMPP message to " + to + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Vysper will not start without a key store. A self-signed key is made at start with the JDK's keytool,
     * so StartTLS works; without keytool an empty store lets it start (plain clients only).
     */
    private byte[] makeKeyStore(String pass) throws Exception {
        File file = File.createTempFile("stub-xmpp", ".jks");
        try {
            file.delete();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            try {
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "xmpp", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + domain, "-storetype", "JKS",
                        "-keystore", file.getPath(), "-storepass", pass, "-keypass", pass)
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0 && file.length() > 0) {
                    return Files.readAllBytes(file.toPath());
                }
                p.destroy();
            } catch (IOException e) {
                // no keytool: fall back to an empty store
            }
            KeyStore store = KeyStore.getInstance("JKS");
            store.load(null, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, pass.toCharArray());
            return out.toByteArray();
        } finally {
            file.delete();
        }
    }

    /** Takes the messages to an account of the server's own (e.g. the groups' "group") instead of a client. */
    interface Service {
        void take(String fromId, String body);
    }

    /** Account id -> the service that takes its messages. */
    private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();

    /** Lets the service take the messages to that account; the server's delivery passes them to it. */
    void serve(String account, Service service) {
        services.put(account, service);
    }

    /** Vysper's TCP endpoint binds every interface; this one binds 127.0.0.1 only, and port 0 gives a free port. */
    static class LoopbackEndpoint implements Endpoint {
        private final int port;
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;
        int boundPort = -1;

        LoopbackEndpoint(int port) {
            this.port = port;
        }

        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        public void start() throws IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
            filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            // a session's stanzas one after another, in order (Vysper's own stage hands each to any of its threads: an
            // answer could then carry a second stream header, which the client's parser refuses)
            filters.addLast("inOrder", new ExecutorFilter());
            acceptor.setFilterChainBuilder(filters);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
                private final ProtocolWorker worker = new ProtocolWorker();

                public void messageReceived(IoSession session, Object message) throws Exception {
                    if (message instanceof Stanza) {
                        worker.processStanza(context, (SessionContext) session.getAttribute(ATTRIBUTE_VYSPER_SESSION),
                                (Stanza) message, (SessionStateHolder) session.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER));
                    } else {
                        super.messageReceived(session, message);
                    }
                }
            };
            handler.setServerRuntimeContext(context);
            acceptor.setHandler(handler);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress("127.0.0.1", port));
            boundPort = acceptor.getLocalAddress().getPort();
        }

        public void stop() {
            if (acceptor != null) {
                acceptor.unbind();
                acceptor.dispose();
                acceptor = null;
            }
        }
    }
}
