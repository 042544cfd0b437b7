/*
 * Runs an Apache FtpServer listener on the drone's host at port 21. Its user manager, Accounts,
 * accepts a login only when the user and password, joined by a colon, are in ACCOUNTS, and then
 * hands back a user rooted at the media folder with write permission and zero-valued login and
 * rate limits. Accounts refuse to save or delete users, and stop does nothing before start.
 */
package standin.drone;

import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Part of the drone stand-in (see DroneStandIn): the drone's FTP server on <drone.host>:21
 * (Apache FtpServer), its root the media folder, readable and writable. It takes each user and
 * password pair the app logs in with: the file client's, the one in the camera's ftp:// URLs and
 * the firmware uploader's.
 */
class FtpSide {
    static final int PORT = 21;
    private static final List<String> ACCOUNTS = Arrays.asList(
            "ftpuser:YOUR_FTP_PASSWORD", "ftpuser:FTP_PASSWORD_PLACEHOLDER", "FTP_USER:FTP_PASSWORD");

    private final DroneStandIn drone;
    private FtpServer mServer;

    FtpSide(DroneStandIn drone) {
        this.drone = drone;
    }

    void start() throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(drone.host);
        listener.setPort(PORT);
        serverFactory.addListener("default", listener.createListener());
        serverFactory.setUserManager(new Accounts());
        mServer = serverFactory.createServer();
        mServer.start();
    }

    void stop() {
        if (mServer != null)
            mServer.stop();
    }

    private class Accounts implements UserManager {
        @Override
        public User authenticate(Authentication authentication) throws AuthenticationFailedException {
            if (authentication instanceof UsernamePasswordAuthentication) {
                UsernamePasswordAuthentication login = (UsernamePasswordAuthentication) authentication;
                if (ACCOUNTS.contains(login.getUsername() + ":" + login.getPassword()))
                    return user(login.getUsername());
            }
            throw new AuthenticationFailedException("Authentication failed");
        }

        private User user(String name) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setHomeDirectory(drone.media.getAbsolutePath());
            user.setAuthorities(Arrays.asList(new WritePermission(),
                    new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
            return user;
        }

        @Override
        public User getUserByName(String name) {
            return doesExist(name) ? user(name) : null;
        }

        @Override
        public String[] getAllUserNames() {
            return new String[] {"ftpuser", "FTP_USER"};
        }

        @Override
        public boolean doesExist(String name) {
            return Arrays.asList(getAllUserNames()).contains(name);
        }

        @Override
        public void delete(String name) throws FtpException {
            throw new FtpException("the drone's accounts are fixed");
        }

        @Override
        public void save(User user) throws FtpException {
            throw new FtpException("the drone's accounts are fixed");
        }

        @Override
        public String getAdminName() {
            return null;
        }

        @Override
        public boolean isAdmin(String name) {
            return false;
        }
    }
}
