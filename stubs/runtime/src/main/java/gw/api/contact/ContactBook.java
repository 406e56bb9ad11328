// Stand-in product API type of the product runtime (a host program this machine lacks).
package gw.api.contact;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ContactBook<T extends Contact> implements Iterable<T> {
  private final Map<String, T> _contacts = new TreeMap<>();

  public void add(T contact) {
    _contacts.put(contact.getName(), contact);
  }

  public T find(String name) {
    return _contacts.get(name);
  }

  public Map<String, ? extends T> getContacts() {
    return _contacts;
  }

  @Override
  public Iterator<T> iterator() {
    return _contacts.values().iterator();
  }
}
