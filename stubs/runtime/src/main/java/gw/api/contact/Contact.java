// Stand-in product API type of the product runtime (a host program this machine lacks).
package gw.api.contact;

import java.util.ArrayList;
import java.util.List;

public class Contact implements Comparable<Contact> {
  private String _name;
  private final List<String> _phoneNumbers = new ArrayList<>();

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public List<String> getPhoneNumbers() {
    return _phoneNumbers;
  }

  public void addPhoneNumber(String number) {
    _phoneNumbers.add(number);
  }

  @Deprecated
  public String getDisplayName() {
    return _name;
  }

  @Override
  public int compareTo(Contact other) {
    return _name.compareTo(other._name);
  }
}
