/* Stand-in for the dorm network's SSH gateway, a server that can't be had here. It listens on
   127.0.0.1, lets in the tenants of an accounts file by password (one account a line: tenant number,
   password, traffic used in GB; read at each login), and its shell writes one welcome line with the
   tenant's usage, then stays open until the client disconnects.
   Start: mvn test-compile exec:java [-Dexec.args="PORT ACCOUNTS_FILE"] (22 and stubs/accounts.txt). */
package gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class Gateway {
    private static final AttributeKey<String> USED_GB = new AttributeKey<>(); // the tenant's figure, read at login

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        Thread.currentThread().join();
    }

    public static SshServer start(int port, Path accounts) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setUserAuthFactories(Collections.singletonList(UserAuthPasswordFactory.INSTANCE));
        server.setPasswordAuthenticator((tenant, password, session) -> {
            String[] account = account(accounts, tenant);
            boolean in = account != null && account[1].equals(password);
            if (in) {
                session.setAttribute(USED_GB, account[2]);
                System.out.println("tenant " + tenant + " logged in");
            }
            return in;
        });
        server.setShellFactory(channel -> new WelcomeShell());
        server.addSessionListener(new SessionListener() {
            @Override
            public void sessionClosed(Session session) {
                System.out.println("session of " + session.getUsername() + " closed");
            }
        });
        server.start();
        System.out.println("gateway listening on 127.0.0.1:" + server.getPort());
        return server;
    }

    // the line of the accounts file for this tenant, split in tenant, password and GB used; null if none
    static String[] account(Path accounts, String tenant) {
        try {
            for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
                String[] account = line.trim().split("\\s+");
                if (account.length == 3 && account[0].equals(tenant)) return account;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    static class WelcomeShell implements Command {
        private OutputStream out;

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            String tenant = channel.getSession().getUsername();
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            out.write(("Welcome " + tenant + ", you have used " + channel.getSession().getAttribute(USED_GB) + " GB of traffic (calculated at " + now + ").\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public void destroy(ChannelSession channel) { }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setInputStream(InputStream in) { }

        @Override
        public void setErrorStream(OutputStream err) { }

        @Override
        public void setExitCallback(ExitCallback callback) { }
    }
}
