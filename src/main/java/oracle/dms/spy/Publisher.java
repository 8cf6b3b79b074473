/*
 * Each publisher is loaded by class name, so an implementation needs a public no-argument
 * constructor.
 */
package oracle.dms.spy;

/**
 * Publishes the metric tree; created by the spy agency from the property oracle.dms.publishers
 * and ended by publisherExit when the agency closes.
 */
public interface Publisher
{
  void publisherExit();

  Authorizer getAuthorizer();
}
