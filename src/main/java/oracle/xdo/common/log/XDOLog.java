package oracle.xdo.common.log;

/**
 * A log that a caller hands in (as property LOG_INSTANCE:XDOLog) in place of the static Logger.
 */
public interface XDOLog
{
  boolean isEnabled(int level);

  void write(Object source, String message, int level);
}
