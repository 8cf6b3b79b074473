/*
 * An aggregating agency whose only address is the local OPMN of the oracle.home property.
 */
package oracle.dms.reporter;

import oracle.dms.address.AddressBook;
import oracle.dms.util.DMSProperties;

/**
 * The agency of an IAS instance: the spies that the OPMN of oracle.home manages.
 */
public class CollectorAgency extends AggreAgency
{
  public CollectorAgency()
  {
    super(new AddressBook(AddressBook.OPMNLOCAL
                          + DMSProperties.getProperty("oracle.home", "")));
  }
}
