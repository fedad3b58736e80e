/*
 * SSH_MSG_USERAUTH_FAILURE (51); the constructor reads no fields, so nothing from the reader is
 * kept.
 */
package oracle.xdo.delivery.ssh2.userauth.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

/**
 * SSH_MSG_USERAUTH_FAILURE: the login was refused.
 */
public class SshUserAuthFailure extends SSHMessage {
  public SshUserAuthFailure(ByteArrayReader pBar) {
    super(51);
  }
}
