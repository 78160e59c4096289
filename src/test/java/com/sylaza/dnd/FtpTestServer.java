package com.sylaza.dnd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on the loopback address, with users whose home folders the test makes.
 */
public class FtpTestServer {
    private final FtpServerFactory factory = new FtpServerFactory();
    private final UserManager users = new PropertiesUserManagerFactory().createUserManager();
    private FtpServer server;
    public int port;

    /**
     * Without WritePermission the account can log in, but the server refuses its uploads; the home
     * folder is stored as an absolute path.
     */
    public FtpTestServer user(String name, String password, File home, boolean write) throws Exception {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(home.getAbsolutePath());
        List<Authority> authorities = new ArrayList<Authority>();
        if (write) {
            authorities.add(new WritePermission());
        }
        user.setAuthorities(authorities);
        users.save(user);
        return this;
    }

    public FtpTestServer start() throws Exception {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        // The listener was given port 0, so the real port is known only after the server has
        // started and is read back from it.
        port = factory.getListener("default").getPort();
        return this;
    }

    public void stop() {
        server.stop();
    }
}
