/*
 * SSH_MSG_USERAUTH_SUCCESS (52), which carries no fields, so the reader is left unread.
 */
package oracle.xdo.delivery.ssh2.userauth.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

/**
 * SSH_MSG_USERAUTH_SUCCESS: no fields.
 */
public class SshUserAuthSuccess extends SSHMessage {
  public SshUserAuthSuccess(ByteArrayReader pBar) {
    super(52);
  }
}
