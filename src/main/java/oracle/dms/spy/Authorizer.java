package oracle.dms.spy;

/**
 * Authorizes access to a publisher's data.
 */
public interface Authorizer
{
}
