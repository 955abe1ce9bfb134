package com.synerex.mdplayer.activity;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

/** A throwaway smbd (samba) on 127.0.0.1 at a free port, sharing its folder "share" as "share" to guests. */
public class SambaServer {
    public final String dir;
    public final File share;
    /**
     * Picked before the config is written, since the config names it.
     */
    public final int port = freePort();
    private final Process process;

    public SambaServer() throws Exception {
        // The root is readable by all but writable only by its owner.
        dir = Files.createTempDirectory("smbd", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x"))).toString();
        share = new File(dir, "share");
        share.mkdir();
        // The private dir is owner-only.
        Files.createDirectory(Paths.get(dir, "private"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        // NT1 as the minimum protocol lets SMB1 clients connect; logins that fail map to the guest
        // account.
        Files.writeString(Paths.get(dir, "smb.conf"), String.join("\n", "[global]", "server role = standalone server",
                "interfaces = 127.0.0.1", "bind interfaces only = yes", "smb ports = " + port, "disable netbios = yes",
                "server min protocol = NT1", "map to guest = Bad User", "guest account = nobody",
                "rpc start on demand helpers = no", "load printers = no", "printcap name = /dev/null", "disable spoolss = yes",
                "lock directory = " + dir, "state directory = " + dir, "cache directory = " + dir, "pid directory = " + dir,
                "private dir = " + dir + "/private", "ncalrpc dir = " + dir + "/ncalrpc", "binddns dir = " + dir + "/binddns",
                "log file = " + dir + "/log", "[share]", "path = " + share, "guest ok = yes", "read only = yes", ""));
        // --foreground keeps smbd as this child process so that destroy ends it; its output and
        // errors both go to dir/out.
        process = new ProcessBuilder("smbd", "--foreground", "-s", dir + "/smb.conf").redirectErrorStream(true)
                .redirectOutput(new File(dir, "out")).start();
        // Up to 101 tries 100 ms apart, about 10 s; it gives up earlier, with the last error, if
        // smbd has exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // A successful connect means smbd listens; try-with-resources closes the probe
                // socket.
                return;
            } catch (IOException e) {
                if (i == 100 || !process.isAlive()) throw e;
                Thread.sleep(100);
            }
        }
    }

    public String host() {
        return "127.0.0.1:" + port;
    }

    /** A samba login for a system user. */
    public void addUser(String user, String password) throws Exception {
        // -s makes smbpasswd read the passwords from stdin; -a adds the user to the share's
        // password database.
        Process p = new ProcessBuilder("smbpasswd", "-c", dir + "/smb.conf", "-s", "-a", user).start();
        try (OutputStream out = p.getOutputStream()) {
            // Written twice because smbpasswd asks for the password and then its confirmation.
            out.write((password + "\n" + password + "\n").getBytes());
        }
        // A nonzero exit means the user was not added.
        assertEquals(0, p.waitFor());
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
        // rm -rf clears the whole temp folder, including the files smbd wrote to it.
        new ProcessBuilder("rm", "-rf", dir).start().waitFor();
    }

    public static int freePort() throws IOException {
        // Port 0 gets a free port from the system; the socket is closed before returning so that
        // smbd can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
