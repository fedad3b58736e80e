/*
 * Runs an SFTP version 3 session over a single SSH channel. Each operation builds a request
 * message, sends it as subsystem data on the stored channel through the message processor's
 * sender, and then reads the next packet from the cached transport input stream and decodes it
 * with processChannelData. The exchange is strictly one request and then one reply, so nothing
 * else may read the same transport stream between a send and its receive. startFileTransfer
 * negotiates version 3 first. put, get and ls build on the single-message helpers and close any
 * handle they opened in a finally block, while transfer progress goes into one static field that
 * all instances share.
 */
package oracle.xdo.delivery.ssh2.sftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHConstants;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.connection.ConnectionClient;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelWindowAdjust;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpAttributes;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpClose;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpData;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpFSetStat;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpHandle;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpInit;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpLstat;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpMkdir;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpName;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpOpen;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpOpenDir;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpReadDir;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpReadFile;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpReadLink;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpRealPath;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpRemove;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpRename;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpRmdir;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpSetStat;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpStatus;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpVersion;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpWriteFile;
import oracle.xdo.delivery.ssh2.sftp.messages.SshSymLink;
import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger64;

/**
 * This class implements the functionalities of the SFTP Protocol.
 *
 * <p>
 * The implementation of this protocol is a simple client implementation that can communicate with
 * an SFTP server.
 *
 */
public class SftpClient
    implements SSHConstants
{

    /**
     * Creates a new instance of SftpClient.
     */
    public SftpClient(MessageProcessor pMessageProcessor, ConnectionClient pClient,
                      int pChannelNum)
    {
        // Keeps the processor, channel number and connection client, and caches the transport
        // stream pair once, so every later send and receive in this class goes through the same
        // two streams.
        mMessageProcessor         = pMessageProcessor;
        mChannelID                = pChannelNum;
        mConnectionClient         = pClient;

        mSftpClientInputStream    = mMessageProcessor.getTransportProtocolInputStream();
        mSftpClientOutputStream    = mMessageProcessor.getTransportProtocolOutputStream();
    }

    /**
     * Blocks for the next packet on the transport input, as returned by readEncryptedMessage, and
     * hands back the raw bytes, which still need processChannelData to become a message. The read
     * is not matched to any request id, so the caller must know which reply comes next.
     */
    public byte[] receiveMessage()
                          throws Exception
    {
        byte[] result = mMessageProcessor.readEncryptedMessage(mSftpClientInputStream);

        return result;
    }

    /**
     * Sends an open-directory request and waits for its reply. It returns the handle bytes when
     * the reply is SSH_FXP_HANDLE. Any other reply is logged and gives null, which ls treats as no
     * listing.
     */
    public byte[] openDir(UnsignedInteger32 pReqID, String pAbsolutePath)
                   throws Exception
    {
        SshFxpOpenDir openDir = new SshFxpOpenDir(pReqID, pAbsolutePath);
        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               openDir.constructByteArray()
                                                      .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] result = receiveMessage();
        ByteArrayReader          bar   = new ByteArrayReader(result);
        SSHMessage               msg   =
            mMessageProcessor.processChannelData(bar);

        if (msg.getMessageType() == SSH_FXP_HANDLE) {
            return ((SshFxpHandle)msg).getHandle();
        }

        DeliveryUtil.log(this, "Unknown msg with ID " + msg.getMessageType() + " caught", 1, null);

        return null;
    }

    /**
     * Only sends the read-directory request for a handle given as a String. The reply stays on the
     * stream, so the caller must call receiveMessage next, as ls does.
     */
    public void readDir(UnsignedInteger32 pReqID, String pFileHandle)
                 throws Exception
    {
        SshFxpReadDir readDirMsg =
            new SshFxpReadDir(pReqID, pFileHandle);
        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               readDirMsg.constructByteArray()
                                                         .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);
    }

    /**
     * Only sends a read request for pLength bytes at byte offset pOffset of an open handle. The
     * data or status reply has to be collected by the caller with receiveMessage, as get does.
     */
    public void readFile(UnsignedInteger32 pReqID, byte[] pFileHandle,
                         UnsignedInteger64 pOffset,
                         UnsignedInteger32 pLength)
                  throws Exception
    {
        DeliveryUtil.log(this, "** Offset : " + pOffset.longValue() + "  Length : " + pLength.longValue(), 1, null);

        SshFxpReadFile readFileMsg =
            new SshFxpReadFile(pReqID, pFileHandle, pOffset, pLength);
        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               readFileMsg.constructByteArray()
                                                          .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);
    }

    /**
     * Only sends a write of the whole pData array at offset pOffset. The put methods read and
     * check the reply right after each call, which keeps exactly one write outstanding at a time.
     */
    public void writeFile(UnsignedInteger32  pReqID, byte[] pFileHandle,
                           UnsignedInteger64 pOffset, byte[] pData)
                    throws Exception
    {
        DeliveryUtil.log(this, "** Offset : " + pOffset.longValue() + "  Length : " + pData.length, 1, null);

        SshFxpWriteFile writeFileMsg =
            new SshFxpWriteFile(pReqID, pFileHandle, pOffset, pData);
        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               writeFileMsg.constructByteArray()
                                                           .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);
    }

    /**
     * Opens a remote file, passing pMode through unchanged as the 32-bit SFTP open flags: 0x1A is
     * write, create and truncate for put, and 1L is read for get. It returns the handle bytes from
     * an SSH_FXP_HANDLE reply. A status or any other reply is logged and gives null, and callers
     * use that null to try a fallback or to throw.
     */
    public byte[] openFile(UnsignedInteger32 pRequestId,
                           String pRemoteFileName, long pMode)
                    throws Exception
    {
        DeliveryUtil.log(this, "Mode is " + pMode, 1, null);

        FileAttributes attrs = new FileAttributes();
        // 0755 is an octal literal, 493 decimal, which is the permission pattern rwxr-xr-x.
        attrs.setPermissions(new UnsignedInteger32(0755));

        SshFxpOpen openMsg =
            new SshFxpOpen(pRequestId, pRemoteFileName,
                           new UnsignedInteger32(pMode), attrs);

        byte[]             msgData = openMsg.constructByteArray().toByteArray();

        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               openMsg.constructByteArray()
                                                      .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream,
                                               true);

        byte[] result = receiveMessage();
        ByteArrayReader          bar   = new ByteArrayReader(result);
        SSHMessage               msg   =
            mMessageProcessor.processChannelData(bar);

        if (msg.getMessageType() == SSH_FXP_HANDLE) {
            return ((SshFxpHandle)msg).getHandle();
        }

        DeliveryUtil.log(this, "Unknown msg with ID " + msg.getMessageType() + " caught", 1, null);

        return null;
    }

    /**
     * Creates or empties the local file pLocalFile first, then opens the remote file with pMode
     * and a new FileAttributes object. It returns the handle bytes on a handle reply, or logs and
     * returns null otherwise. The local file stays created and truncated whatever the remote
     * outcome.
     */
    public byte[] openFileForWriting(UnsignedInteger32 pRequestId,
                                     String pRemoteFileName,
                                     String pLocalFileName, long pMode)
                              throws Exception
    {
        BufferedOutputStream out =
            new BufferedOutputStream(new FileOutputStream(pLocalFileName));
        // Opening a FileOutputStream creates the file or truncates it to zero length, and closing
        // it at once releases the descriptor before the remote round trip.
        out.close();
        FileAttributes attribs = new FileAttributes();
        attribs.setPermissions("rwxrwxrwx");

        SshFxpOpen openMsg =
            new SshFxpOpen(pRequestId, pRemoteFileName,
                           new UnsignedInteger32(pMode), new FileAttributes())
            ;

        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               openMsg.constructByteArray()
                                                      .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream,
                                               true);

        byte[] result = receiveMessage();
        ByteArrayReader          bar   = new ByteArrayReader(result);
        SSHMessage               msg   =
            mMessageProcessor.processChannelData(bar);

        if (msg.getMessageType() == SSH_FXP_HANDLE) {
            return ((SshFxpHandle)msg).getHandle();
        }

        DeliveryUtil.log(this, "Unknown msg with ID " + msg.getMessageType() + " caught", 1, null);

        return null;
    }

    /**
     * Sends an SshFxpLstat request for pPath and returns the decoded reply without checking its
     * type, so the caller has to branch on getMessageType. put only logs the attributes when the
     * reply is SSH_FXP_ATTRS.
     */
    public SSHMessage stat(UnsignedInteger32 pReqID, String pPath,
                           UnsignedInteger32 pStatFlags)
                    throws Exception
    {
        SshFxpLstat fStatMsg =
            new SshFxpLstat(pReqID, pPath, pStatFlags);
        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               fStatMsg.constructByteArray()
                                                       .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] result = receiveMessage();
        // ISO-8859-1 maps every byte value to exactly one character, so the binary reply can be
        // logged without any decoding errors.
        DeliveryUtil.log(this, "Result is " + (new String(result, "ISO-8859-1")), 1, null);

        ByteArrayReader          bar   = new ByteArrayReader(result);
        SSHMessage               msg   =
            mMessageProcessor.processChannelData(bar);

        return msg;
    }

    /**
     * Sends a make-directory request with the given attributes and consumes the reply through
     * processChannelData, so the reply is not left for the next read. The decoded message is
     * discarded, so the caller gets no sign here of whether the directory was created.
     */
    public void mkdir(UnsignedInteger32 pReqID, String pPath,
                      FileAttributes pAttrs)
               throws Exception
    {
        SshFxpMkdir mkdirMsg = new SshFxpMkdir(pReqID, pPath, pAttrs);
        DeliveryUtil.log(this, "Preparing mkdir msg", 1, null);

        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               mkdirMsg.constructByteArray()
                                                       .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] result = receiveMessage();
        DeliveryUtil.log(this, "Mkdir Msg received is " + (new String(result, "ISO-8859-1")), 1, null);

        ByteArrayReader msgData = new ByteArrayReader(result);
        mMessageProcessor.processChannelData(msgData);
    }

    /**
     * Sends a remove-directory request and reads its reply only to log the raw bytes. The reply is
     * never decoded, so to the caller a success and a failure look the same.
     */
    public void rmdir(UnsignedInteger32 pReqID, String pPath)
               throws Exception
    {
        SshFxpRmdir rmdirMsg = new SshFxpRmdir(pReqID, pPath);
        DeliveryUtil.log(this, "Preparing rmdir msg", 1, null);
        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               rmdirMsg.constructByteArray()
                                                       .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] result = receiveMessage();
        DeliveryUtil.log(this, "Msg received is " + (new String(result, "ISO-8859-1")), 1, null);
    }

    /**
     * Uploads a local file. It stats the remote path, opens it with write, create and truncate,
     * falls back to a plain write open, and then sends chunks at increasing offsets. It waits for
     * each write's status reply and checks it before the next write, and it closes the local
     * stream and the remote handle in finally even when a write fails.
     */
    public void put(UnsignedInteger32 pReqID, String pRemoteFile, String pLocalFile)
             throws Exception
    {
        // Starts as null so the finally block sends a close only when an open actually returned a
        // handle.
        byte[] handle        = null;
        BufferedInputStream bIn = null;
        // Declared outside the try because the finally block derives the close request id pReqID +
        // numIterations + 3 from it, one past the last possible write id.
        int    numIterations = 0;

        try {
            // The stat uses pReqID itself. Its reply only feeds a log message, and the upload goes
            // ahead whether or not the file exists.
            SSHMessage msg = stat(pReqID, pRemoteFile, new UnsignedInteger32(0));
            FileAttributes attrs = null;

            if (msg.getMessageType() == SSH_FXP_ATTRS) {
                attrs = ((SshFxpAttributes)msg).getAttributes();
                DeliveryUtil.log(this, "File Exists and its attributes are " + attrs, 1, null);
            }


            // Request ids follow a fixed layout. pReqID is the stat, +1 the create-open, +2 the
            // retry-open, +3+i each write, and +numIterations+3 the close. The mode is
            // OPEN_WRITE|OPEN_CREATE|OPEN_TRUNCATE = 0x1A, so an existing longer file is cut to
            // the written length.
            handle =
                    openFile(new UnsignedInteger32(pReqID.intValue() + 1),
                             pRemoteFile,
                             OPEN_WRITE | OPEN_CREATE | OPEN_TRUNCATE);

            // A null handle means the truncating open got a reply other than a handle.
            if (handle == null) {
                DeliveryUtil.log(this, "File already exists. Trying to open in update mode", 1, null);

                // The retry opens for writing only, reusing the handle the server grants.
                handle =
                        openFile(new UnsignedInteger32(pReqID.intValue() + 2), pRemoteFile,
                                 OPEN_WRITE);

                if (handle == null) {
                    DeliveryUtil.log(this, "File cannot be opened. Bailing out....", 4, null);

                    // No handle is held at this point, so the finally block sends no close.
                    throw new SshException("File cannot be opened: " + pRemoteFile);
                }
            }


            File inFile = new File(pLocalFile);
            // File.length returns 0 for a missing file. The FileInputStream below then throws
            // FileNotFoundException, and the finally block still closes the remote handle that was
            // already opened.
            long fileSize = inFile.length();
            // Each write carries at most 16371 data bytes.
            int  chunkSize = 16371;

            byte[] inBuffer = null;
            // For a 40000-byte file this gives 40000 / 16371 = 2, plus 1, so 3 iterations sending
            // 16371, 16371 and 7258 bytes. An exact multiple such as 32742 also gives 3, and the
            // third read hits end of file and breaks. An empty file gives 1 iteration that writes
            // nothing, which leaves the remote file created and empty.
            numIterations = (int)(fileSize / chunkSize) + 1;
            DeliveryUtil.log(this, "File will be transferred in " + numIterations +
                             " iterations.", 1, null);

            bIn =
                new BufferedInputStream(new FileInputStream(inFile));

            byte[] result = null;

            int numRead = -1;

            long count = 0;

            // The write offset starts at 0 and advances only by the bytes actually read, so each
            // chunk lands directly after the previous one.
            UnsignedInteger64 countBytes = new UnsignedInteger64("0");

            for (int i = 0; i < numIterations; i++) {
                // Progress is the share of iterations started. For 3 iterations it reads 0, 0.33
                // and 0.67, and this loop never sets it to 1.0.
                mProgress = (double)i / (double)numIterations;
                DeliveryUtil.log(this, "Progress is now " + mProgress, 1, null);

                inBuffer = new byte[chunkSize];
                // A fresh buffer is allocated each pass, and numRead tells how much of it holds
                // file data.
                numRead = bIn.read(inBuffer);

                // End of file reached (file size is a multiple of the chunk size)
                if (numRead == -1) {
                    break;
                }

                count += numRead;

                byte[] tempBuffer = null;

                // writeFile sends the whole array, so a short final chunk is copied into an
                // exact-length array. Otherwise the unused tail of inBuffer would be written as
                // extra zero bytes after the real data.
                if (numRead != chunkSize) {
                    tempBuffer = new byte[numRead];
                    System.arraycopy(inBuffer, 0, tempBuffer, 0, numRead);
                    writeFile(new UnsignedInteger32(pReqID.intValue() + i + 3), handle,
                              countBytes, tempBuffer);
                    tempBuffer = null;
                }
                else {
                    writeFile(new UnsignedInteger32(pReqID.intValue() + i + 3), handle,
                              countBytes, inBuffer);
                }

                // Exactly one reply is read for each write before the next write is sent, so
                // replies cannot be paired with the wrong request.
                result = receiveMessage();

                DeliveryUtil.log(this, (new String(result, "ISO8859-1")), 1, null);

                // A non-zero status throws SshException here, and the exception leaves the loop
                // through the finally block, which still closes the handle.
                checkWriteStatus(result, pRemoteFile);

                UnsignedInteger64 integer = countBytes;
                // The offset is advanced only after the write was acknowledged. With the
                // 40000-byte example the offsets are 0, 16371 and 32742, and the total ends at
                // 40000.
                countBytes    =
                        UnsignedInteger64.add(countBytes, numRead);

                DeliveryUtil.log(this, "Written " + (countBytes.longValue()) +
                                 " characters so far", 1, null);

                inBuffer  = null;
            }
        }
        finally {
            // The local stream is closed before the remote close, so it is released even if
            // closeHandle throws.
            if (bIn != null) {
                bIn.close();
            }

            // With pReqID 10 and 3 iterations, the writes use ids 13, 14 and 15 and the close uses
            // 16. ISO-8859-1 turns each handle byte into one char, so no byte is lost in the
            // String conversion.
            if (handle != null) {
                closeHandle(new UnsignedInteger32(pReqID.intValue() + numIterations + 3),
                            new String(handle, "ISO8859-1"));
            }
        }
    }

    /**
     * Uploads from a caller-supplied stream with the same open fallback and request-id layout as
     * the file version, but it keeps reading until end of stream instead of stopping after a
     * precomputed count. The caller's stream is wrapped and never closed here, so closing it stays
     * with the caller.
     */
    public void put(UnsignedInteger32 pReqID, String pRemoteFile,
                    InputStream pInputStream)
             throws Exception
    {
        byte[] handle        = null;
        int    numIterations = 0;

        try {
            SSHMessage msg = stat(pReqID, pRemoteFile, new UnsignedInteger32(0));
            FileAttributes attrs = null;

            if (msg.getMessageType() == SSH_FXP_ATTRS) {
                attrs = ((SshFxpAttributes)msg).getAttributes();
                DeliveryUtil.log(this, "File Exists and its attributes are " + attrs, 1, null);
            }

            handle =
                    openFile(new UnsignedInteger32(pReqID.intValue() + 1), pRemoteFile,
                             OPEN_WRITE | OPEN_CREATE | OPEN_TRUNCATE);

            if (handle == null) {
                DeliveryUtil.log(this, "File already exists. Trying to open in update mode", 1, null);

                handle =
                        openFile(new UnsignedInteger32(pReqID.intValue() + 2), pRemoteFile,
                                 OPEN_WRITE);

                if (handle == null) {
                    DeliveryUtil.log(this, "File cannot be opened. Bailing out....", 4, null);

                    throw new SshException("File cannot be opened: " + pRemoteFile);
                }
            }

            // available() only estimates the bytes readable without blocking, so the iteration
            // count is only an estimate, and the loop reads on until the stream ends.
            long fileSize = pInputStream.available();
            int  chunkSize = 16371;

            byte[] inBuffer = null;
            numIterations = (int)(fileSize / chunkSize) + 1;
            DeliveryUtil.log(this, "File will be transferred in " + numIterations +
                             " iterations.", 1, null);

            // The wrapper reads from pInputStream in blocks of its own, so the caller should not
            // read the stream in parallel.
            BufferedInputStream bIn = new BufferedInputStream(pInputStream);

            byte[] result = null;

            int numRead = -1;

            long count = 0;

            UnsignedInteger64 countBytes = new UnsignedInteger64("0");

            // This loop has no bound and ends only when a read returns -1 or something throws.
            for (int i = 0; ; i++) {
                // Raises the count so that the close id stays past the last write id. After writes
                // with i up to 4, the value is at least 5, so the close id pReqID + numIterations
                // + 3 is greater than the last write id pReqID + 7.
                numIterations = Math.max(numIterations, i + 1);
                inBuffer = new byte[chunkSize];
                numRead = bIn.read(inBuffer);

                if (numRead == -1) {
                    // Returning from inside the try still runs the finally block, which closes the
                    // remote handle.
                    return;
                }

                count += numRead;
                // Progress is the ratio of bytes read to the available() estimate. It is a double
                // division, so an estimate of 0 yields Infinity instead of an exception, and an
                // underestimate pushes the value above 1.0.
                mProgress = (double)count / (double)fileSize;

                byte[] tempBuffer = null;

                // As in the file version, a short chunk is copied to an exact-length array so that
                // no stale buffer bytes are sent.
                if (numRead != chunkSize) {
                    DeliveryUtil.log(this, "Num Chars in last iteration will be " + numRead, 1, null);

                    tempBuffer = new byte[numRead];
                    System.arraycopy(inBuffer, 0, tempBuffer, 0, numRead);
                    writeFile(new UnsignedInteger32(pReqID.intValue() + i + 3), handle,
                              countBytes, tempBuffer);
                    tempBuffer = null;
                }
                else {
                    writeFile(new UnsignedInteger32(pReqID.intValue() + i + 3), handle,
                              countBytes, inBuffer);
                }

                result = receiveMessage();

                DeliveryUtil.log(this, (new String(result, "ISO8859-1")), 1, null);

                // A non-zero write status throws, and the finally block closes the handle with the
                // current numIterations.
                checkWriteStatus(result, pRemoteFile);

                UnsignedInteger64 integer = countBytes;
                countBytes    =
                        UnsignedInteger64.add(countBytes, numRead);

                DeliveryUtil.log(this, "Written " + count + " characters so far", 1, null);

                inBuffer  = null;
            }
        }
        finally {
            if (handle != null) {
                closeHandle(new UnsignedInteger32(pReqID.intValue() + numIterations + 3),
                            new String(handle, "ISO8859-1"));
            }
        }
    }

    /**
     * This method returns a List of files contained in the path represented as pAbsolutePath
     */
    public List ls(UnsignedInteger32 pReqID, String pAbsolutePath)
            throws Exception
    {
        // Lists one directory. It opens the directory with id pReqID, sends one read-directory
        // request with pReqID + 1, and returns the map keys from that one reply, then closes the
        // handle with pReqID + 2. Only the first reply is read, and null comes back when the open
        // fails or the reply is not SSH_FXP_NAME.
        byte[] handle = null;

        try {
            handle = openDir(pReqID, pAbsolutePath);

            if (handle == null) {
                return null;
            }

            // openDir returned bytes but readDir takes a String, so ISO-8859-1 keeps the
            // conversion one char per byte.
            readDir(new UnsignedInteger32(pReqID.intValue() + 1),
                    new String(handle, "ISO-8859-1"));

            byte[]          result  = receiveMessage();
            ByteArrayReader    bar     = new ByteArrayReader(result);
            SSHMessage         msg     =
                    mMessageProcessor.processChannelData(bar);

            if ((msg == null) || (msg.getMessageType() != SSH_FXP_NAME)) {
                if (msg != null) {
                    DeliveryUtil.log(this, "Unknown msg with ID " + msg.getMessageType() + " caught", 1, null);
                }

                return null;
            }

            // The elements come out in the map's own key-set iteration order, and the Vector is
            // pre-sized to the map's size.
            Map dataMap = ((SshFxpName)msg).getLongFilenameMap();

            Vector fileList = new Vector(dataMap.size());

            fileList.addAll(dataMap.keySet());

            return fileList;
        }
        finally {
            // This runs after both the normal return and the null returns above, but only when the
            // directory was opened.
            if (handle != null) {
                closeHandle(new UnsignedInteger32(pReqID.intValue() + 2),
                            new String(handle, "ISO8859-1"));
            }
        }
    }

    /**
     * Sends a close for the handle and decodes the reply so that it does not remain on the stream.
     * The decoded message is not inspected, so a failed close does not throw here.
     */
    public void closeHandle(UnsignedInteger32 pReqID, String pHandle)
                     throws Exception
    {
        SshFxpClose closeMsg =
            new SshFxpClose(pReqID, pHandle);
        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               closeMsg.constructByteArray()
                                                       .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] result  = receiveMessage();

        ByteArrayReader    msgData = new ByteArrayReader(result);
        SSHMessage         msg     =
            mMessageProcessor.processChannelData(msgData);
    }

    /**
     * Downloads a remote file. It stats the file for its size, opens it for reading, enlarges the
     * channel window, and then requests up to 16000 bytes at a time and appends each data reply to
     * the local file. A status or unexpected reply to the stat returns before any local file is
     * created. A status reply while reading, such as end of file, ends the loop, and the handle
     * and local stream are closed in finally.
     */
    public void get(UnsignedInteger32 pReqID, String pRemoteFile,
                    String pLocalFile)
             throws Exception
    {
        byte[] handle        = null;
        // long because it is computed from a 64-bit file size. The close id is pReqID +
        // numIterations + 2.
        long   numIterations = 0;
        BufferedOutputStream bOut = null;

        try {
            // The stat request is built directly with id pReqID instead of calling stat.
            SshFxpLstat fStatMsg =
                new SshFxpLstat(pReqID, pRemoteFile, new UnsignedInteger32(0));

            DeliveryUtil.log(this, "Sending Stat msg", 1, null);
            mMessageProcessor.getMessageSender()
                             .sendSubsystemMessage(mChannelID,
                                                   fStatMsg.constructByteArray()
                                                           .toByteArray(),
                                                   mSftpClientInputStream,
                                                   mSftpClientOutputStream,
                                                   true);

            UnsignedInteger64  fileSize       = null;
            SshFxpAttributes fileAttributes = null;

            SSHMessage msg =
                mMessageProcessor.processChannelData(new ByteArrayReader(receiveMessage()));

            // Only an SSH_FXP_ATTRS reply supplies the size that drives the read loop and the
            // window adjustment.
            if (msg.getMessageType() == SSH_FXP_ATTRS) {
                fileAttributes = (SshFxpAttributes) msg;
                fileSize       =
                        ((SshFxpAttributes)fileAttributes).getAttributes()
                                                          .getSize();
            }
            else if (msg.getMessageType() == SSH_FXP_STATUS) {
                SshFxpStatus statusMsg = (SshFxpStatus)msg;
                DeliveryUtil.log(this, "Status msg with data [" + statusMsg.getErrorString() + "] caught.", 5, null);

                // The finally block still runs, but the handle and local stream are both null, so
                // nothing is closed.
                return;
            }
            else {
                DeliveryUtil.log(this, "Unexpected msg with ID " + msg.getMessageType() + " caught", 5, null);

                return;
            }

            // A missing local name falls back to the last element of the remote path. For example,
            // /out/report.pdf becomes report.pdf, relative to the process's working directory.
            if ((pLocalFile == null) || pLocalFile.equals("")) {
                pLocalFile = new File(pRemoteFile).getName();
            }

            int chunkSize  = 16000;

            DeliveryUtil.log(this, "File Size is " + fileSize, 1, null);
            // For a 40000-byte file this gives 2 + 1 = 3 reads of 16000, 16000 and 8000 bytes. For
            // exactly 32000 bytes it also gives 3, and the last read is shortened to 0 bytes.
            numIterations = (fileSize.longValue() / chunkSize) + 1;

            UnsignedInteger64 countBytes   =
                    new UnsignedInteger64("0");

            DeliveryUtil.log(this, "File will be transferred in " + numIterations +
                             " iterations", 1, null);

            byte[]            dataBytes = null;

            // Open the remote file for reading
            handle = openFile(new UnsignedInteger32(pReqID.intValue() + 1), pRemoteFile,
                              1L);

            if (handle == null) {
                throw new SshException("File cannot be opened: " + pRemoteFile);
            }

            // The local file is created or truncated only after the remote open succeeded.
            bOut =
                new BufferedOutputStream(new FileOutputStream(pLocalFile));

            DeliveryUtil.log(this, "Sending Window Adjust Message", 1, null);

            /*
            * After open request, send a window adjust request to increase the window size so that we can
            * receive all data in SFTP payload size
            */
            SshMsgChannelWindowAdjust windowAdjust =
                new SshMsgChannelWindowAdjust(new UnsignedInteger32(mChannelID),
                                              new UnsignedInteger32(fileSize.longValue() +
                                                                    12000L));

            // The window adjustment is sent with sendEncryptedMessage as a connection-layer
            // message rather than as subsystem data. The increment is the file size plus 12000,
            // for example 52000 for a 40000-byte file.
            mMessageProcessor.getMessageSender().sendEncryptedMessage(windowAdjust.constructByteArray(),
                                                                      mSftpClientInputStream,
                                                                      mSftpClientOutputStream, true);

            byte[] fileData     = null;
            UnsignedInteger32 length       =
                new UnsignedInteger32(chunkSize);
            // True after a pass that got an unexpected packet. While it is set, the next pass
            // sends no new read and only waits for the reply that is still pending.
            boolean replyPending = false;

            for (int i = 0; i < numIterations; i++) {
                // Progress is computed before each request from the bytes already written locally.
                mProgress = (countBytes).doubleValue() /
                            (fileSize.doubleValue());
                DeliveryUtil.log(this, "Progress is now " + mProgress, 1, null);
                DeliveryUtil.log(this, "***** Sending " + (i + 1) + " read request", 1, null);

                // Change the read length to avoid overshoot
                if ((countBytes.longValue() + length.longValue()) >
                        fileSize.longValue()) {
                    DeliveryUtil.log(this, "*** Changing Length", 1, null);
                    // For a 40000-byte file with 32000 bytes done, 32000 + 16000 exceeds 40000, so
                    // the length becomes 8000. The length is not set back afterwards.
                    length =
                            new UnsignedInteger32(fileSize.longValue() -
                                                  countBytes.longValue());
                    // Progress is reported as complete as soon as the final read is set up, before
                    // its data arrives.
                    mProgress = 1.0;
                }

                if (!replyPending) {
                    // The read ids run pReqID + i + 2, so the first read uses pReqID + 2, right
                    // after the open's pReqID + 1. Each read starts at the count of bytes already
                    // received.
                    readFile(new UnsignedInteger32(pReqID.intValue() + i + 2), handle, countBytes,
                             length);
                }

                replyPending = false;

                // Each pass consumes exactly one packet, whether it is data, a status or something
                // else.
                dataBytes = receiveMessage();

                final SSHMessage processedMsg     = mMessageProcessor.processChannelData(new ByteArrayReader(dataBytes));

                if ((processedMsg != null) && (processedMsg.getMessageType() == SSH_FXP_DATA)) {
                    fileData = ((SshFxpData)processedMsg).getData();
                    DeliveryUtil.log(this, "**Filedata Length is " + fileData.length, 1, null);

                    if (fileData == null) {
                        DeliveryUtil.log(null, "Nothing was read in this request. Issuing another request",
                                    1,null);
                    }
                    else {
                        UnsignedInteger64 integer = countBytes;
                        // The offset advances by the length actually returned, so a short reply
                        // makes the next request start exactly where the data ended.
                        countBytes    =
                                UnsignedInteger64.add(countBytes, fileData.length);

                        DeliveryUtil.log(this, "Data Size is " + fileData.length, 1, null);
                        DeliveryUtil.log(this, "Num of Bytes read are " + countBytes.longValue(), 1, null);

                        // Flushing after each chunk pushes the received data through to the file
                        // as it arrives.
                        bOut.write(fileData);
                        bOut.flush();
                    }
                }
                else if ((processedMsg != null) &&
                             ((processedMsg.getMessageType() == SSH_FXP_STATUS))) {
                    // A status reply ends the download early. The local stream is flushed and
                    // closed here, and the return still runs the finally block, which closes the
                    // handle.
                    String statusString = ((SshFxpStatus)processedMsg).getErrorString();
                    DeliveryUtil.log(this, "Error string is " + statusString, 1, null);
                    bOut.flush();
                    bOut.close();

                    return;
                }
                else {
                    DeliveryUtil.log(this, "Unknown msg with ID encountered. ", 1, null);
                    DeliveryUtil.log(this, "Data is " + (new String(dataBytes)), 1, null);
                    // An unexpected reply repeats this iteration without sending the read again,
                    // so the loop waits for the pending data or status reply.
                    replyPending = true;
                    // i-- cancels the loop's i++, so the same iteration runs again and the
                    // iteration count and request ids stay in line with the reads actually sent.
                    i--;
                }
            }

            bOut.close();
            DeliveryUtil.log(this, "File Size was " + fileSize, 1, null);
        }
        finally {
            if (bOut != null) {
                bOut.close();
            }

            if (handle != null) {
                // With pReqID 10 and 3 iterations, the reads use ids 12, 13 and 14 and the close
                // uses 15.
                closeHandle(new UnsignedInteger32(pReqID.intValue() + numIterations + 2),
                            new String(handle, "ISO8859-1"));
            }
        }
    }

    /**
     * Sets attributes on an already open handle. It reads and decodes the reply so the stream
     * stays in step, but only logs the reply's type and reports no outcome to the caller.
     */
    public void fSetStat(UnsignedInteger32  pReqID, byte[] pFileHandle,
                         FileAttributes pAttributes)
                  throws Exception
    {
        SshFxpFSetStat setStatMsg =
            new SshFxpFSetStat(pReqID, pFileHandle, pAttributes);

        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               setStatMsg.constructByteArray()
                                                         .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] result  = receiveMessage();

        ByteArrayReader    bar     = new ByteArrayReader(result);
        SSHMessage         msg     =
            mMessageProcessor.processChannelData(bar);

        if (msg != null) {
            DeliveryUtil.log(this, "Msg received is of type " + msg.getMessageType(), 1, null);
        }
    }

    /**
     * Sets attributes on a path rather than on a handle. As in fSetStat, the reply is consumed and
     * only its type is logged.
     */
    public void setStat(UnsignedInteger32 pReqID, String pFileName,
                        FileAttributes pAttributes)
                 throws Exception
    {
        SshFxpSetStat setStatMsg =
            new SshFxpSetStat(pReqID, pFileName, pAttributes);

        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               setStatMsg.constructByteArray()
                                                         .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] result  = receiveMessage();

        ByteArrayReader    bar     = new ByteArrayReader(result);
        SSHMessage         msg     =
            mMessageProcessor.processChannelData(bar);

        if (msg != null) {
            DeliveryUtil.log(this, "Msg received is of type " + msg.getMessageType(), 1, null);
        }
    }

    /**
     * Asks the server to resolve pPath, for example a relative path or ".", into the form the
     * server reports, and returns it as a String.
     */
    public String realPath(UnsignedInteger32 pReqID, String pPath)
                    throws Exception
    {
        SshFxpRealPath realPathMsg = new SshFxpRealPath(pReqID, pPath);

        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               realPathMsg.constructByteArray()
                                                          .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] result  = receiveMessage();
        DeliveryUtil.log(this, "Real Path Result is " + (new String(result, "ISO-8859-1")), 1, null);

        ByteArrayReader    bar      = new ByteArrayReader(result);
        SSHMessage         msg      =
            mMessageProcessor.processChannelData(bar);

        // The reply must be SSH_FXP_NAME, or the cast throws. The result is the first key of the
        // name map, so a single path /home/u stays "/home/u".
        String             response =
            String.valueOf(((SshFxpName)msg).getLongFilenameMap().keySet().iterator().next());

        DeliveryUtil.log(this, "Real Path Result is " + response, 1, null);

        return response;
    }

    /**
     * Sends a rename from pOldPath to pNewPath with pFlags passed through unchanged. The reply is
     * decoded only for logging, so the caller learns nothing about whether the rename worked.
     */
    public void rename(UnsignedInteger32 pReqID, String pOldPath,
                       String pNewPath, UnsignedInteger32 pFlags)
                throws Exception
    {
        SshFxpRename sshFxpRenameMsg =
            new SshFxpRename(pReqID, pOldPath, pNewPath, pFlags);

        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               sshFxpRenameMsg.constructByteArray()
                                                              .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] result  = receiveMessage();
        DeliveryUtil.log(this, "Rename Result is " + (new String(result, "ISO-8859-1")), 1, null);

        ByteArrayReader    bar     = new ByteArrayReader(result);
        SSHMessage         msg     =
            mMessageProcessor.processChannelData(bar);

        if (msg != null) {
            DeliveryUtil.log(this, "Message received is of type " + msg.getMessageType(), 1, null);
        }
    }

    /**
     * Sends a symbolic-link request with pLnPath and pRealPath in the order given to SshSymLink.
     * It returns true only when the status code is 0.
     */
    public boolean ln(UnsignedInteger32 pReqID, String pLnPath, String pRealPath)
               throws Exception
    {
        SshSymLink sysLinkMsg =
            new SshSymLink(pReqID, pLnPath, pRealPath);

        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               sysLinkMsg.constructByteArray()
                                                         .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] resultBytes  = receiveMessage();
        DeliveryUtil.log(this, "Create Link Result is " +
                         (new String(resultBytes, "ISO-8859-1")), 1, null);

        // The reply must be a status message, or the cast throws. Any status code other than
        // SSH_FX_OK (0) counts as failure.
        long result =
            ((SshFxpStatus)mMessageProcessor.processChannelData(new ByteArrayReader(resultBytes))).getStatusCode();

        if (result != 0) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Reads the target of a link and returns the toString form of the decoded SshFxpName. If the
     * server answers with a status instead, for example for a path that is not a link, the cast
     * throws ClassCastException.
     */
    public String readLn(UnsignedInteger32 pReqID, String pPath)
                  throws Exception
    {
        SshFxpReadLink readLnMsg = new SshFxpReadLink(pReqID, pPath);

        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               readLnMsg.constructByteArray()
                                                        .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] resultBytes  = receiveMessage();
        DeliveryUtil.log(this, "Read Link Result is " +
                         (new String(resultBytes, "ISO-8859-1")), 1, null);

        return ((SshFxpName)mMessageProcessor.processChannelData(new ByteArrayReader(resultBytes))).toString();
    }

    /**
     * Sends a remove-file request for pName. It returns true only for status 0, and any other
     * status gives false.
     */
    public boolean rm(UnsignedInteger32 pReqID, String pName)
               throws Exception
    {
        SshFxpRemove removeMsg = new SshFxpRemove(pReqID, pName);

        mMessageProcessor.getMessageSender()
                         .sendSubsystemMessage(mChannelID,
                                               removeMsg.constructByteArray()
                                                        .toByteArray(),
                                               mSftpClientInputStream,
                                               mSftpClientOutputStream, true);

        byte[] resultBytes  = receiveMessage();
        DeliveryUtil.log(this, "rm Result is " +
                         (new String(resultBytes, "ISO-8859-1")), 1, null);

        // The reply must be a status message, or the cast throws. Any status code other than
        // SSH_FX_OK (0) counts as failure.
        long result =
            ((SshFxpStatus)mMessageProcessor.processChannelData(new ByteArrayReader(resultBytes))).getStatusCode();

        if (result != 0) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Must run before any other request on the channel. It sends the init message and reads the
     * version reply directly through readEncryptedMessage, and if the reply is not a version
     * message the cast throws.
     */
    public boolean startFileTransfer()
                              throws Exception
    {
        // Send the SFTP init message with protocol version 3
        SshFxpInit fxpInitMessage = new SshFxpInit(3L);

        ByteArrayWriter baw     =
            fxpInitMessage.constructByteArray();
        byte[]             msgData = baw.toByteArray();

        mMessageProcessor.getMessageSender().sendSubsystemMessage(mChannelID, msgData, mSftpClientInputStream, mSftpClientOutputStream, true);

        msgData =
            mMessageProcessor.readEncryptedMessage(mSftpClientInputStream);

        ByteArrayReader    bar     = new ByteArrayReader(msgData);
        String             result  =
            ((SshFxpVersion)mMessageProcessor.processChannelData(bar)).getSshVersion()+"";

        // The version number is turned into text, so only 3 matches. A server offering 4, for
        // example, gives false.
        return result.equalsIgnoreCase("3");
    }

    /**
     * This method closes the channel object we are using for the SFTP process
     */
    public boolean close()
    {
        boolean res = false;

        try {
            // The channel is closed through the connection client, not by any SFTP message, and
            // open handles are not closed here. Any exception is logged and reported as false.
            mConnectionClient.closeChannel(mChannelID);
            return true;
        }
        catch (Exception ex) {
            DeliveryUtil.log(this, "Exception in closing", 5,
                              null);

            return false;
        }
    }

    /**
     * Throws when the reply to a write is a status other than SSH_FX_OK (0).
     */
    private void checkWriteStatus(byte[] pReply, String pRemoteFile)
                               throws Exception
    {
        // Decodes the write reply. A null or non-status reply passes without error, so only an
        // explicit non-zero status stops an upload.
        SSHMessage status = mMessageProcessor.processChannelData(new ByteArrayReader(pReply));

        if ((status != null) && (status.getMessageType() == SSH_FXP_STATUS) &&
                (((SshFxpStatus)status).getStatusCode() != 0)) {
            throw new SshException("Write failed: " + pRemoteFile);
        }
    }

    /**
     * Returns null for empty input. Otherwise it reads the type byte and the leading length and
     * padding fields only for logging, and it returns null on every path.
     */
    private SSHMessage processMessage(byte[] pData)
                               throws Exception
    {
        if (pData.length == 0) {
            DeliveryUtil.log(this, "Returning as no bytes read", 4, null);

            return null;
        }

        // Index 5 follows the 4-byte packet length and 1-byte padding length of an SSH binary
        // packet. The byte is sign-extended, so type values above 127 log as negative numbers.
        int messageType = (new Integer(pData[5])).intValue();
        DeliveryUtil.log(this, "Type is " + messageType, 1, null);
        ByteArrayWriter           writer = null;

        ByteArrayReader           bar    =
            new ByteArrayReader(pData);

        //Read Packet Length from Payload data
        UnsignedInteger32       payloadLength = bar.readUINT32();

        //Read Padding Length from Payload data
        byte                    paddingLength = (byte)bar.read();

        DeliveryUtil.log(this, "Payload Length is " + payloadLength + ". Padding Length is " +
                         paddingLength, 1, null);

        return null;
    }

    /**
     * Returns the last value that any transfer in the process stored. The field is static, so with
     * several transfers running it shows whichever one wrote last.
     */
    public static double getProgess()
    {
        return mProgress;
    }

    /**
     * Both streams come from the message processor's transport and are used for every request and
     * reply in this class.
     */
    private InputStream           mSftpClientInputStream;

    private OutputStream          mSftpClientOutputStream;

    /**
     * Written by both put variants and by get, and read through getProgess.
     */
    private static double              mProgress              = 0.0;
    /**
     * Every subsystem message and the window adjustment are sent on this channel number, and close
     * shuts this channel.
     */
    private int mChannelID;
    private MessageProcessor    mMessageProcessor;
    private ConnectionClient    mConnectionClient;
    /**
     * SFTP open flag bit. put combines it with OPEN_CREATE and OPEN_TRUNCATE into 0x1A, and uses
     * it alone as the fallback mode.
     */
    public static final int   OPEN_WRITE              = 0x2;

    /**
     * Constant representing the CREATE flag to create file if not existing
     */
    public static final int   OPEN_CREATE             = 0x8;

    /**
     * Constant representing the TRUNCATE flag
     */
    public static final int   OPEN_TRUNCATE           = 0x10;
}
