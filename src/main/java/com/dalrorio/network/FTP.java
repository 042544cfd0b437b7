/*
 * Wraps one Apache Commons Net FTPClient to list, look up, upload, download and delete files on a
 * single server. The host, port, credentials and file path come from constructor defaults, or from
 * a URL that updateURL parses with PATTERN into fields through set. Each public operation opens
 * its own session with openConnect and most of them end it with closeConnect. Progress and outcome
 * go to the listener interfaces as step strings. cancelDownload sets a volatile flag that
 * downloadFile polls between its steps and inside its copy loop, and downloadFile clears the flag
 * once it acts on it.
 */
package com.dalrorio.network;

import android.util.Log;

import com.dalrorio.IPCameraManager.IPCameraManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTP {
    private static final String TAG = "FTP";
    private static final String PATTERN = "^(?:(https|http|ftp|rtsp|mms)?://)?(?:([0-9a-zA-Z_!~*'()\\.&=+$%-]+)?:?([0-9a-zA-Z_!~*'()\\.&=+$%-]+)@)?((?:[0-9]{1,3}\\.){3}[0-9]{1,3}|(?:[0-9a-zA-Z_!~*'\\(\\)-]+\\.)*(?:[0-9a-zA-Z][0-9a-zA-Z-]{0,61})?[0-9a-zA-Z]\\.[a-zA-Z]{2,6})(?::([0-9]{1,4}))?(/?|(?:/([0-9a-zA-Z_!~*'\\(\\)\\.;?:@&=+$,%#-]+))+/?)$";

    /**
     * Created by the first getInstance call and reused for every later one.
     */
    public static FTP sInstance;
    /**
     * Set from any thread by cancelDownload. If it is set while no download runs, the next
     * downloadFile call reports FTP_DOWN_CANCEL and returns false before it connects.
     */
    private volatile boolean mDownloadCancel = false;

    /**
     * The same client object is connected and disconnected again for each operation.
     */
    private FTPClient ftpClient;

    private String hostName;
    private int serverPort;
    private String userName;
    private String password;
    /**
     * Last path segment (group 7) of the most recently matched URL.
     */
    private String ftpFileName;
    /**
     * Whole path (group 6) of the matched URL, for example "/DCIM/a.mp4". It is null only until a
     * URL first matches, because group 6 always takes part in a match, even as an empty string.
     */
    private String ftpFileFullPath;
    /**
     * Whole matched URL (group 0); it is used only in getFile's log message.
     */
    private String mUrl;

    /**
     * Defaults apply until updateURL matches a URL: the host comes from
     * IPCameraManager.DRONE_HOST, and 21 is the standard FTP control port.
     */
    private FTP() {
        ftpClient = new FTPClient();
        hostName = IPCameraManager.DRONE_HOST;
        serverPort = 21;
        userName = "ftpuser";
        password = "YOUR_FTP_PASSWORD";
    }

    /**
     * Lazily creates the instance, so every caller shares one client and one set of connection
     * settings.
     */
    public static FTP getInstance() {
        if (sInstance == null) {
            sInstance = new FTP();
        }
        return sInstance;
    }

    /**
     * Settings change only when the URL matches PATTERN; on no match the previous host, port and
     * credentials stay, and so do the credentials when the URL has none.
     */
    public void updateURL(String url) {
        initFromUrl(url);
    }

    // Order matches the capture groups of PATTERN (group 0 is the whole URL)
    private enum MATCH_KEY {
        URL,
        PROTOCOL,
        USER_NAME,
        USER_PASSWORD,
        ADDRESS,
        PORT,
        SUB_PATH,
        NAME
    }

    /**
     * Maps a capture-group index to a field through the enum's ordinal, so group i sets
     * MATCH_KEY.values()[i]. PROTOCOL falls to default and is dropped. PATTERN has 7 groups, which
     * fill indices 0 to 7 of the 8 constants; adding a group to PATTERN without adding a constant
     * would index past the array.
     */
    private void set(int index, String val) {
        MATCH_KEY key = MATCH_KEY.values()[index];
        switch (key) {
            case URL:
                mUrl = val;
                break;
            case ADDRESS:
                hostName = val;
                break;
            // A URL without a port resets the port to 21 instead of keeping the previous one. The
            // pattern allows only 1 to 4 digits, so a parsed port lies between 0 and 9999.
            case PORT:
                if (val != null) {
                    try {
                        serverPort = Integer.parseInt(val);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        serverPort = 21;
                    }
                } else {
                    serverPort = 21;
                }
                break;
            case USER_NAME:
                // A URL without credentials keeps the stored ones.
                if (val != null) {
                    userName = val;
                }
                break;
            case USER_PASSWORD:
                if (val != null) {
                    password = val;
                }
                break;
            // An empty path still matches group 6, so this can store "" rather than null.
            case SUB_PATH:
                ftpFileFullPath = val;
                break;
            case NAME:
                ftpFileName = val;
                break;
            default:
                break;
        }
    }

    /**
     * Because PATTERN is anchored with ^ and $, find succeeds only when the whole string matches.
     * The loop runs from group 0 to groupCount (7), eight calls in all, and optional groups that
     * did not match pass null to set.
     */
    private void initFromUrl(String url) {
        Pattern r = Pattern.compile(PATTERN);
        Matcher m = r.matcher(url);
        if (m.find()) {
            for (int i = 0; i < m.groupCount() + 1; i++) {
                set(i, m.group(i));
            }
        }
    }

    /**
     * List Files
     * @param remotePath remote directory to list
     * @return file names, or null if the directory is empty or on error
     */
    public synchronized String[] listFiles(String remotePath) {
        try {
            this.openConnect();
            FTPFile[] ftpfileArr = ftpClient.listFiles(remotePath);
            if (ftpfileArr.length == 0) {
                this.closeConnect();
                return null;
            }
            ArrayList<String> nameList = new ArrayList<>();
            for (FTPFile ftpFile : ftpfileArr) {
                nameList.add(ftpFile.getName());
            }
            this.closeConnect();
            if (nameList.size() > 0) {
                return nameList.toArray(new String[nameList.size()]);
            } else {
                return new String[]{};
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits ftpFileFullPath at its last '/', so "/DCIM/a.mp4" gives the directory "/DCIM/" and
     * the name "a.mp4". It then lists that directory and returns the entry whose name equals the
     * file name; if several entries match, the last one wins. It returns null when no URL has
     * matched yet, when the listing is empty, when no entry matches or on an IOException.
     */
    public FTPFile getFile() {
        if (ftpFileFullPath == null) {
            Log.i(TAG, "url does not contain ftp file path :" + mUrl);
            return null;
        }

        try {
            openConnect();
            String pathName = ftpFileFullPath.substring(0, ftpFileFullPath.lastIndexOf('/') + 1);
            String fileName = ftpFileFullPath.substring(ftpFileFullPath.lastIndexOf('/') + 1);

            FTPFile[] ftpfileArr = ftpClient.listFiles(pathName);
            if (ftpfileArr.length == 0) {
                Log.w(TAG, "remote path not found: " + pathName);
                closeConnect();
                return null;
            }
            FTPFile file = null;
            for (FTPFile ftpFile : ftpfileArr) {
                if (ftpFile.getName().equals(fileName)) {
                    file = ftpFile;
                }
            }
            if (file == null) {
                Log.w(TAG, "remote file not found: " + ftpFileFullPath);
                closeConnect();
                return null;
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getSubPath() {
        return ftpFileFullPath;
    }

    /**
     * Uploading single
     * @param singleFile -> upload single
     * @param remotePath -> FTP remote directory
     * @param uploadProgressListener -> receives the upload steps
     */
    public void uploadFile(File singleFile, String remotePath, UploadProgressListener uploadProgressListener) throws IOException {
        uploadBeforeOperate(remotePath, uploadProgressListener);
        boolean flag;
        flag = uploadingSingle(singleFile, uploadProgressListener);
        if (flag) {
            uploadProgressListener.onUploadProgress("FTP_UPLOAD_SUCCESS", 0, singleFile);
        } else {
            uploadProgressListener.onUploadProgress("FTP_UPLOAD_FAIL", 0, singleFile);
        }
        uploadAfterOperate(uploadProgressListener);
    }

    /**
     * Uploading multiple
     * @param filess -> upload files
     * @param remotePath -> FTP remote directory
     * @param uploadProgressListener -> receives the upload steps
     */
    public void uploadFiles(LinkedList<File> filess, String remotePath, UploadProgressListener uploadProgressListener) throws IOException {
        uploadBeforeOperate(remotePath, uploadProgressListener);
        boolean flag;
        for (File file : filess) {
            flag = uploadingSingle(file, uploadProgressListener);
            if (flag) {
                uploadProgressListener.onUploadProgress("FTP_UPLOAD_SUCCESS", 0, file);
            } else {
                uploadProgressListener.onUploadProgress("FTP_UPLOAD_FAIL", 0, file);
            }
        }
        uploadAfterOperate(uploadProgressListener);
    }

    /**
     * Stores the file under its bare local name, so its remote location is the working directory
     * that uploadBeforeOperate selected. buffIn is closed here because ProgressInputStream.close
     * does not close the stream it wraps.
     */
    private boolean uploadingSingle(File localFile, UploadProgressListener uploadProgressListener) throws IOException {
        boolean flag;
        BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(localFile));
        ProgressInputStream progressInput = new ProgressInputStream(buffIn, uploadProgressListener, localFile);
        flag = ftpClient.storeFile(localFile.getName(), progressInput);
        buffIn.close();
        return flag;
    }

    private void uploadAfterOperate(UploadProgressListener uploadProgressListener) throws IOException {
        this.closeConnect();
        uploadProgressListener.onUploadProgress("FTP_DISCONNECT_SUCCESS", 0, null);
    }

    /**
     * A failed connect is reported as FTP_CONNECT_FAIL and then thrown, so no upload follows.
     */
    private void uploadBeforeOperate(String remotePath, UploadProgressListener uploadProgressListener) throws IOException {
        try {
            this.openConnect();
            uploadProgressListener.onUploadProgress("FTP_CONNECT_SUCCESSS", 0, null);
        } catch (IOException e) {
            e.printStackTrace();
            uploadProgressListener.onUploadProgress("FTP_CONNECT_FAIL", 0, null);
            throw e;
        }
        // Stream mode sends the file as a plain byte stream over the data connection.
        ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
        ftpClient.makeDirectory(remotePath);
        ftpClient.changeWorkingDirectory(remotePath);
    }

    /**
     * Wraps the upload source so the listener sees how many bytes storeFile has pulled so far. The
     * listener is called from inside storeFile, on the thread doing the upload.
     */
    private class ProgressInputStream extends InputStream {
        private static final int TEN_KILOBYTES = 1024 * 10;

        private InputStream inputStream;
        private long progress;
        private long lastUpdate;
        private boolean closed;
        private UploadProgressListener listener;
        private File localFile;

        public ProgressInputStream(InputStream inputStream, UploadProgressListener listener, File file) {
            this.inputStream = inputStream;
            progress = 0;
            lastUpdate = 0;
            this.listener = listener;
            localFile = file;
            closed = false;
        }

        @Override
        public int read() throws IOException {
            return incrementCounterAndUpdateDisplay(inputStream.read());
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return incrementCounterAndUpdateDisplay(inputStream.read(buffer, offset, length));
        }

        @Override
        public void close() throws IOException {
            super.close();
            if (closed) {
                throw new IOException("already closed");
            }
            closed = true;
        }

        /**
         * progress is cumulative for the current file. lastUpdate holds the byte count at the last
         * report, or 0 before the first one.
         */
        private int incrementCounterAndUpdateDisplay(int increment) {
            if (increment > 0) {
                progress += increment;
            }
            lastUpdate = maybeUpdateDisplay(progress, lastUpdate);
            return increment;
        }

        // Reports progress once more than 10 KB have been read since the last report
        private long maybeUpdateDisplay(long progress, long lastUpdate) {
            // With 4096-byte reads, progress reaches 12288 after three reads; 12288 minus 0
            // exceeds 10240, so a report goes out. The next one comes at 24576, when the delta is
            // again over 10240.
            final long delta = progress - lastUpdate;
            if (delta > TEN_KILOBYTES) {
                listener.onUploadProgress("FTP_UPLOAD_LOADING", progress, localFile);
                return progress;
            }
            return lastUpdate;
        }
    }

    /**
     * Runs connect, lookup, local preparation, copy and completion in order, checking for
     * cancellation before each step after connecting and on every read. The listener may be null.
     * It returns true only when the server confirms the transfer with completePendingCommand.
     * Being synchronized, it cannot overlap listFiles, but cancelDownload can still reach it
     * because that method takes no lock.
     */
    public synchronized boolean downloadFile(String remote, String local, DownLoadProgressListener listener) throws Exception {
        if (mDownloadCancel) {
            mDownloadCancel = false;
            if (listener != null) {
                listener.onDownLoadProgress("FTP_DOWN_CANCEL", 0, 0, null);
            }
            return false;
        }

        try {
            this.openConnect();
            if (listener != null) {
                listener.onDownLoadProgress("FTP_CONNECT_SUCCESSS", 0, 0, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onDownLoadProgress("FTP_CONNECT_FAIL", 0, 0, null);
            }
            return false;
        }

        // The remote path is split at its last '/'; a path with no '/' gives an empty directory
        // and uses the whole string as the file name.
        String pathName = remote.substring(0, remote.lastIndexOf('/') + 1);
        String fileName = remote.substring(remote.lastIndexOf('/') + 1);

        FTPFile[] ftpfileArr = ftpClient.listFiles(pathName);
        if (ftpfileArr.length == 0) {
            if (listener != null) {
                listener.onDownLoadProgress("FTP_FILE_NOTEXISTS", 0, 0, null);
            }
            this.closeConnect();
            Log.w(TAG, "Download: remote path not found: " + pathName);
            return false;
        }

        FTPFile file = null;
        for (FTPFile ftpFile : ftpfileArr) {
            if (ftpFile.getName().equals(fileName)) {
                file = ftpFile;
            }
        }
        if (file == null) {
            if (listener != null) {
                listener.onDownLoadProgress("FTP_FILE_NOTEXISTS", 0, 0, null);
            }
            this.closeConnect();
            Log.w(TAG, "Download: remote file not found: " + remote);
            return false;
        }

        if (mDownloadCancel) {
            mDownloadCancel = false;
            if (listener != null) {
                listener.onDownLoadProgress("FTP_DOWN_CANCEL", 0, 0, null);
            }
            this.closeConnect();
            return false;
        }

        // local must contain a '/'; otherwise lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. Missing parent directories are created.
        File f = new File(local.substring(0, local.lastIndexOf('/')));
        if (!f.exists()) {
            f.mkdirs();
        }

        long totalSize = file.getSize();
        File localFile = new File(local);
        long localSize = 0;
        // Resume a partial download; a complete or larger local file is downloaded again
        if (localFile.exists()) {
            localSize = localFile.length();
            if (localSize >= totalSize) {
                localFile.delete();
                localSize = 0;
            }
        }

        if (mDownloadCancel) {
            mDownloadCancel = false;
            if (listener != null) {
                listener.onDownLoadProgress("FTP_DOWN_CANCEL", totalSize, 0, null);
            }
            this.closeConnect();
            return false;
        }

        // step is one percent of the remote size. For example, a file of 10,000,000 bytes gives a
        // step of 100,000, so nowProcess is the whole percentage of the remote size transferred in
        // this run. totalTransferred leaves out bytes resumed from an earlier run.
        long totalTransferred = 0;
        long step = totalSize / 100;
        long process = 0;
        if (listener != null) {
            listener.onDownLoadProgress("FTP_DOWN_LOADING", totalSize, 0, localFile.getName());
        }
        Log.i(TAG, "Download to " + local);
        int unitTransferred = 0;
        long nowProcess = 0;

        // The file is opened in append mode and the server is told to start at localSize, so the
        // two stay aligned. For example, with a 1000-byte remote file and 400 local bytes, the
        // transfer starts at byte 400 and appends the remaining 600.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(localFile, true));
        ftpClient.setRestartOffset(localSize);

        InputStream in = new BufferedInputStream(ftpClient.retrieveFileStream(remote));
        byte[] bytes = new byte[2048];
        int c;
        try {
            while ((c = in.read(bytes)) != -1) {
                // On cancel, the bytes from the current read are not written, and the loop exits
                // to the cleanup below.
                if (mDownloadCancel) {
                    break;
                }
                out.write(bytes, 0, c);
                totalTransferred += c;
                // Report at most every 200 reads, and only when the percentage changed
                unitTransferred = (unitTransferred + 1) % 200;
                if (unitTransferred == 0) {
                    nowProcess = totalTransferred / step;
                    if (nowProcess != process) {
                        if (listener != null) {
                            listener.onDownLoadProgress("FTP_DOWN_LOADING", totalSize, totalTransferred, localFile.getName());
                        }
                        process = nowProcess;
                    }
                }
            }
        } catch (IOException e) {
            // A refused transfer (no data stream, so the first read fails) or a failed read or
            // write: nothing is left open.
            out.close();
            in.close();
            ftpClient.disconnect();
            throw e;
        }
        // This final report is sent whether the loop ended at end of stream or by cancellation.
        if (listener != null) {
            listener.onDownLoadProgress("FTP_DOWN_LOADING", totalSize, totalTransferred, localFile.getName());
        }

        out.flush();
        out.close();
        in.close();
        boolean success = false;
        // A cancelled download deletes the whole local file, including bytes kept from an earlier
        // resumed attempt, and does not call completePendingCommand.
        if (mDownloadCancel) {
            mDownloadCancel = false;
            if (localFile.exists()) {
                localFile.delete();
            }
            if (listener != null) {
                listener.onDownLoadProgress("FTP_DOWN_CANCEL", totalSize, totalTransferred, localFile.getName());
            }
        } else {
            // completePendingCommand reads the server's final reply for the transfer; it must come
            // after the data stream is closed.
            if (ftpClient.completePendingCommand()) {
                if (listener != null) {
                    listener.onDownLoadProgress("FTP_DOWN_SUCCESS", totalSize, totalTransferred, localFile.getName());
                }
                success = true;
            } else {
                if (listener != null) {
                    listener.onDownLoadProgress("FTP_DOWN_FAIL", totalSize, totalTransferred, localFile.getName());
                }
                success = false;
            }
        }
        this.closeConnect();
        if (listener != null) {
            listener.onDownLoadProgress("FTP_DISCONNECT_SUCCESS", 0, 0, null);
        }
        return success;
    }

    /**
     * No lock is needed because the flag is volatile; downloadFile sees it at its next check.
     */
    public void cancelDownload() {
        mDownloadCancel = true;
    }

    /**
     * The listener must be non-null. A non-empty listing of pathName serves as the existence
     * check, and deleteFile then removes that exact path. When the listing is empty, the method
     * reports FTP_FILE_NOTEXISTS and returns.
     */
    public void deleteFile(String pathName, DeleteFileProgressListener deleteFileProgressListener) throws Exception {
        try {
            this.openConnect();
            deleteFileProgressListener.onDeleteProgress("FTP_CONNECT_SUCCESSS");
        } catch (IOException e) {
            e.printStackTrace();
            deleteFileProgressListener.onDeleteProgress("FTP_CONNECT_FAIL");
            return;
        }
        FTPFile[] ftpfileArr = ftpClient.listFiles(pathName);
        if (ftpfileArr.length == 0) {
            deleteFileProgressListener.onDeleteProgress("FTP_FILE_NOTEXISTS");
            return;
        }
        boolean deleteSuccess = ftpClient.deleteFile(pathName);
        if (deleteSuccess) {
            deleteFileProgressListener.onDeleteProgress("FTP_DELETEFILE_SUCCESS");
        } else {
            deleteFileProgressListener.onDeleteProgress("FTP_DELETEFILE_FAIL");
        }
        this.closeConnect();
        deleteFileProgressListener.onDeleteProgress("FTP_DISCONNECT_SUCCESS");
    }

    /**
     * Order matters: the control encoding is set before connect, and the connect and login reply
     * codes are each checked before the next command. Passive mode makes the client open the data
     * connections. Binary type keeps the bytes unchanged, and the final change to "/" gives
     * relative paths a fixed base. Binding uses local port 0, so the system picks any free port.
     */
    public void openConnect() throws IOException {
        ftpClient.setControlEncoding("UTF-8");
        InetAddress localWlanIpv4;
        localWlanIpv4 = getWlanInetAddress();
        // Bind to the WLAN interface when there is one
        if (localWlanIpv4 != null) {
            ftpClient.connect(this.hostName, this.serverPort, localWlanIpv4, 0);
        } else {
            ftpClient.connect(this.hostName, this.serverPort);
        }
        int reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftpClient.disconnect();
            throw new IOException("connect fail: " + reply);
        }
        ftpClient.login(this.userName, this.password);
        reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftpClient.disconnect();
            throw new IOException("login fail: " + reply);
        }
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
        ftpClient.changeWorkingDirectory("/");
    }

    /**
     * Logs out before dropping the socket, so the server sees an orderly end of the session.
     */
    public void closeConnect() throws IOException {
        if (ftpClient != null) {
            ftpClient.logout();
            ftpClient.disconnect();
        }
    }

    /**
     * Returns the first IPv4 address of the first interface in enumeration order whose name starts
     * with "wlan" and has one. It returns null when there is no such address or when listing the
     * interfaces throws a SocketException.
     */
    private static InetAddress getWlanInetAddress() {
        try {
            Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
            if (niEnum != null) {
                while (niEnum.hasMoreElements()) {
                    NetworkInterface ni = niEnum.nextElement();
                    String name = ni.getName();
                    if (name.startsWith("wlan")) {
                        Enumeration<InetAddress> ipEnum = ni.getInetAddresses();
                        if (ipEnum != null) {
                            while (ipEnum.hasMoreElements()) {
                                InetAddress ia = ipEnum.nextElement();
                                if (ia instanceof Inet4Address) {
                                    return ia;
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException se) {
            se.printStackTrace();
        }
        return null;
    }

    /**
     * uploadSize is the cumulative byte count of the current file for FTP_UPLOAD_LOADING and 0 for
     * the other steps; file is null for the connection steps.
     */
    public interface UploadProgressListener {
        /*
        FTP_CONNECT_SUCCESSS, FTP_CONNECT_FAIL, FTP_DISCONNECT_SUCCESS
        FTP_UPLOAD_LOADING, FTP_UPLOAD_SUCCESS, FTP_UPLOAD_FAIL
        */
        void onUploadProgress(String currentStep, long uploadSize, File file);
    }

    /**
     * transferred counts only the bytes of the current run, not any resumed local part. filename
     * is the local file's name, or null for the connection, missing-file and early-cancel steps.
     */
    public interface DownLoadProgressListener {
        /*
        FTP_CONNECT_SUCCESSS, FTP_CONNECT_FAIL, FTP_DISCONNECT_SUCCESS
        FTP_FILE_NOTEXISTS, FTP_DOWN_CANCEL, FTP_DOWN_FAIL, FTP_DOWN_LOADING, FTP_DOWN_SUCCESS
        total, current
        */
        void onDownLoadProgress(String currentStep, long totalSize, long transferred, String filename);
    }

    public interface DeleteFileProgressListener {
        /*
        FTP_CONNECT_SUCCESSS, FTP_CONNECT_FAIL, FTP_DISCONNECT_SUCCESS
        FTP_FILE_NOTEXISTS, FTP_DELETEFILE_SUCCESS, FTP_DELETEFILE_FAIL
        */
        void onDeleteProgress(String currentStep);
    }
}
