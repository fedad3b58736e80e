package oracle.xdo.delivery.smtp;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Provides authentication for SMTP server for delivery.<br/>
 * <br/>
 * In the case where the SMTP server requires authentication, this object is created by specifying
 * the account and password that will be used to authenticate with the server.
 *
 */
public class PasswordAuthenticator extends Authenticator {
	public static final String RCS_ID = "$Header$";

	/**
	 * Account name
	 */
	private String mUsername;


	/**
	 * Account password
	 */
	private String mPassword;


  /**
   *  Constructor
   *  @param pUsername account name to be used
   *  @param pPassword password for the specified account
   */
  public PasswordAuthenticator(String pUsername, String pPassword)
  {
    super();

    mPassword = pPassword;
    mUsername = pUsername;
  }


	/**
	 * Returns PasswordAuthentication based on the account name and password
     * specified when creating the object.
	 *
	 * @see javax.mail.PasswordAuthentication
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(mUsername,mPassword);
	}
}
